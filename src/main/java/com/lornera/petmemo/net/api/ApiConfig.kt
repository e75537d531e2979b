package com.lornera.petmemo.net.api

/**
 * 接口地址与返回码约定。
 */
object ApiConfig {

    /** The publisher's API server. */
    const val DEFAULT_BASE_URL = "https://api.publisher.example/"

    /** Setting that points the app at another server, e.g. the stand-in on this machine. */
    const val BASE_URL_PROPERTY = "petmemo.api.baseUrl"

    const val CODE_SUCCESS = 200

    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() }?.let { if (it.endsWith("/")) it else "$it/" }
            ?: DEFAULT_BASE_URL

    /** Only the exact success code counts. */
    fun isSuccessV2Strict(code: Int): Boolean = code == CODE_SUCCESS
}
