package com.lornera.petmemo.net.api

/** 统一返回包装。 */
data class ApiResponse<T>(
    val code: Int,
    val message: String,
    val data: T?,
)

data class SendCodeReq(val phone: String)

data class LoginReq(val phone: String, val code: String)

data class UserDto(val id: String?, val phone: String?, val nickname: String?)

data class LoginData(val accessToken: String?, val tokenType: String?, val user: UserDto?)

data class ContentCategory(val id: String, val name: String)

data class ContentItem(
    val id: String,
    val categoryId: String?,
    val categoryName: String?,
    val title: String,
    val summary: String?,
    val readingMinutes: Int?,
)

data class ContentDetail(
    val id: String,
    val categoryId: String?,
    val categoryName: String?,
    val title: String,
    val summary: String?,
    val body: List<String>?,
    val readingMinutes: Int?,
)

/** 分页列表。 */
data class PagedData<T>(val items: List<T>?, val page: Int, val pageSize: Int, val total: Int)

data class FeedbackRequest(val content: String, val contact: String)

data class FeedbackReceipt(val id: String, val createdAt: Long)
