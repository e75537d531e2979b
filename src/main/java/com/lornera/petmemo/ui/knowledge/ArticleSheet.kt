/*
 * Shows one knowledge article in a bottom sheet. The companion show() puts only the article id
 * into the fragment arguments, and onViewCreated looks the article up again through
 * LocalKnowledge.articleOf. It then fills the tag, title and reading-time header and builds the
 * body in code, with one styled TextView per paragraph.
 */
package com.lornera.petmemo.ui.knowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.LocalKnowledge

class ArticleSheet : BottomSheetDialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.sheet_article, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val article = LocalKnowledge.articleOf(requireArguments().getString(ARG_ARTICLE_ID).orEmpty())
        // A null lookup closes the sheet before any view is filled. A missing argument reaches
        // this point as an empty string, not null.
        if (article == null) { dismiss(); return }

        view.findViewById<TextView>(R.id.tv_article_tag).text = article.categoryName
        view.findViewById<TextView>(R.id.tv_article_title).text = article.title
        view.findViewById<TextView>(R.id.tv_article_reading_time).text =
            getString(R.string.knowledge_reading_time, article.readingMinutes)

        val body = view.findViewById<LinearLayout>(R.id.ll_article_body)
        // The body views are built here rather than in the layout, so each paragraph's colour,
        // size and spacing must be set in code. Paragraphs are appended in list order.
        article.body.forEach { paragraph ->
            body.addView(TextView(requireContext()).apply {
                text = paragraph
                setTextColor(resources.getColor(R.color.text_primary, requireContext().theme))
                textSize = 15f
                setLineSpacing(4f, 1f)
                // Bottom padding separates paragraphs, which adds 10dp after each one, the last
                // included.
                setPadding(0, 0, 0, dp(10))
            })
        }
        view.findViewById<View>(R.id.btn_article_acknowledge).setOnClickListener { dismiss() }
    }

    /**
     * Converts dp to pixels by screen density and truncates toward zero. For example, 10 at
     * density 2.75 gives 27.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    companion object {
        private const val TAG = "ArticleSheet"
        private const val ARG_ARTICLE_ID = "arg_article_id"

        fun show(fragmentManager: FragmentManager, article: LocalKnowledge.Article) {
            // If a sheet already exists under TAG, no second one is shown, so a fast double tap
            // opens only one.
            if (fragmentManager.findFragmentByTag(TAG) != null) return
            ArticleSheet().apply {
                // The arguments hold only the id. The full article is resolved again from it in
                // onViewCreated.
                arguments = Bundle().apply { putString(ARG_ARTICLE_ID, article.id) }
            }.show(fragmentManager, TAG)
        }
    }
}
