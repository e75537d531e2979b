/*
 * Wraps the content service from NetworkManager and routes each call through safeBusinessCall, so
 * callers receive BusinessResult values; the list call also unwraps the paged response into its
 * items.
 */
package com.lornera.petmemo.data

import com.lornera.petmemo.net.api.ContentApiService
import com.lornera.petmemo.net.api.ContentCategory
import com.lornera.petmemo.net.api.ContentDetail
import com.lornera.petmemo.net.api.ContentItem
import com.lornera.petmemo.net.base.BusinessRepository
import com.lornera.petmemo.net.base.BusinessResult
import com.lornera.petmemo.net.http.NetworkManager

/**
 * 内容模块仓库：分类、列表与详情统一从业务接口拉取。
 */
class ContentRepository : BusinessRepository() {

    /**
     * Built once, when the repository is constructed; App.onCreate runs NetworkManager.init before
     * this normally happens.
     */
    private val api = NetworkManager.createBusinessService(ContentApiService::class.java)

    suspend fun listCategories(kind: String = "wallpaper"): BusinessResult<List<ContentCategory>> =
        safeBusinessCall { api.listCategories(kind) }

    /**
     * Null categoryId and species go to the API unchanged, and a null items field becomes an empty
     * list.
     */
    suspend fun listContentItems(
        kind: String = "wallpaper",
        categoryId: String? = null,
        species: String? = null,
        page: Int = 1,
        pageSize: Int = 20
    ): BusinessResult<List<ContentItem>> =
        mapData(safeBusinessCall { api.listContentItems(kind, categoryId, species, page, pageSize) }) { it.items.orEmpty() }

    suspend fun getContentDetail(contentId: String): BusinessResult<ContentDetail> =
        safeBusinessCall { api.getContentDetail(contentId) }

    /**
     * Transforms only a Success payload; a Failure passes through unchanged, keeping its error.
     */
    private fun <T, R> mapData(r: BusinessResult<T>, transform: (T) -> R): BusinessResult<R> = when (r) {
        is BusinessResult.Success -> BusinessResult.Success(transform(r.data))
        is BusinessResult.Failure -> r
    }
}
