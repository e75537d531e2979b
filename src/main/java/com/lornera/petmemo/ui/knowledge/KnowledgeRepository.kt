package com.lornera.petmemo.ui.knowledge

import com.lornera.petmemo.data.LocalKnowledge

/** 知识库数据源。 */
class KnowledgeRepository {
    data class ArticlesResult(
        val articles: List<LocalKnowledge.Article>,
        val message: String?,
        val fromRemote: Boolean,
    )

    suspend fun loadCategories(): List<LocalKnowledge.Category> = LocalKnowledge.categories

    suspend fun loadArticles(categoryId: String?): ArticlesResult =
        ArticlesResult(LocalKnowledge.articlesOf(categoryId), null, false)
}
