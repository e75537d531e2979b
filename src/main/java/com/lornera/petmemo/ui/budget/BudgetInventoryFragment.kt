/*
 * Lists stock items from BudgetStore, split into urgent, soon and ok tiers by days remaining, and
 * rebuilds the whole list on every refresh. refresh runs once the view exists, on resume, when the
 * tab is shown again, and after each add from the dialog or a prefab button. Each tier adds a
 * coloured header and then one inflated row per item. Rows with 30 days or fewer also get buttons
 * that add the item to the shopping list or open the stockpile calculator.
 */
package com.lornera.petmemo.ui.budget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.ledger.StockpileCalcActivity
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaStockpileStore

class BudgetInventoryFragment : Fragment() {

    /**
     * Container that refresh empties and refills; the two panels below switch between the empty
     * state and the tier list.
     */
    private lateinit var list: LinearLayout
    private lateinit var emptyPanel: View
    private lateinit var contentPanel: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_budget_inventory, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(view, R.drawable.img_bg_records, R.drawable.img_tab_promo_records,
            R.string.tab_promo_inventory_title, R.string.tab_promo_inventory_subtitle)
        list = view.findViewById(R.id.ll_inventory)
        emptyPanel = view.findViewById(R.id.ll_inv_empty)
        contentPanel = view.findViewById(R.id.ll_inv_content)

        // The dialog's callback re-renders, so a newly saved item appears at once.
        view.findViewById<View>(R.id.btn_add_inventory).setOnClickListener {
            BudgetDialogs.showAddInventory(this) { refresh() }
        }
        // 快捷预制
        view.findViewById<View>(R.id.btn_prefab_food).setOnClickListener {
            BudgetStore.addInventory(getString(R.string.budget_inv_prefab_food), 2000.0, 80.0)
            refresh()
        }
        // The safe call means that if the layout has no such button, no listener is set and
        // nothing fails.
        view.findViewById<View>(R.id.btn_prefab_can)?.setOnClickListener {
            BudgetStore.addInventory(getString(R.string.budget_inv_prefab_can), 200.0 * 2, 40.0)
            refresh()
        }
        view.findViewById<View>(R.id.btn_prefab_litter)?.setOnClickListener {
            BudgetStore.addInventory(getString(R.string.budget_inv_prefab_litter), 10000.0, 350.0)
            refresh()
        }
        view.findViewById<View>(R.id.btn_prefab_pad)?.setOnClickListener {
            BudgetStore.addInventory(getString(R.string.budget_inv_prefab_pad), 100.0, 3.0)
            refresh()
        }
        // Initial render; onResume will also call refresh right after this.
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** 切回本 Tab 时重绘，其他 Tab 可能改过库存。 */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    private fun refresh() {
        // Returns while there is no view, so the lateinit views are only touched between
        // onViewCreated and view destruction.
        val v = view ?: return
        // Clears rows from the previous render; without it every refresh would append a duplicate
        // set.
        list.removeAllViews()
        val items = BudgetStore.getInventory()
        val isEmpty = items.isEmpty()
        emptyPanel.visibility = if (isEmpty) View.VISIBLE else View.GONE
        contentPanel.visibility = if (isEmpty) View.GONE else View.VISIBLE
        if (isEmpty) return

        // Tier bounds: 7 or fewer days (zero and negative included) is urgent, 8 to 30 is soon,
        // over 30 is ok. For example 7 goes to urgent, 8 and 30 to soon, and 31 to ok. Each tier
        // is sorted ascending, so the soonest to run out comes first.
        val urgentItems = items.filter { BudgetStore.remainDays(it) <= 7 }.sortedBy { BudgetStore.remainDays(it) }
        val soonItems = items.filter { BudgetStore.remainDays(it) in 8..30 }.sortedBy { BudgetStore.remainDays(it) }
        val okItems = items.filter { BudgetStore.remainDays(it) > 30 }.sortedBy { BudgetStore.remainDays(it) }
        v.findViewById<TextView>(R.id.tv_tier_urgent_count).text = urgentItems.size.toString()
        v.findViewById<TextView>(R.id.tv_tier_soon_count).text = soonItems.size.toString()
        v.findViewById<TextView>(R.id.tv_tier_ok_count).text = okItems.size.toString()

        renderTierSection(getString(R.string.ca_inv_tier_urgent), urgentItems, R.color.ca_over)
        renderTierSection(getString(R.string.ca_inv_tier_soon), soonItems, R.color.ca_warning)
        renderTierSection(getString(R.string.ca_inv_tier_ok), okItems, R.color.ca_income)
    }

    /**
     * Skips an empty tier entirely, so no header is shown. The header text carries the count, and
     * the tier colour is reused for the row tag and the progress bar.
     */
    private fun renderTierSection(sectionTitle: String, items: List<BudgetStore.InventoryItem>, colorRes: Int) {
        if (items.isEmpty()) return
        val color = ContextCompat.getColor(requireContext(), colorRes)
        list.addView(TextView(requireContext()).apply {
            text = "$sectionTitle (${items.size})"
            setTextColor(color)
            textSize = 13f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(0, 18, 0, 4)
        })
        items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_inventory_row, list, false)
            val days = BudgetStore.remainDays(item)
            val remainAmt = BudgetStore.remainAmount(item)
            val out = BudgetUi.formatDate(BudgetStore.expectedOutDateMillis(item))
            // Percent left of one package, clamped to 0..100. For example 500 left of a 2000
            // package gives 25. A package amount of zero or less gives 0 and avoids dividing by
            // zero.
            val pct = if (item.packageAmount > 0) (remainAmt / item.packageAmount * 100).toInt().coerceIn(0, 100) else 0

            row.findViewById<TextView>(R.id.tv_inv_name).text = item.name
            row.findViewById<TextView>(R.id.tv_inv_tier_tag).apply {
                text = sectionTitle
                setTextColor(color)
            }
            row.findViewById<ProgressBar>(R.id.pb_inv_remain).apply {
                progress = pct
                progressTintList = android.content.res.ColorStateList.valueOf(color)
            }
            // Expiry comes from a separate store keyed by item id, and the suffix is added only
            // when one is recorded.
            val expiry = CaStockpileStore.getInventoryExpiry(item.id)
            val expiryText = if (expiry != null) " · 效期 ${BudgetUi.formatDate(expiry)}" else ""
            row.findViewById<TextView>(R.id.tv_inv_remain).text =
                getString(R.string.ca_inv_expected_out_fmt, out, days) + expiryText

            // 囤货动作：≤30 天显示
            val actionsRow = row.findViewById<View>(R.id.ll_inv_actions)
            // Only urgent and soon rows show actions. Rows are freshly inflated on each render, so
            // the else branch hides the action row explicitly.
            if (days <= 30) {
                actionsRow.visibility = View.VISIBLE
                row.findViewById<View>(R.id.btn_to_shopping).setOnClickListener {
                    // No refresh follows, since adding to the shopping list leaves the inventory
                    // itself unchanged.
                    BudgetStore.addShoppingFromInventory(item.id, item.name)
                    Toast.makeText(requireContext(), "已将「${item.name}」加入采购清单", Toast.LENGTH_SHORT).show()
                }
                row.findViewById<View>(R.id.btn_to_stockpile).setOnClickListener {
                    // Passes the remaining amount and daily use as computed at render time, not
                    // re-read on click.
                    StockpileCalcActivity.start(
                        requireContext(),
                        item.id,
                        item.name,
                        remainAmt,
                        item.dailyUse
                    )
                }
            } else {
                actionsRow.visibility = View.GONE
            }
            list.addView(row)
        }
    }
}
