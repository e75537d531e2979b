/*
 * Exercises the ledger tab as a user would. MainActivity is built and the BudgetOverviewFragment's
 * view is found. Bills are added by capturing the intent for BillEntryActivity, driving that
 * screen and feeding its result code back. Edits go through dialogs read from ShadowDialog, and
 * every click is followed by draining the main looper so redraws have happened before views are
 * read. Private drawing state of the ring and donut views is read by reflection. Bills land in the
 * group for the current third of the month, which period recomputes on every read.
 */
package com.lornera.petmemo.ui.budget

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.util.BudgetStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.Locale

/** 账簿 Tab，经 MainActivity 宿主、BillEntryActivity 与各弹窗点击驱动。 */
@RunWith(RobolectricTestRunner::class)
class BudgetOverviewFragmentTest {

    /**
     * Rebuilt before each test by launch.
     */
    private lateinit var activity: MainActivity
    private lateinit var root: View
    /**
     * Captured once when the test instance is built and used to name the current viewing month.
     */
    private val now = Calendar.getInstance()
    /** 此刻所在的旬，用时再算（跨零点时仍与新记的账单同旬） */
    private val period get() = BudgetStore.periodOfBill(com.lornera.petmemo.data.BudgetBill("x", 1.0,
        com.lornera.petmemo.data.BudgetCategory.FOOD, System.currentTimeMillis(), ""))
    /**
     * Maps each third of the month to its bill group container; rows() and the visibility checks
     * look up the group for period here.
     */
    private val groupId = mapOf(BudgetStore.MonthPeriod.EARLY to R.id.ll_bills_early,
        BudgetStore.MonthPeriod.MID to R.id.ll_bills_mid, BudgetStore.MonthPeriod.LATE to R.id.ll_bills_late)

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // single throws unless exactly one BudgetOverviewFragment is attached, which holds while
        // the ledger tab is the one shown at launch.
        root = activity.supportFragmentManager.fragments.single { it is BudgetOverviewFragment }.requireView()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun text(id: Int, parent: View = root) = parent.findViewById<TextView>(id).text.toString()
    /**
     * Idles after every click so posted redraws and dialog shows have run before the caller reads
     * views.
     */
    private fun click(id: Int, parent: View = root) { parent.findViewById<View>(id).performClick(); idle() }
    private fun money(v: Double) = BudgetUi.formatMoney(v)
    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * Reads a private field by reflection. The cast is unchecked, so a wrong type only fails where
     * the value is used.
     */
    private fun <T> field(obj: Any, name: String): T =
        obj.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(obj) as T

    /** 当前旬分组里的账单行 */
    private fun rows(): List<View> {
        // Child 1 of the group layout is taken as its RecyclerView. Only attached child views are
        // counted, not the adapter's items.
        val rv = root.findViewById<LinearLayout>(groupId.getValue(period)).getChildAt(1) as RecyclerView
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    /** btn_add_bill → BillEntryActivity → 结果回到 Tab；返回 entry 里的 toast */
    private fun addBill(amount: String, chip: Int, note: String = "n"): String? {
        click(R.id.btn_add_bill)
        // The add button starts BillEntryActivity for a result. The request is taken off the
        // shadow so the entry screen can be built from the same intent.
        val req = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BillEntryActivity::class.java.name, req.intent.component!!.className)
        val entry = Robolectric.buildActivity(BillEntryActivity::class.java, req.intent).setup().get()
        entry.findViewById<EditText>(R.id.et_amount).setText(amount)
        entry.findViewById<View>(chip).performClick()
        entry.findViewById<EditText>(R.id.et_note).setText(note)
        entry.findViewById<View>(R.id.btn_save).performClick()
        // Read before the result is delivered, so a validation toast from the entry screen is what
        // gets returned.
        val toast = ShadowToast.getTextOfLatestToast()
        // Only a finished entry delivers its result code, with no data intent; a refused save
        // leaves the tab untouched.
        if (entry.isFinishing) shadowOf(activity).receiveResult(req.intent, shadowOf(entry).resultCode, null)
        idle()
        return toast
    }

    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun formOk(d: Dialog = dialog()) { d.findViewById<View>(R.id.btn_form_ok).performClick(); idle() }
    private fun pick(index: Int) {
        val list = (dialog() as AlertDialog).listView
        // Clicks the list row at index, the same as a user choosing that menu item.
        list.performItemClick(null, index, index.toLong())
        idle()
    }

    @Test
    fun addBillsRedrawsRingDonutCapsAndPeriod() {
        // An empty amount is refused with the amount hint and saves nothing, so the current group
        // stays hidden.
        assertEquals(str(R.string.budget_amount_hint), addBill("", R.id.chip_food))
        assertTrue(BudgetStore.getBills().isEmpty())
        assertFalse(root.findViewById<View>(groupId.getValue(period)).isShown)

        addBill("120", R.id.chip_food)
        addBill("80", R.id.chip_med)
        // 120 plus 80 gives 200 spent against the 1500 month budget the screen starts with.
        assertEquals(str(R.string.budget_month_spent_line, money(200.0), money(1500.0)), text(R.id.tv_month_spent))
        // The ring is filled to spent over budget: 200 / 1500 ≈ 0.1333.
        assertEquals(200f / 1500f, field<Float>(root.findViewById(R.id.ring_budget), "ratio"), 1e-4f)
        // Donut slices are percentages of the month's spending: 120 / 200 = 60 for food and 80 /
        // 200 = 40 for medical.
        assertEquals(mapOf(str(R.string.budget_cat_food) to 60f, str(R.string.budget_cat_med) to 40f),
            field<Map<String, Float>>(root.findViewById(R.id.chart_donut), "slices"))
        assertEquals(str(R.string.budget_cat_spent_cap, money(120.0), money(600.0)),
            text(R.id.tv_cat_amount, root.findViewById(R.id.bar_food)))
        // Food bar progress is spending over its cap as a whole percent: 120 / 600 = 20.
        assertEquals(20, root.findViewById<View>(R.id.bar_food).findViewById<android.widget.ProgressBar>(R.id.pb_category).progress)
        assertTrue(root.findViewById<View>(groupId.getValue(period)).isShown)
        assertEquals(2, rows().size)
    }

    @Test
    fun amountGroupedByTheDeviceLocaleSavesWhole() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY) // 录入时显示为 1.234
        try { addBill("1234", R.id.chip_food) } finally { Locale.setDefault(locale) }
        // The amount must be saved as 1234, not read as a decimal because of the German grouping
        // separator.
        assertEquals(1234.0, BudgetStore.getBills().single().amount, 0.0)
    }

    @Test
    fun capAndMonthBudgetEditsTurnRedAndBadge() {
        addBill("100", R.id.chip_food)
        // Opens the food cap form; the first child of its form_content is the number field filled
        // next.
        click(R.id.btn_edit_cap, root.findViewById(R.id.bar_food))
        (dialog().findViewById<ViewGroup>(R.id.form_content).getChildAt(0) as EditText).setText("50")
        formOk()
        assertEquals(str(R.string.budget_cat_spent_cap_over, money(100.0), money(50.0)),
            text(R.id.tv_cat_amount, root.findViewById(R.id.bar_food)))

        // The badge is the last child of the ledger tab.
        val badge = activity.findViewById<ViewGroup>(R.id.tab_ledger).let { it.getChildAt(it.childCount - 1) }
        // The badge stays hidden even though food is over its cap.
        assertEquals(View.GONE, badge.visibility)
        click(R.id.btn_edit_month_budget)
        (dialog().findViewById<ViewGroup>(R.id.form_content).getChildAt(0) as EditText).setText("80")
        formOk()
        assertEquals(str(R.string.budget_month_spent_line, money(100.0), money(80.0)), text(R.id.tv_month_spent))
        // A month budget of 80, below the 100 spent, turns the badge on.
        assertEquals(View.VISIBLE, badge.visibility)
    }

    @Test
    fun editAndDeleteBillRow() {
        addBill("100", R.id.chip_food, "粮")
        click(R.id.btn_edit, rows()[0])
        // Item 0 of the row's menu opens the edit form.
        pick(0)
        dialog().findViewById<EditText>(R.id.et_amount).setText("90")
        formOk()
        assertEquals(money(90.0), text(R.id.tv_amount, rows()[0]))

        click(R.id.btn_delete, rows()[0])
        // Deleting needs the confirm button; afterwards the group is empty and hidden.
        dialog().findViewById<View>(R.id.btn_confirm_ok).performClick(); idle()
        assertTrue(BudgetStore.getBills().isEmpty())
        assertFalse(root.findViewById<View>(groupId.getValue(period)).isShown)
    }

    @Test
    fun duplicateAndSplitForThreePets() {
        addBill("100", R.id.chip_food, "粮")
        click(R.id.btn_edit, rows()[0])
        // Item 1 duplicates the bill, which adds a second row of 100.
        pick(1)
        assertEquals(str(R.string.ca_bill_duplicated), ShadowToast.getTextOfLatestToast())
        assertEquals(2, rows().size)

        click(R.id.btn_edit, rows()[0])
        pick(2)
        // Item 2 opens the split choice, and item 1 of that choice is three pets.
        pick(1) // 3 只
        assertEquals(str(R.string.ca_bill_split_done, 3), ShadowToast.getTextOfLatestToast())
        // One of the two rows becomes three parts, so 2 − 1 + 3 = 4 rows.
        assertEquals(4, rows().size)
        // Splitting keeps the sum, so the month still totals 100 + 100 = 200.
        assertEquals(str(R.string.budget_month_spent_line, money(200.0), money(1500.0)), text(R.id.tv_month_spent))
    }

    @Test
    fun repeatAddAndPaidPerViewingMonth() {
        assertTrue(root.findViewById<View>(R.id.tv_repeat_empty).isShown)
        click(R.id.fab_add_repeat)
        val d = dialog()
        d.findViewById<EditText>(R.id.et_title).setText("驱虫")
        d.findViewById<EditText>(R.id.et_day).setText("5")
        d.findViewById<EditText>(R.id.et_amount).setText("30")
        formOk(d)
        val month = BudgetStore.formatViewingMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH))
        // A repeat due on day 5 for 30 shows 30 as due in the current month's summary.
        assertEquals(str(R.string.budget_repeat_summary_month, month, money(30.0)), text(R.id.tv_repeat_summary))
        assertFalse(root.findViewById<View>(R.id.tv_repeat_empty).isShown)

        val rv = root.findViewById<RecyclerView>(R.id.rv_repeats)
        fun paid() = rv.getChildAt(0).findViewById<CheckBox>(R.id.cb_paid_month)
        paid().performClick(); idle()
        // Ticking paid drops this month's due amount to 0.
        assertEquals(str(R.string.budget_repeat_summary_month, month, money(0.0)), text(R.id.tv_repeat_summary))
        click(R.id.btn_month_prev)
        // Paid state is kept per viewing month: the previous month shows the box unticked, and
        // returning shows it ticked again.
        assertFalse(paid().isChecked)
        click(R.id.btn_month_next)
        assertTrue(paid().isChecked)
    }

    @Test
    fun stepMonthsAndOpenDrawer() {
        addBill("100", R.id.chip_food)
        val y = now.get(Calendar.YEAR); val m = now.get(Calendar.MONTH)
        // Gives the expected label for one month back; shiftMonth handles the wrap across years.
        val (py, pm) = BudgetStore.shiftMonth(y, m, -1)
        click(R.id.btn_month_prev)
        assertEquals(BudgetStore.formatViewingMonth(py, pm), text(R.id.tv_viewing_month))
        // The bill belongs to the current month, so the earlier month shows 0 spent and no group.
        assertEquals(str(R.string.budget_month_spent_line, money(0.0), money(1500.0)), text(R.id.tv_month_spent))
        assertFalse(root.findViewById<View>(groupId.getValue(period)).isShown)
        click(R.id.btn_month_next)
        assertEquals(BudgetStore.formatViewingMonth(y, m), text(R.id.tv_viewing_month))
        assertEquals(1, rows().size)

        click(R.id.btn_ledger_menu)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.drawer_root).visibility)
        // 抽屉清空本月后，背后的账本 Tab 随即重绘
        click(R.id.btn_drawer_clear, activity.window.decorView)
        // The clear button was found from the activity decor view because the drawer sits outside
        // the fragment root. The confirm button is then found in the confirm dialog's own window.
        click(R.id.btn_confirm_ok, dialog().window!!.decorView)
        assertEquals(str(R.string.budget_month_spent_line, money(0.0), money(1500.0)), text(R.id.tv_month_spent))
        assertFalse(root.findViewById<View>(groupId.getValue(period)).isShown)
    }
}
