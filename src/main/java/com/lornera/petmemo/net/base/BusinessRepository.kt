package com.lornera.petmemo.net.base

import com.lornera.petmemo.net.api.ApiConfig
import com.lornera.petmemo.net.api.ApiException
import com.lornera.petmemo.net.api.ApiResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 业务仓库基类：把接口返回与异常统一转成 [BusinessResult]。
 */
abstract class BusinessRepository {

    protected suspend fun <T> safeBusinessCall(call: suspend () -> ApiResponse<T>): BusinessResult<T> =
        withContext(Dispatchers.IO) {
            try {
                val resp = call()
                val data = resp.data
                if (ApiConfig.isSuccessV2Strict(resp.code) && data != null) BusinessResult.Success(data)
                else BusinessResult.Failure(resp.code, resp.message.ifBlank { "请求失败" })
            } catch (e: ApiException) {
                BusinessResult.Failure(e.code, e.message ?: "请求失败")
            } catch (e: Exception) {
                BusinessResult.Failure(ApiException.CODE_NETWORK, e.message?.takeIf { it.isNotBlank() } ?: "网络请求失败")
            }
        }
}
