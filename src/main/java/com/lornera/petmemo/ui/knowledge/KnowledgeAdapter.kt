/*
 * Supplies article rows to a RecyclerView. submit replaces the whole list and refreshes every row.
 * Each ArticleViewHolder looks up its four TextViews once at creation, and bind fills them for the
 * article at that position. Tapping a row passes that row's article to the callback given to the
 * constructor.
 */
package com.lornera.petmemo.ui.knowledge

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.LocalKnowledge

class KnowledgeAdapter(
    private val onClick: (LocalKnowledge.Article) -> Unit
) : RecyclerView.Adapter<KnowledgeAdapter.ArticleViewHolder>() {

    /**
     * submit fills this from the caller's list, so changing that list later does not change what
     * the adapter shows.
     */
    private val items = mutableListOf<LocalKnowledge.Article>()

    fun submit(newItems: List<LocalKnowledge.Article>) {
        items.clear()
        items.addAll(newItems)
        // Signals a full change with no diffing. Every visible row is rebound, even when the
        // contents are unchanged.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ArticleViewHolder =
        ArticleViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_knowledge, parent, false)
        )

    override fun onBindViewHolder(holder: ArticleViewHolder, position: Int) = holder.bind(items[position])

    override fun getItemCount(): Int = items.size

    /**
     * The holder is inner so that bind can reach the adapter's onClick callback.
     */
    inner class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tagView: TextView = itemView.findViewById(R.id.tv_knowledge_tag)
        private val titleView: TextView = itemView.findViewById(R.id.tv_knowledge_title)
        private val summaryView: TextView = itemView.findViewById(R.id.tv_knowledge_summary)
        private val readingView: TextView = itemView.findViewById(R.id.tv_knowledge_reading_time)

        fun bind(article: LocalKnowledge.Article) {
            tagView.text = article.categoryName
            titleView.text = article.title
            summaryView.text = article.summary
            readingView.text = itemView.context
                .getString(R.string.knowledge_reading_time, article.readingMinutes)
            // The listener is replaced on every bind, so a recycled row reports the article it
            // shows now, not one it showed earlier.
            itemView.setOnClickListener { onClick(article) }
        }
    }
}
