/*
 * Runs the knowledge tab: a row of category chips, an article list, and loading, empty and error
 * panels. showState keeps exactly one of these visible. load runs on every resume, on a retry tap
 * and on a chip tap. It cancels any load still running, fetches categories, rebuilds the chips,
 * then fetches articles for selectedCategoryId and chooses which panel to show from the result.
 * The chosen category is kept in a field for as long as this fragment instance lives, so later
 * loads reuse it.
 */
package com.lornera.petmemo.ui.knowledge

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.LocalKnowledge
import com.lornera.petmemo.ui.widget.TabDecor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class KnowledgeFragment : Fragment() {

    private val repository = KnowledgeRepository()
    private lateinit var adapter: KnowledgeAdapter
    private lateinit var categoryContainer: LinearLayout
    private lateinit var loadingView: View
    private lateinit var emptyView: View
    private lateinit var errorView: View
    private lateinit var errorHint: TextView
    private lateinit var recycler: RecyclerView

    private var categories: List<LocalKnowledge.Category> = emptyList()
    /**
     * A null value stands for the "all" chip and is passed unchanged to loadArticles.
     */
    private var selectedCategoryId: String? = null
    /**
     * Kept so that the next load can cancel this one.
     */
    private var loadJob: Job? = null

    private enum class State { LOADING, SUCCESS, EMPTY, ERROR }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_knowledge, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(view, R.drawable.img_bg_knowledge, R.drawable.img_tab_promo_knowledge, R.string.tab_promo_knowledge_title, R.string.tab_promo_knowledge_subtitle)
        categoryContainer = view.findViewById(R.id.ll_categories)
        loadingView = view.findViewById(R.id.ll_loading)
        emptyView = view.findViewById(R.id.ll_empty)
        errorView = view.findViewById(R.id.ll_error)
        errorHint = view.findViewById(R.id.tv_error_hint)
        recycler = view.findViewById(R.id.rv_knowledge)

        // A tap on a row opens ArticleSheet through the parent fragment manager. ArticleSheet.show
        // itself ignores taps while a sheet is already open.
        adapter = KnowledgeAdapter { article -> ArticleSheet.show(parentFragmentManager, article) }
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        // Retry reruns the whole load, categories included.
        view.findViewById<View>(R.id.btn_knowledge_retry).setOnClickListener { load() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes both categories and articles each time the screen
        // returns to the foreground.
        load()
    }

    private fun load() {
        showState(State.LOADING)
        // A newer load replaces the one in flight, so a slower stale result can't overwrite it.
        loadJob?.cancel()
        // The job is tied to the view's lifecycle, so it is cancelled when the view is destroyed.
        loadJob = viewLifecycleOwner.lifecycleScope.launch {
            val cats = repository.loadCategories()
            // The fragment may have been detached or lost its view while loadCategories was
            // suspended. Returning here avoids touching views that are gone.
            if (!isAdded || view == null) return@launch
            categories = cats
            renderCategories()
            val result = repository.loadArticles(selectedCategoryId)
            if (!isAdded || view == null) return@launch
            // Order matters here. Any articles win, even when a message is set. A message with
            // fromRemote false shows the error panel. Everything else is empty: for example, no
            // articles plus a message with fromRemote true shows the empty panel.
            when {
                result.articles.isNotEmpty() -> {
                    adapter.submit(result.articles)
                    showState(State.SUCCESS)
                }
                result.message != null && !result.fromRemote -> {
                    errorHint.text = result.message
                    showState(State.ERROR)
                }
                else -> showState(State.EMPTY)
            }
        }
    }

    private fun renderCategories() {
        categoryContainer.removeAllViews()
        val entries = mutableListOf<Pair<String?, String>>()
        // The "all" entry always comes first, with a null id.
        entries.add(null to getString(R.string.knowledge_category_all))
        categories.forEach { entries.add(it.id to it.name) }
        entries.forEach { (id, name) ->
            val chip = layoutInflater.inflate(R.layout.item_category_chip, categoryContainer, false) as TextView
            chip.text = name
            // A null selection highlights only the "all" chip, since it is the only entry with a
            // null id.
            chip.isSelected = (id == selectedCategoryId)
            chip.setOnClickListener {
                selectedCategoryId = id
                // Re-rendering at once moves the highlight before the load finishes. load then
                // rebuilds the chips again once the categories arrive.
                renderCategories()
                load()
            }
            categoryContainer.addView(chip)
        }
    }

    /**
     * Every call hides all but the view for the given state.
     */
    private fun showState(state: State) {
        loadingView.visibility = if (state == State.LOADING) View.VISIBLE else View.GONE
        emptyView.visibility = if (state == State.EMPTY) View.VISIBLE else View.GONE
        errorView.visibility = if (state == State.ERROR) View.VISIBLE else View.GONE
        recycler.visibility = if (state == State.SUCCESS) View.VISIBLE else View.GONE
    }
}
