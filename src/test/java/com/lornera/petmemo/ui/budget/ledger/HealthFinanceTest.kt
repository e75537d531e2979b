/*
 * Drives the pet health asset, insurance and vet-quote pages end to end. Each test starts
 * MainActivity, opens its ledger drawer, clicks an entry, checks which activity the intent names,
 * and builds that activity from the same intent. Views are found by walking the whole window tree
 * and matching their text or input hints. After actions that post work, the main looper is
 * advanced by a second before toasts or stores are read. Each test then checks both the rendered
 * text and the values written to BudgetStore or CaInsuranceStore.
 */
package com.lornera.petmemo.ui.budget.ledger

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaInsuranceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The three health and finance pages, opened from the ledger drawer and driven by their own views. */
@RunWith(RobolectricTestRunner::class)
class HealthFinanceTest {

    /**
     * Fails on the class name before the target is built if the drawer entry started a different
     * activity than cls.
     */
    private fun <T : Activity> open(button: Int, cls: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.openLedgerDrawer()
        main.findViewById<View>(button).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /**
     * Lists v and all its descendants depth first, parent before children, so every first match
     * below follows tree order.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Returns the first TextView whose text equals t exactly. If there is none, first throws and
     * the test fails.
     */
    private fun text(v: View, t: String) = all(v).filterIsInstance<TextView>().first { it.text.toString() == t }
    private fun input(v: View, hint: String) = all(v).filterIsInstance<EditText>().first { it.hint?.toString() == hint }
    private fun root(a: Activity) = a.window.decorView
    /**
     * Runs the main-looper tasks due within the next second, so that delayed posts such as toasts
     * have happened.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun dialogRoot() = ShadowAlertDialog.getLatestAlertDialog().window!!.decorView

    @Test
    fun secondPetKeepsDraftSwitchesAndSyncsFundGoal() {
        val a = open(R.id.btn_drawer_asset, PetHealthAssetActivity::class.java)
        text(root(a), "+ 添加").performClick()
        input(dialogRoot(), "爱宠昵称（如 团子 / 豆包）").setText("豆包")
        // The negative button keeps the typed name as a draft instead of discarding it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals("已暂存爱宠建档草稿", ShadowToast.getTextOfLatestToast())

        text(root(a), "+ 添加").performClick()
        val form = dialogRoot()
        // Reopening the add form restores the drafted name, so only the other fields are filled.
        assertEquals("豆包", input(form, "爱宠昵称（如 团子 / 豆包）").text.toString())
        input(form, "物种（猫 / 狗）").setText("狗")
        input(form, "月龄（数字，如 24）").setText("6")
        input(form, "体重 kg（如 4.5）").setText("20")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Tapping a pet's label switches the page to that pet: first the default cat, then the new
        // dog.
        text(root(a), "团子（猫）").performClick()
        assertTrue(texts(root(a)).contains("团子 · 英短蓝猫"))
        text(root(a), "豆包（狗）").performClick()
        assertTrue(texts(root(a)).contains("豆包 · 狗"))
        // 幼年未绝育 20kg 犬：免疫 450 + 驱虫 810 + 绝育 1822.5 + 基础检查 330
        assertTrue(texts(root(a)).any { it.startsWith("年度刚性健康预估：¥3,412.50") })
        text(root(a), "同步为医疗备用金目标并加入月度预提").performClick()
        idle()
        // 3,412.50 becomes the fund goal. The monthly repeat holds 284.0, while 3,412.50 / 12 =
        // 284.375.
        assertEquals(3412.5, BudgetStore.getFundGoal(), 0.001)
        assertTrue(texts(root(a)).any { it.endsWith("当前医疗备用金目标 ¥3,412.50") })
        assertEquals(listOf("豆包健康金预提" to 284.0), BudgetStore.getRepeats().map { it.title to it.amount })
    }

    @Test
    fun claimPreviewAdvancesToPaidAndFillsFundOnce() {
        val a = open(R.id.btn_drawer_insurance, PetInsuranceActivity::class.java)
        text(root(a), "+ 添加保单").performClick()
        // Picks the first entry of the add-policy list. Its deductible of 300 is then read back
        // through the store.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(300.0, CaInsuranceStore.ensureDefaultPolicy().deductible, 0.0)
        text(root(a), "提交理赔预审").performClick()
        // Submitting without a total is refused with a toast, and no claim is stored.
        assertEquals("请填写医疗总费用", ShadowToast.getTextOfLatestToast())
        idle()
        assertTrue(CaInsuranceStore.getClaims().isEmpty())

        input(root(a), "医疗总费用（必填）").setText("1000")
        input(root(a), "其中不在保障范围的费用（如营养品）").setText("100")
        // 1000 less the 100 excluded gives a base of 900. After the 300 deductible, 600 remains,
        // of which 390 is expected to be paid.
        assertTrue(texts(root(a)).any { it.contains("免赔 ¥300.00 · 预计赔付 ¥390.00") })
        // After choosing another policy, the same two amounts are entered again.
        text(root(a), "爱宠医疗优选保障").performClick()
        input(root(a), "医疗总费用（必填）").setText("1000")
        input(root(a), "其中不在保障范围的费用（如营养品）").setText("100")
        // This policy deducts 200, so 700 of the 900 base is eligible and 490 is paid. Self-pay is
        // 1000 - 490 = 510 and the rate is 490 / 1000 = 49%.
        assertTrue(texts(root(a)).contains(
            "可报基数 ¥900.00 · 免赔 ¥200.00 · 预计赔付 ¥490.00 · 自付 ¥510.00 · 实际报销率 49%"))
        // Only the first required document is ticked, so the claim records one of the four.
        all(root(a)).filterIsInstance<CheckBox>().first { it.text == CaInsuranceStore.REQUIRED_DOCS[0] }.isChecked = true
        text(root(a), "提交理赔预审").performClick()
        idle()
        val claim = CaInsuranceStore.getClaims().single()
        assertTrue(claim.traceNo.startsWith("INS-"))
        assertEquals(listOf(CaInsuranceStore.REQUIRED_DOCS[0]), claim.docsChecked)
        assertTrue(texts(root(a)).contains("材料 1/4 · 回执 ${claim.traceNo}"))

        // Two advances take the claim to paid. Remaining cover is 10,000 - 490 = 9,510.
        text(root(a), "推进到：保司审核中").performClick()
        text(root(a), "推进到：已赔付到账").performClick()
        assertTrue(texts(root(a)).contains("剩余保额 ¥9,510.00 / ¥10,000.00"))
        // The deposit moves the 490 payout into the fund and replaces the button with a done
        // label, so it cannot be deposited twice.
        text(root(a), "赔付款存入医疗备用金").performClick()
        assertEquals(490.0, BudgetStore.getFundBalance(), 0.001)
        assertTrue(texts(root(a)).contains("✓ 已存入备用金"))
        assertTrue(texts(root(a)).none { it == "赔付款存入医疗备用金" })
    }

    @Test
    fun auditFlagsOverpricedItemAndSyncsMedBill() {
        val a = open(R.id.btn_drawer_vet_quote, VetQuoteCheckActivity::class.java)
        text(root(a), "看病后 · 收费核验本").performClick()
        text(root(a), "一线城市").performClick()
        // 一线系数 1.25：诊察费 37.5~100，其余预填中点 137+131+312+181
        all(root(a)).filterIsInstance<EditText>().first { it.hint == "实付金额 (0 表示未做)" }.setText("200")
        text(root(a), "提交核验并记入医院口碑本").performClick()
        idle()
        val shown = texts(root(a))
        assertTrue(shown.contains("1 项偏高"))
        assertTrue(shown.contains("  • 门诊基础诊察费：¥200.00 [显著偏高]"))
        text(root(a), "将本次实付写入本月医疗账单").performClick()
        // The bill is the total paid: 200 plus the prefilled 137 + 131 + 312 + 181, which is 961,
        // filed as MED.
        assertEquals(listOf(BudgetCategory.MED to 961.0), BudgetStore.getBills().map { it.category to it.amount })
        assertTrue(texts(root(a)).contains("✓ 已计入医疗账单"))
    }
}
