/*
 * Wraps MMKV's default instance with string-only reads and writes. The instance is fetched again
 * on every access.
 */
package com.lornera.petmemo.util

import com.tencent.mmkv.MMKV

/**
 * 全局 MMKV 字符串存储：各 Store 的唯一读写入口。缺失的键读作空串。
 */
object MMKVStore {

    private val kv: MMKV get() = MMKV.defaultMMKV()

    fun getString(key: String): String = kv.decodeString(key, "") ?: ""

    fun putString(key: String, value: String) {
        kv.encode(key, value)
    }

    /**
     * Tells a stored empty string apart from a missing key, which getString cannot do.
     */
    fun contains(key: String): Boolean = kv.containsKey(key)

    fun remove(key: String) {
        kv.removeValueForKey(key)
    }
}
