/*
 * Shows the pending shopping list as checkable rows, lets the user settle one item or a checked
 * batch through a dialog, and lists undo links for items bought recently. selectedIds holds the
 * checked row ids between redraws. refresh rebuilds every row from BudgetStore and trims that set
 * to ids still pending, and updateSettleBar shows the batch button with the count. Settling runs
 * in lifecycleScope: it gets a receipt from the mock ledger, records bills and bought marks in
 * BudgetStore, may restock inventory, then redraws. Redraws also follow resume, becoming visible
 * again, and callbacks from the template sheets and the add dialog.
 */
package com.lornera.petmemo.ui.budget

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import com.lornera.petmemo.ui.budget.ledger.StockpileCalcActivity
import com.lornera.petmemo.ui.widget.CaDialog
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.BudgetStore
import kotlinx.coroutines.launch
import java.util.Calendar

class BudgetShoppingFragment : Fragment() {
    /**
     * Holds both the item rows and the undo hints, and is cleared at the start of each refresh.
     */
    private lateinit var list: LinearLayout
    private lateinit var emptyPanel: View
    private lateinit var contentPanel: View
    private lateinit var btnSettleSelected: TextView

    /**
     * Checked ids outlive each redraw, so ticks survive a refresh; refresh drops ids that are no
     * longer pending.
     */
    private val selectedIds = mutableSetOf<String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_budget_shopping, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(
            view,
            R.drawable.img_bg_knowledge,
            R.drawable.img_tab_promo_knowledge,
            R.string.tab_promo_shopping_title,
            R.string.tab_promo_shopping_subtitle
        )
        list = view.findViewById(R.id.ll_shopping)
        emptyPanel = view.findViewById(R.id.ll_shop_empty)
        contentPanel = view.findViewById(R.id.ll_shop_content)
        btnSettleSelected = view.findViewById(R.id.btn_settle_selected)
        // Safe calls skip these optional buttons when the layout lacks them.
        view.findViewById<View>(R.id.btn_template_new_pet)?.setOnClickListener {
            ShoppingTemplateSheet.show(this, ShoppingTemplateSheet.TYPE_NEW_PET) { refresh() }
        }
        view.findViewById<View>(R.id.btn_template_month)?.setOnClickListener {
            ShoppingTemplateSheet.show(this, ShoppingTemplateSheet.TYPE_MONTHLY) { refresh() }
        }
        view.findViewById<View>(R.id.btn_add_shopping).setOnClickListener {
            BudgetDialogs.showAddShopping(this) { refresh() }
        }
        view.findViewById<View>(R.id.btn_price_compare)?.setOnClickListener {
            PriceCompareSheet.show(this)
        }
        view.findViewById<View>(R.id.btn_stockpile_calc)?.setOnClickListener {
            StockpileCalcActivity.start(requireContext())
        }
        btnSettleSelected.setOnClickListener {
            // Re-reads the pending list so an id checked earlier but since bought is ignored; if
            // nothing matches, no dialog opens.
            val items = BudgetStore.getShoppingPending().filter { selectedIds.contains(it.id) }
            if (items.isNotEmpty()) showSettleDialog(items)
        }
        refresh()
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /** 切回本 Tab 时重绘，库存 Tab 可能加入了采购。 */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    private fun refresh() {
        list.removeAllViews()
        val items = BudgetStore.getShoppingPending()
        // For example, selected {a, b} with pending now [b, c] becomes {b}, so the settle count
        // matches what is shown.
        selectedIds.retainAll(items.map { it.id }.toSet())
        val empty = items.isEmpty()
        emptyPanel.visibility = if (empty) View.VISIBLE else View.GONE
        contentPanel.visibility = if (empty) View.GONE else View.VISIBLE
        items.forEach { item ->
            val row = layoutInflater.inflate(R.layout.item_shopping_row, list, false)
            val checkBox = row.findViewById<CheckBox>(R.id.cb_shop_select)
            // The state is restored before the listener is attached, so restoring it does not add
            // or remove ids or call updateSettleBar once per row.
            checkBox.isChecked = selectedIds.contains(item.id)
            checkBox.setOnCheckedChangeListener { _, checked ->
                if (checked) selectedIds.add(item.id) else selectedIds.remove(item.id)
                updateSettleBar()
            }
            row.findViewById<TextView>(R.id.tv_shop_title).text = item.title
            row.findViewById<View>(R.id.btn_shop_bought).setOnClickListener {
                showSettleDialog(listOf(item))
            }
            list.addView(row)
        }
        // Called once after all rows are built, because restored ticks did not go through the
        // listener.
        updateSettleBar()
        // Undo hints are added only when at least one item is pending; tapping one undoes that
        // purchase and redraws.
        if (!empty) {
            BudgetStore.getShoppingBoughtRecent().forEach { item ->
                val hint = TextView(requireContext()).apply {
                    text = getString(R.string.budget_shop_undo_fmt, item.title)
                    setTextColor(resources.getColor(R.color.text_secondary, null))
                    textSize = 12f
                    // Padding values are raw pixels, not dp.
                    setPadding(0, 8, 0, 4)
                    setOnClickListener {
                        BudgetStore.undoShoppingBought(item.id)
                        refresh()
                    }
                }
                list.addView(hint)
            }
        }
    }

    /**
     * With no ticks the button is hidden; with 3 ticked its text is formatted with 3.
     */
    private fun updateSettleBar() {
        if (selectedIds.isEmpty()) {
            btnSettleSelected.visibility = View.GONE
        } else {
            btnSettleSelected.visibility = View.VISIBLE
            btnSettleSelected.text =
                getString(R.string.ca_shop_settle_btn, selectedIds.size)
        }
    }

    private fun showSettleDialog(items: List<BudgetStore.ShoppingItem>) {
        val ctx = requireContext()
        val dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_shopping_settle, null)
        val tvSummary = dialogView.findViewById<TextView>(R.id.tv_settle_items_summary)
        val etTotal = dialogView.findViewById<EditText>(R.id.et_settle_total)
        val etExpiry = dialogView.findViewById<EditText>(R.id.et_settle_expiry)
        val cbReplenish = dialogView.findViewById<CheckBox>(R.id.cb_settle_replenish)

        // Each title is cut at its first " · "; a title without that separator is shown whole.
        tvSummary.text = "待核销 ${items.size} 项：" +
            items.joinToString("、") { it.title.substringBefore(" · ") }

        // Default expiry: 180 days from now
        var expiryMillis = System.currentTimeMillis() + 180L * 24L * 3600_000L
        etExpiry.setText(BudgetUi.formatDate(expiryMillis))
        // expiryMillis is a captured var, so a date picked here is the value the confirm step
        // later reads.
        etExpiry.setOnClickListener {
            val cal = Calendar.getInstance()
            cal.timeInMillis = expiryMillis
            DatePickerDialog(ctx, { _, y, m, d ->
                cal.set(y, m, d, 23, 59, 0)
                expiryMillis = cal.timeInMillis
                etExpiry.setText(BudgetUi.formatDate(expiryMillis))
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        CaDialog.showForm(ctx, R.string.ca_shop_settle_title, dialogView, R.string.common_confirm) {
            // Blank or non-numeric input becomes 0.0, so a batch then records no bill.
            val amount = etTotal.text?.toString()?.trim()?.toDoubleOrNull() ?: 0.0
            val replenish = cbReplenish.isChecked
            lifecycleScope.launch {
                // The receipt is used only for its txRef in the toast below.
                val receipt = CaMockLedgerApi.settleShoppingBatch(items.size, amount)
                val title = if (items.size == 1) items[0].title else "采购核销 ${items.size}项"
                // A bill is recorded for any positive amount; replenish only adds to the stock. A
                // single item's bill is recorded through markShoppingBought, so undo removes it; a
                // batch gets one bill titled with the count.
                if (amount > 0 && items.size > 1) {
                    BudgetStore.addBill(amount, BudgetCategory.SUPPLY, System.currentTimeMillis(), title)
                }
                items.forEach { item ->
                    BudgetStore.markShoppingBought(item.id, amount.takeIf { items.size == 1 }, false)
                    if (replenish) {
                        BudgetStore.replenishInventoryFromShopping(
                            item.fromInventoryId, item.title, expiryMillis
                        )
                    }
                    // Removing settled ids keeps selectedIds in step before refresh trims it
                    // again.
                    selectedIds.remove(item.id)
                }
                Toast.makeText(ctx, getString(R.string.ca_shop_settle_done, receipt.txRef), Toast.LENGTH_SHORT).show()
                refresh()
            }
            // This true is returned at once, before the launched coroutine has finished.
            true
        }
    }
}
