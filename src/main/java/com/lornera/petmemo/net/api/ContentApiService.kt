package com.lornera.petmemo.net.api

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ContentApiService {
    @GET("api/v2/content/categories")
    suspend fun listCategories(@Query("kind") kind: String): ApiResponse<List<ContentCategory>>

    @GET("api/v2/content/items")
    suspend fun listContentItems(
        @Query("kind") kind: String,
        @Query("categoryId") categoryId: String?,
        @Query("species") species: String?,
        @Query("page") page: Int,
        @Query("pageSize") pageSize: Int,
    ): ApiResponse<PagedData<ContentItem>>

    @GET("api/v2/content/items/{id}")
    suspend fun getContentDetail(@Path("id") contentId: String): ApiResponse<ContentDetail>
}
