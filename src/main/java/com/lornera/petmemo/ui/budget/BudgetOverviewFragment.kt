package com.lornera.petmemo.ui.budget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetBill
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.widget.CaDonutChartView
import com.lornera.petmemo.ui.widget.CaRingBudgetView
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.BudgetStore
import java.util.Calendar

/** 账簿首页 Tab：查看月份、预算环、分类占比与封顶、按旬账单、固定支出。 */
class BudgetOverviewFragment : Fragment() {

    private var year = Calendar.getInstance().get(Calendar.YEAR)
    private var month = Calendar.getInstance().get(Calendar.MONTH)

    private val bars = mapOf(
        BudgetCategory.FOOD to R.id.bar_food, BudgetCategory.MED to R.id.bar_med,
        BudgetCategory.SUPPLY to R.id.bar_supply, BudgetCategory.OTHER to R.id.bar_other,
    )
    private val periodGroups = mapOf(
        BudgetStore.MonthPeriod.EARLY to R.id.ll_bills_early,
        BudgetStore.MonthPeriod.MID to R.id.ll_bills_mid,
        BudgetStore.MonthPeriod.LATE to R.id.ll_bills_late,
    )
    private val billAdapters = mutableMapOf<BudgetStore.MonthPeriod, BudgetBillAdapter>()
    private lateinit var repeatAdapter: BudgetRepeatAdapter

    // 记一笔返回 RESULT_OK 才重绘
    private val addBill = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) changed()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_budget_overview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(view, R.drawable.img_bg_home, R.drawable.ca_img_tab_promo_home,
            R.string.tab_promo_overview_title, R.string.tab_promo_overview_subtitle)

        view.findViewById<View>(R.id.btn_ledger_menu).setOnClickListener {
            (activity as? MainActivity)?.openLedgerDrawer()
        }
        view.findViewById<View>(R.id.btn_month_prev).setOnClickListener { shift(-1) }
        view.findViewById<View>(R.id.btn_month_next).setOnClickListener { shift(1) }
        view.findViewById<View>(R.id.btn_edit_month_budget).setOnClickListener {
            BudgetDialogs.showEditMonthBudget(this) { changed() }
        }
        bars.forEach { (cat, id) ->
            val bar = view.findViewById<View>(id)
            bar.findViewById<TextView>(R.id.tv_cat_label).text = BudgetUi.categoryLabel(requireContext(), cat)
            bar.findViewById<View>(R.id.btn_edit_cap).setOnClickListener {
                BudgetDialogs.showEditCap(this, cat) { changed() }
            }
        }
        view.findViewById<View>(R.id.btn_add_bill).setOnClickListener {
            addBill.launch(Intent(requireContext(), BillEntryActivity::class.java))
        }
        // 每旬一个列表，接在该组标题下
        periodGroups.forEach { (period, id) ->
            val adapter = BudgetBillAdapter(onEdit = { showBillActions(it) },
                onDelete = { BudgetDialogs.confirmDeleteBill(this, it) { changed() } })
            view.findViewById<LinearLayout>(id).addView(list(adapter))
            billAdapters[period] = adapter
        }
        repeatAdapter = BudgetRepeatAdapter(
            onEdit = { BudgetDialogs.showRepeatEditor(this, it) { changed() } },
            onDelete = { BudgetDialogs.confirmDeleteRepeat(this, it) { changed() } },
            onPaidToggle = { item, paid -> BudgetStore.setRepeatPaid(item.id, year, month, paid); changed() },
            isPaid = { BudgetStore.isRepeatPaid(it.id, year, month) },
        )
        view.findViewById<RecyclerView>(R.id.rv_repeats).show(repeatAdapter)
        view.findViewById<View>(R.id.fab_add_repeat).setOnClickListener {
            BudgetDialogs.showRepeatEditor(this, null) { changed() }
        }
        refresh()
    }

    /** 切回本 Tab 时重绘，其他 Tab 可能记过账。 */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    private fun list(adapter: BudgetBillAdapter) = RecyclerView(requireContext()).show(adapter)

    /** A plain vertical list inside the page's own scroll. */
    private fun RecyclerView.show(adapter: RecyclerView.Adapter<*>) = apply {
        layoutManager = LinearLayoutManager(requireContext())
        this.adapter = adapter
        isNestedScrollingEnabled = false
    }

    private fun shift(delta: Int) {
        val (y, m) = BudgetStore.shiftMonth(year, month, delta)
        year = y
        month = m
        refresh()
    }

    /** 编辑按钮：编辑 / 复制 / 按宠物分摊 */
    private fun showBillActions(bill: BudgetBill) {
        val ctx = requireContext()
        val items = arrayOf(getString(R.string.budget_edit), getString(R.string.ca_bill_duplicate), getString(R.string.ca_bill_split))
        AlertDialog.Builder(ctx).setTitle(R.string.ca_bill_edit_title).setItems(items) { _, which ->
            when (which) {
                0 -> BudgetDialogs.showEditBill(this, bill) { changed() }
                1 -> {
                    BudgetStore.duplicateBill(bill.id)
                    Toast.makeText(ctx, R.string.ca_bill_duplicated, Toast.LENGTH_SHORT).show()
                    changed()
                }
                else -> showSplit(bill)
            }
        }.show()
    }

    private fun showSplit(bill: BudgetBill) {
        val ctx = requireContext()
        val counts = listOf(2, 3, 4)
        AlertDialog.Builder(ctx).setTitle(R.string.ca_bill_split_title)
            .setItems(counts.map { getString(R.string.ca_bill_split_pets, it) }.toTypedArray()) { _, which ->
                val parts = BudgetStore.splitBillForPets(bill.id, counts[which])
                Toast.makeText(ctx, getString(R.string.ca_bill_split_done, parts.size), Toast.LENGTH_SHORT).show()
                changed()
            }.show()
    }

    private fun changed() {
        refresh()
        (activity as? MainActivity)?.refreshNavBadges()
    }

    private fun refresh() {
        // 对话框回调可能晚于视图销毁
        val v = view ?: return
        val ctx = requireContext()
        v.findViewById<TextView>(R.id.tv_viewing_month).text = BudgetStore.formatViewingMonth(year, month)

        val spent = BudgetStore.spentInMonth(year, month)
        val budget = BudgetStore.getMonthBudget()
        v.findViewById<CaRingBudgetView>(R.id.ring_budget).bind(spent, budget)
        v.findViewById<TextView>(R.id.tv_month_spent).text =
            getString(R.string.budget_month_spent_line, BudgetUi.formatMoney(spent), BudgetUi.formatMoney(budget))
        v.findViewById<CaDonutChartView>(R.id.chart_donut).setData(
            BudgetStore.categorySharePercents(year, month)
                .mapKeys { BudgetUi.categoryLabel(ctx, it.key) }.mapValues { it.value.toFloat() }
        )

        bars.forEach { (cat, id) ->
            val bar = v.findViewById<View>(id)
            val catSpent = BudgetStore.spentInCategoryInMonth(cat, year, month)
            val cap = BudgetStore.getCap(cat)
            BudgetUi.bindProgressBar(ctx, bar.findViewById<ProgressBar>(R.id.pb_category), catSpent, cap)
            BudgetUi.bindCategoryAmountLine(ctx, bar.findViewById(R.id.tv_cat_amount), catSpent, cap)
        }

        val grouped = BudgetStore.billsGroupedByPeriod(year, month)
        periodGroups.forEach { (period, id) ->
            val bills = grouped[period].orEmpty()
            v.findViewById<View>(id).isVisible = bills.isNotEmpty()
            billAdapters.getValue(period).submit(bills)
        }

        val repeats = BudgetStore.getRepeats()
        repeatAdapter.submit(repeats)
        v.findViewById<View>(R.id.tv_repeat_empty).isVisible = repeats.isEmpty()
        v.findViewById<TextView>(R.id.tv_repeat_summary).text = getString(
            R.string.budget_repeat_summary_month, BudgetStore.formatViewingMonth(year, month),
            BudgetUi.formatMoney(BudgetStore.repeatsUnpaidTotalInMonth(year, month)))
    }
}
