/*
 * Wraps the sign-in network calls: sending a verification code and logging in with phone and code,
 * each run on the IO dispatcher. Every failed Result holds an ApiException, carrying the server
 * code and message or a cleaner message built from another exception by friendly.
 */
package com.lornera.petmemo.ui.login

import com.lornera.petmemo.net.api.ApiConfig
import com.lornera.petmemo.net.api.ApiException
import com.lornera.petmemo.net.api.AuthApiService
import com.lornera.petmemo.net.api.LoginData
import com.lornera.petmemo.net.api.LoginReq
import com.lornera.petmemo.net.api.SendCodeReq
import com.lornera.petmemo.net.http.NetworkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AuthRepository {
    private val api: AuthApiService = NetworkManager.createService(AuthApiService::class.java)

    suspend fun sendCode(phone: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.sendCode(SendCodeReq(phone = phone))
            // A call only succeeds when isSuccessV2Strict accepts the code, and a blank server
            // message falls back to the fixed text.
            if (!ApiConfig.isSuccessV2Strict(resp.code)) {
                throw ApiException(resp.code, resp.message.ifBlank { "发送验证码失败" })
            }
            Unit
        }.recoverCatching { t ->
            throw if (t is ApiException) t else ApiException(friendly(t))
        }
    }

    suspend fun login(phone: String, code: String): Result<LoginData> = withContext(Dispatchers.IO) {
        runCatching {
            val resp = api.login(LoginReq(phone = phone, code = code))
            // A success code with null data still fails, so a successful Result always carries
            // non-null LoginData.
            if (!ApiConfig.isSuccessV2Strict(resp.code) || resp.data == null) {
                throw ApiException(resp.code, resp.message.ifBlank { "登录失败" })
            }
            resp.data
        }.recoverCatching { t ->
            throw if (t is ApiException) t else ApiException(friendly(t))
        }
    }

    /**
     * Checks the message against each substring in order, ignoring case, and the first match wins;
     * a null or blank message becomes the generic network text, and an unmatched one passes
     * through unchanged.
     */
    private fun friendly(t: Throwable): String {
        val msg = t.message?.takeIf { it.isNotBlank() } ?: "网络请求失败"
        return when {
            msg.contains("argument type mismatch", ignoreCase = true) ->
                "请求参数类型错误"
            msg.contains("connect timed out", ignoreCase = true) ->
                "网络连接超时"
            msg.contains("Failed to connect", ignoreCase = true) ->
                "网络连接失败"
            msg.contains("Unable to resolve host", ignoreCase = true) ->
                "无法解析服务器地址"
            msg.contains("JSON", ignoreCase = true) ->
                "服务器返回数据异常"
            else -> msg
        }
    }
}
