/*
 * Each load returns remote data on Success and LocalKnowledge data on Failure. ArticlesResult also
 * carries the failure message and whether the list came from the server, so callers can show that
 * the content is local.
 */
package com.lornera.petmemo.ui.knowledge

import com.lornera.petmemo.data.ContentRepository
import com.lornera.petmemo.data.LocalKnowledge
import com.lornera.petmemo.net.base.BusinessResult

/**
 * 知识库数据源：先走内容接口，失败时退回内置的 [LocalKnowledge]。
 * 远端条目按 id 对应到内置文章（ArticleSheet 按 id 从内置库打开），对不上的不展示。
 */
class KnowledgeRepository {
    data class ArticlesResult(
        val articles: List<LocalKnowledge.Article>,
        val message: String?,
        val fromRemote: Boolean,
    )

    private val content = ContentRepository()

    suspend fun loadCategories(): List<LocalKnowledge.Category> =
        when (val r = content.listCategories(KIND)) {
            is BusinessResult.Success -> r.data.map { LocalKnowledge.Category(it.id, it.name) }
            is BusinessResult.Failure -> LocalKnowledge.categories
        }

    /**
     * A successful response with no matching ids gives an empty list with fromRemote true. Local
     * articles are used only on Failure, and message is null on Success.
     */
    suspend fun loadArticles(categoryId: String?): ArticlesResult =
        when (val r = content.listContentItems(KIND, categoryId)) {
            is BusinessResult.Success -> ArticlesResult(r.data.mapNotNull { LocalKnowledge.articleOf(it.id) }, null, true)
            is BusinessResult.Failure -> ArticlesResult(LocalKnowledge.articlesOf(categoryId), r.message, false)
        }

    private companion object {
        const val KIND = "knowledge"
    }
}
