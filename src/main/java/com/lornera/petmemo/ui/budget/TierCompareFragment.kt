/*
 * Shows this month's spending against the quality tiers of a cat or dog budget catalog, with one
 * card per tier that can open a bill dialog. All on-screen content is rebuilt by refresh. It reads
 * the current month's spending from BudgetStore and the tiers for the selected species from
 * BudgetCompareCatalog. The two species chips, view creation, every resume and each saved bill all
 * call refresh, so the cards and text always follow the store and the isCat flag.
 */
package com.lornera.petmemo.ui.budget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R
import com.lornera.petmemo.util.BudgetCompareCatalog
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.LedgerCalculator
import java.util.Calendar

/** 品质分层对比：每个层级下可直接记一笔账单 */
class TierCompareFragment : Fragment() {

    /**
     * Chooses between the cat and dog tier lists; it starts on cat and only the two chips change
     * it.
     */
    private var isCat = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_budget_compare, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.chip_cat).setOnClickListener {
            isCat = true
            refresh(view)
        }
        view.findViewById<TextView>(R.id.chip_dog).setOnClickListener {
            isCat = false
            refresh(view)
        }
        // The first render runs after both chip listeners are set, so the initial screen matches
        // isCat.
        refresh(view)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds on every resume so bills added elsewhere show up; refresh needs the root view,
        // hence the let on view.
        view?.let { refresh(it) }
    }

    fun refresh(root: View) {
        val now = Calendar.getInstance()
        val spent = BudgetStore.spentInMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH))
        val tiers = BudgetCompareCatalog.tiers(isCat)
        // Compare against the "normal" tier, or the second tier when none is marked so
        val mainTier = tiers.firstOrNull { it.id == "normal" } ?: tiers[1]
        // A positive value means spending is above the reference. Example: spent 800 and
        // monthlyRef 1000 give diff -200, which is shown through budget_compare_less with 200, so
        // the printed amount is never negative.
        val diff = spent - mainTier.monthlyRef

        root.findViewById<TextView>(R.id.tv_compare_line).text = getString(
            R.string.budget_compare_tier_diff,
            LedgerCalculator.formatAmount(spent),
            mainTier.title,
            LedgerCalculator.formatAmount(mainTier.monthlyRef),
            if (diff >= 0) getString(R.string.budget_compare_more, diff) else getString(R.string.budget_compare_less, -diff)
        )

        val scroll = root.findViewById<HorizontalScrollView>(R.id.hsv_compare_tiers)
        val container = root.findViewById<LinearLayout>(R.id.ll_compare_tiers)
        // Old cards are cleared first because refresh runs many times; without this they would
        // pile up.
        container.removeAllViews()
        tiers.forEach { tier ->
            val item = layoutInflater.inflate(R.layout.item_compare_tier, container, false)
            item.findViewById<TextView>(R.id.tv_tier_title).text = tier.title
            item.findViewById<TextView>(R.id.tv_tier_ref).text =
                getString(R.string.budget_tier_ref_fmt, LedgerCalculator.formatAmount(tier.monthlyRef))
            item.findViewById<TextView>(R.id.tv_tier_lines).text = tier.lines.joinToString("\n")
            item.findViewById<TextView>(R.id.btn_tier_bill).setOnClickListener {
                // The callback refreshes the same root, so a new bill shows in the totals at once.
                BudgetDialogs.showAddBill(this) { refresh(root) }
            }
            item.setBackgroundResource(R.drawable.ca_bg_ledger_card)
            container.addView(item)
        }
        // Posted so it runs after the new cards are laid out and the width is measured; cat
        // scrolls to the start, dog to half the scroll view's width.
        scroll.post {
            scroll.smoothScrollTo(if (isCat) 0 else scroll.width / 2, 0)
        }

        root.findViewById<TextView>(R.id.chip_cat).isSelected = isCat
        root.findViewById<TextView>(R.id.chip_dog).isSelected = !isCat

        // Only the first two lines of the compared tier feed the insight, each wrapped in the line
        // template.
        val insightLines = mainTier.lines.take(2).joinToString("\n") { getString(R.string.budget_compare_insight_line, it) }
        root.findViewById<TextView>(R.id.tv_compare_insight).text = getString(
            R.string.budget_compare_insight_fmt,
            LedgerCalculator.formatAmount(spent),
            LedgerCalculator.formatAmount(mainTier.monthlyRef),
            insightLines,
            if (diff >= 0) getString(R.string.budget_compare_more, diff) else getString(R.string.budget_compare_less, -diff)
        )
        root.findViewById<TextView>(R.id.tv_compare_note).text = getString(R.string.budget_compare_disclaimer)
    }
}
