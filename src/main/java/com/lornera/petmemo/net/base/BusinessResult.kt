package com.lornera.petmemo.net.base

/** 业务调用结果：成功带数据，失败带返回码与可展示的消息。 */
sealed class BusinessResult<out T> {
    data class Success<T>(val data: T) : BusinessResult<T>()
    data class Failure(val code: Int, val message: String) : BusinessResult<Nothing>()
}
