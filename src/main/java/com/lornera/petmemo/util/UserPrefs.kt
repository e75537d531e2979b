/*
 * Stores the login token, token type, phone and nickname as four separate MMKVStore strings.
 * saveLogin writes all four and clear removes all four.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.net.api.UserDto

/**
 * 登录态：token 与用户信息保存在 MMKV，token 非空即视为已登录。
 */
object UserPrefs {

    private const val KEY_TOKEN = "user_token"
    private const val KEY_TOKEN_TYPE = "user_token_type"
    private const val KEY_PHONE = "user_phone"
    private const val KEY_NICKNAME = "user_nickname"

    /**
     * A token of only whitespace counts as logged out.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank()
    val token: String get() = MMKVStore.getString(KEY_TOKEN)
    val tokenType: String get() = MMKVStore.getString(KEY_TOKEN_TYPE)
    val nickname: String get() = MMKVStore.getString(KEY_NICKNAME)
    val userPhone: String get() = MMKVStore.getString(KEY_PHONE)

    /** 11 位手机号隐藏中间四位，其它原样返回。 */
    fun maskPhone(phone: String): String =
        if (phone.length == 11) phone.take(3) + "****" + phone.takeLast(4) else phone

    /**
     * A null tokenType or userDto stores empty strings, which read back the same as keys that were
     * never set.
     */
    fun saveLogin(token: String, tokenType: String?, userDto: UserDto?) {
        MMKVStore.putString(KEY_TOKEN, token)
        MMKVStore.putString(KEY_TOKEN_TYPE, tokenType.orEmpty())
        MMKVStore.putString(KEY_PHONE, userDto?.phone.orEmpty())
        MMKVStore.putString(KEY_NICKNAME, userDto?.nickname.orEmpty())
    }

    fun clear() {
        listOf(KEY_TOKEN, KEY_TOKEN_TYPE, KEY_PHONE, KEY_NICKNAME).forEach { MMKVStore.remove(it) }
    }
}
