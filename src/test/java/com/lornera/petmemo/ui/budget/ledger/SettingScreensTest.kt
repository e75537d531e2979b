/*
 * Exercises the ledger setting tab and each screen its buttons open: budget editing, sample
 * seeding, the emergency fund, tier comparison, the monthly report, cost attribution, annual cost
 * and the annual sandbox. settingTab builds MainActivity and keeps its controller in main. The
 * tests then click buttons and rebuild each started activity from its intent through open. form
 * fills the latest dialog by input id, confirms it and idles the main looper, so toasts and
 * TextViews are current when they are read. Bills are seeded with timestamps set relative to now
 * or the calendar, which decides whether they fall in the current month, the previous month or the
 * 12-month window. RefusingMedia makes the media store reject the exported image.
 */
package com.lornera.petmemo.ui.budget.ledger

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaPetAssetStore
import com.lornera.petmemo.util.CaSandboxStore
import com.lornera.petmemo.util.LedgerStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

/** The setting tab and the screens its buttons open, driven as a user would. */
@RunWith(RobolectricTestRunner::class)
class SettingScreensTest {

    /**
     * Controller of the MainActivity built by the latest settingTab call. The two-argument open
     * and the sandbox test's pause and resume use it, so settingTab must run before them.
     */
    private lateinit var main: ActivityController<MainActivity>
    /**
     * One day in milliseconds, used to push bills 400 days back, outside any 12-month window.
     */
    private val day = 86_400_000L

    /**
     * Runs only tasks already due on the main looper, without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds a fresh MainActivity, switches to the setting tab and returns the view of the
     * fragment tagged tag_ledger_setting. The !! fails the test if that fragment was not added.
     */
    private fun settingTab(): View {
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.tab_ledger_setting).performClick()
        idle()
        return main.get().supportFragmentManager.findFragmentByTag("tag_ledger_setting")!!.requireView()
    }

    /** Clicks [btn] inside [from], then builds the activity it started. */
    private fun open(starter: Activity, from: View, btn: Int): ActivityController<Activity> {
        from.findViewById<View>(btn).performClick()
        // If the click started no activity, this intent is null and the next line fails.
        val intent = shadowOf(starter).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /**
     * Starts from the activity held in main, so settingTab must have run first.
     */
    private fun open(tab: View, btn: Int) = open(main.get(), tab, btn).get()
    private fun root(a: Activity): View = a.window.decorView

    /** Fills the latest form dialog (id 0: its only input) and confirms it. */
    private fun form(vararg fields: Pair<Int, String>) {
        // After a refused entry the same dialog is found again, because it stays open.
        val d = ShadowDialog.getLatestDialog()
        fields.forEach { (id, v) ->
            val et = if (id == 0) d.findViewById<FrameLayout>(R.id.form_content).getChildAt(0) as EditText
            else d.findViewById<EditText>(id)
            et.setText(v)
        }
        // Confirms the form, then idles so the save and its toast finish before the caller
        // asserts.
        d.findViewById<View>(R.id.btn_form_ok).performClick()
        idle()
    }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun text(a: Activity, id: Int) = text(root(a), id)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun settingTabEditsBudgetSeedsSampleAndOpensEveryScreen() {
        val tab = settingTab()
        assertEquals("¥1,500.00", text(tab, R.id.tv_budget_value))
        tab.findViewById<View>(R.id.btn_edit_budget).performClick()
        // An empty amount is refused with the error toast and the dialog stays open, so the next
        // form call fills that same dialog.
        form(0 to "")
        assertEquals(main.get().getString(R.string.budget_error_amount), toast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        form(0 to "2500")
        assertEquals("¥2,500.00", text(tab, R.id.tv_budget_value))

        // Seeding reports 17 entries. It changes the budget to 2,000 and fills the pet, policy and
        // vet-quote summaries.
        tab.findViewById<View>(R.id.btn_seed_sample).performClick()
        assertEquals("已写入 17 条示例数据", toast())
        assertEquals("¥2,000.00", text(tab, R.id.tv_budget_value))
        assertEquals("1 只在管", text(tab, R.id.tv_asset_pet_badge))
        assertTrue(text(tab, R.id.tv_asset_summary).startsWith("团子（猫）· 成年期 · 建议年健康预算 ¥"))
        // Only the format of the remaining cover is matched, not its value. The seeded data holds
        // no claims.
        assertTrue(text(tab, R.id.tv_insurance_summary).matches(Regex("剩余保额 ¥[\\d,.]+ · 理赔 0 单")))
        assertEquals("看病前估价 · 收费核验", text(tab, R.id.tv_vet_quote_summary))

        // Each card or button is mapped to the activity its click should start. The asset card and
        // the asset button both open the same page.
        mapOf(
            R.id.card_pet_health_asset to PetHealthAssetActivity::class.java,
            R.id.btn_pet_health_asset to PetHealthAssetActivity::class.java,
            R.id.btn_pet_insurance to PetInsuranceActivity::class.java,
            R.id.btn_vet_quote_check to VetQuoteCheckActivity::class.java,
            R.id.btn_tier_compare to TierCompareActivity::class.java,
            R.id.btn_annual_cost to AnnualCostActivity::class.java,
            R.id.btn_annual_sandbox to AnnualSandboxActivity::class.java,
            R.id.btn_cost_attribution to CostAttributionActivity::class.java,
            R.id.btn_monthly_report to MonthlyReportActivity::class.java,
            R.id.btn_fund_target to FundTargetActivity::class.java,
        ).forEach { (id, cls) ->
            tab.findViewById<View>(id).performClick()
            assertEquals(cls.name, shadowOf(main.get()).nextStartedActivity.component!!.className)
        }
        tab.findViewById<View>(R.id.btn_ledger_menu).performClick()
        // The menu button shows the main activity's drawer.
        assertEquals(View.VISIBLE, main.get().findViewById<View>(R.id.drawer_root).visibility)
    }

    @Test
    fun fundDepositsAndWithdrawsButRefusesMoreThanTheBalance() {
        val fund = open(settingTab(), R.id.btn_fund_target)
        assertEquals("急救金", text(fund, R.id.tv_title))
        fund.findViewById<View>(R.id.btn_deposit).performClick()
        form(R.id.et_amount to "", R.id.et_note to "工资")
        assertEquals(fund.getString(R.string.budget_error_amount), toast())
        form(R.id.et_amount to "300", R.id.et_note to "工资")
        assertEquals("¥300.00", text(fund, R.id.tv_fund_balance))

        fund.findViewById<View>(R.id.btn_withdraw).performClick()
        // A withdrawal of 500 against a balance of 300 is refused, and the balance stays as it
        // was.
        form(R.id.et_amount to "500", R.id.et_note to "看病")
        assertEquals(fund.getString(R.string.budget_fund_insufficient), toast())
        assertEquals("¥300.00", text(fund, R.id.tv_fund_balance))
        form(R.id.et_amount to "100", R.id.et_note to "看病")
        assertEquals("¥200.00", text(fund, R.id.tv_fund_balance))
        assertEquals(25, fund.findViewById<ProgressBar>(R.id.pb_fund).progress)
        // 300 in and 100 out leave 200, and the list holds exactly those two entries. The refused
        // attempts add none.
        assertEquals(2, fund.findViewById<RecyclerView>(R.id.rv_fund_tx).adapter!!.itemCount)
    }

    @Test
    fun tierCompareSwitchesCatAndDogAndAddsABillFromACard() {
        val tier = open(settingTab(), R.id.btn_tier_compare)
        assertEquals("花费档位对比", text(tier, R.id.tv_title))
        val cards = tier.findViewById<LinearLayout>(R.id.ll_compare_tiers)
        // Three tier cards. The middle one gives 1,500 a month for cats and 1,800 after switching
        // to dogs.
        assertEquals(3, cards.childCount)
        assertEquals("参考月均 ¥1,500.00", text(cards.getChildAt(1), R.id.tv_tier_ref))
        assertTrue(tier.findViewById<View>(R.id.chip_cat).isSelected)

        tier.findViewById<View>(R.id.chip_dog).performClick()
        assertEquals(3, cards.childCount)
        assertEquals("参考月均 ¥1,800.00", text(cards.getChildAt(1), R.id.tv_tier_ref))
        // The first card's bill button opens the amount form. An amount of 0 is refused, just like
        // an empty one.
        cards.getChildAt(0).findViewById<View>(R.id.btn_tier_bill).performClick()
        form(R.id.et_amount to "0", R.id.et_note to "狗粮")
        assertEquals(tier.getString(R.string.budget_error_amount), toast())
        form(R.id.et_amount to "120", R.id.et_note to "狗粮")
        // Month spending is compared with the middle tier: 1,800 - 120 leaves it 1,680 below the
        // reference.
        assertEquals("本月已花 ¥120.00，对照「均衡档」月均 ¥1,800.00，比参考少 ¥1680.00", text(tier, R.id.tv_compare_line))
        // Adding a bill keeps the dog species selected.
        assertTrue(tier.findViewById<View>(R.id.chip_dog).isSelected)
    }

    @Test
    fun monthlyReportShowsTwoCategoriesCopiesAndExports() {
        val tab = settingTab()
        val empty = open(tab, R.id.btn_monthly_report)
        // Before any bill, the total reads as no spending and export is refused.
        assertTrue(text(empty, R.id.tv_report_total).endsWith("暂无支出"))
        empty.findViewById<View>(R.id.btn_export_image).performClick()
        assertEquals("本月暂无支出，无法导出", toast())

        val now = System.currentTimeMillis()
        BudgetStore.addBill(200.0, BudgetCategory.FOOD, now, "猫粮")
        BudgetStore.addBill(100.0, BudgetCategory.MED, now - 1, "驱虫")
        // Day 15 of the previous month, so this bill falls in last month whatever today's date is.
        val c = Calendar.getInstance().apply { add(Calendar.MONTH, -1); set(Calendar.DAY_OF_MONTH, 15) }
        BudgetStore.addBill(100.0, BudgetCategory.FOOD, c.timeInMillis, "上月")
        val report = open(tab, R.id.btn_monthly_report)
        val month = LedgerStore.currentMonthKey()
        // 300 spent this month against the 1,500 budget leaves 1,200.
        assertEquals("$month 支出 ¥300.00 / 预算 ¥1,500.00（剩余 ¥1,200.00）", text(report, R.id.tv_report_total))
        val body = text(report, R.id.tv_report_body).lines()
        // Categories with nothing spent are still listed at 0. Month over month is (300 - 100) /
        // 100 = +200%.
        listOf("  口粮 ¥200.00", "  医疗 ¥100.00", "  用品 ¥0.00", "环比上月 +200.0%", "小结：本月共支出 ¥300.00，预算 ¥1,500.00。")
            .forEach { assertTrue(it, it in body) }
        // The top bills are numbered by rank, 200 before 100. Only the start and end of each line
        // are matched.
        assertTrue(body.any { it.startsWith("  1. ") && it.endsWith("口粮 · 猫粮 ¥200.00") })
        assertTrue(body.any { it.startsWith("  2. ") && it.endsWith("医疗 · 驱虫 ¥100.00") })

        report.findViewById<View>(R.id.btn_copy_summary).performClick()
        assertEquals("摘要已复制", toast())
        val clip = report.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The clipboard holds the summary sentence without its label.
        assertEquals("本月共支出 ¥300.00，预算 ¥1,500.00。", clip.getItemAt(0).text.toString())
        report.findViewById<View>(R.id.btn_export_image).performClick()
        assertEquals("报告图片已保存到相册", toast())
        // A media store that refuses the insert.
        Robolectric.setupContentProvider(RefusingMedia::class.java, MediaStore.AUTHORITY)
        // With that provider registered for the MediaStore authority, the same export gets no uri
        // back and reports failure.
        report.findViewById<View>(R.id.btn_export_image).performClick()
        assertEquals("导出失败，请稍后重试", toast())
    }

    @Test
    fun costAttributionFollowsTheCurrentOfTwoPets() {
        val now = System.currentTimeMillis()
        BudgetStore.addBill(120.0, BudgetCategory.MED, now - 1000, "疫苗")
        BudgetStore.addBill(60.0, BudgetCategory.MED, now - 2000, "驱虫")
        BudgetStore.addBill(180.0, BudgetCategory.FOOD, now, "猫粮")
        // Three bills fall inside the 12-month window. The 999 bill from 400 days ago must be left
        // out.
        BudgetStore.addBill(999.0, BudgetCategory.MED, now - 400 * day, "去年")
        val cat = CaPetAssetStore.ensureDefaultAsset()
        // A 10 kg dog copied from the default cat is made current, so the badge counts two pets.
        CaPetAssetStore.saveAsset(cat.copy(id = "pet_dog", name = "豆豆", species = "狗", weightKg = 10f))
        CaPetAssetStore.setCurrentPetId("pet_dog")
        val tab = settingTab()
        assertEquals("2 只在管", text(tab, R.id.tv_asset_pet_badge))

        // Dates are formatted the way the page formats them, so the expected lines do not depend
        // on when the test runs.
        val d = BudgetStore.getBills().associate { it.note to com.lornera.petmemo.ui.budget.BudgetUi.formatDate(it.dateMillis) }
        // These lines are the same for both pets. 360 over 12 months for 2 pets is 360 / 12 / 2 =
        // 15 per pet per month, and 360 / 365 / 2 rounds to 0.49 per day.
        val shared = listOf(
            "  其他 ¥180.00",
            "  · ${d["疫苗"]} 疫苗 ¥120.00",
            "  · ${d["驱虫"]} 驱虫 ¥60.00",
            "单位成本（近 12 个月总支出 ¥360.00，2 只宠物）",
            "  单宠月均 ¥15.00",
            "  单宠日均 ¥0.49",
        )
        // For the 10 kg dog the per-kilogram line is 15 / 10 = 1.50. The medical 180 comes from
        // the two bills of 120 and 60.
        val dog = open(tab, R.id.btn_cost_attribution)
        assertEquals(
            listOf("豆豆（狗）· 近 12 个月医疗 ¥180.00（2 笔）") + shared + "  每公斤体重月均 ¥1.50",
            text(dog, R.id.tv_attribution_list).lines()
        )
        // Switching the current pet changes only the heading and the per-kilogram line.
        CaPetAssetStore.setCurrentPetId(cat.id)
        val first = open(tab, R.id.btn_cost_attribution)
        assertEquals(
            listOf("团子（猫）· 近 12 个月医疗 ¥180.00（2 笔）") + shared + "  每公斤体重月均 ¥3.49",
            text(first, R.id.tv_attribution_list).lines()
        )
    }

    @Test
    fun annualCostShowsTwelveMonthsAndPromptsWithoutAPlan() {
        val now = System.currentTimeMillis()
        BudgetStore.addBill(300.0, BudgetCategory.FOOD, now, "猫粮")
        val c = Calendar.getInstance().apply { add(Calendar.MONTH, -5); set(Calendar.DAY_OF_MONTH, 10) }
        BudgetStore.addBill(100.0, BudgetCategory.MED, c.timeInMillis, "体检")
        // 300 this month and 100 five months back count. The 1,000 from 400 days ago falls outside
        // the year.
        BudgetStore.addBill(1000.0, BudgetCategory.MED, now - 400 * day, "去年")
        val tab = settingTab()
        val annual = open(tab, R.id.btn_annual_cost)
        // 300 + 100 = 400. Per pet per month that is 400 / 12 = 33.33, and per day 400 / 365
        // rounds to 1.10.
        assertEquals("¥400.00", text(annual, R.id.tv_year_total))
        assertEquals("¥235.60", text(annual, R.id.tv_unit_weight))
        assertEquals("¥33.33", text(annual, R.id.tv_unit_pet))
        assertEquals("¥1.10", text(annual, R.id.tv_unit_day))
        // With no locked plan, the status prompts the user and the variance line is hidden.
        assertTrue(text(annual, R.id.tv_sandbox_status).startsWith("尚未锁定年度沙盘方案"))
        assertEquals(View.GONE, annual.findViewById<View>(R.id.tv_sandbox_variance).visibility)
        annual.findViewById<View>(R.id.btn_goto_sandbox).performClick()
        assertEquals(AnnualSandboxActivity::class.java.name, shadowOf(annual).nextStartedActivity.component!!.className)
    }

    @Test
    fun sandboxKeepsADraftThenLocksAPlanThatSetsBudgetAndFundGoal() {
        val tab = settingTab()
        // The controller is kept so this first sandbox can be destroyed before the screen is
        // reopened.
        val first = open(main.get(), tab, R.id.btn_annual_sandbox)
        assertEquals("¥600.00", text(first.get(), R.id.tv_val_food))
        assertEquals("¥200.00", text(first.get(), R.id.tv_val_fund))
        // Setting the fund slider to 10 shows a fund of 500 at once.
        first.get().findViewById<SeekBar>(R.id.sb_fund).progress = 10
        assertEquals("¥500.00", text(first.get(), R.id.tv_val_fund))
        // After this activity is destroyed, reopening the sandbox shows 500 again, so the slider
        // value survives as a draft.
        first.pause().stop().destroy()

        val sb = open(tab, R.id.btn_annual_sandbox)
        assertEquals("¥500.00", text(sb, R.id.tv_val_fund))
        // 新增幼宠多选一只，换走时退回
        sb.findViewById<View>(R.id.chip_sc_new_pet).performClick()
        assertTrue(sb.findViewById<View>(R.id.chip_pet_2).isSelected)
        sb.findViewById<View>(R.id.chip_sc_food).performClick()
        assertTrue(sb.findViewById<View>(R.id.chip_pet_1).isSelected)
        // The food scenario raises food to 800 and brings the pet selection back to one.
        assertEquals("¥800.00", text(sb, R.id.tv_val_food))
        assertEquals("¥26,750.00", text(sb, R.id.tv_sandbox_annual_total))
        val commit = sb.findViewById<TextView>(R.id.btn_commit_plan)
        commit.performClick()
        // The commit button stays disabled until a second of looper time has passed.
        assertFalse(commit.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(commit.isEnabled)
        assertEquals("年度方案已锁定并同步至月度预算", toast())
        assertTrue(text(sb, R.id.tv_commit_receipt).startsWith("已锁定「主粮升级 +30%」· 回执 ANN-"))
        // Locking sets the month budget, the fund goal and the FOOD cap from the plan, and clears
        // the draft.
        assertEquals(1700.0, BudgetStore.getMonthBudget(), 0.0)
        assertEquals(3000.0, BudgetStore.getFundGoal(), 0.0)
        assertEquals(800.0, BudgetStore.getCap(BudgetCategory.FOOD), 0.0)
        assertFalse(CaSandboxStore.hasDraft())

        // Pausing and resuming the main activity updates the tab to the new 1,700 budget.
        main.pause().resume()
        assertEquals("¥1,700.00", text(tab, R.id.tv_budget_value))
        val annual = open(sb, root(sb), R.id.btn_open_annual_cost).get()
        // The plan's yearly budget is 1,700 x 12 = 20,400. With no bills this year, the variance
        // is the full -20,400, or -100%.
        assertEquals("已锁定方案「主粮升级 +30%」（1只宠 · 沙盘年度预算 ¥20,400.00）", text(annual, R.id.tv_sandbox_status))
        assertEquals("偏差：¥-20,400.00（-100.0%）", text(annual, R.id.tv_sandbox_variance))
        assertEquals(4, annual.findViewById<LinearLayout>(R.id.ll_sandbox_category_diff).childCount)
    }
}

/**
 * A content provider whose insert returns null and whose other calls return null or 0. Registered
 * for the media store authority, it makes saving the report image fail.
 */
class RefusingMedia : ContentProvider() {
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
