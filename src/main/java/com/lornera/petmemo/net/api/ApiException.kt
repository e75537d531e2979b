package com.lornera.petmemo.net.api

/** 接口或网络失败，message 可直接展示。 */
class ApiException(val code: Int, message: String) : Exception(message) {
    constructor(message: String) : this(CODE_NETWORK, message)

    companion object {
        /** Code for failures that never got a server reply. */
        const val CODE_NETWORK = -1
    }
}
