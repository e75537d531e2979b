/*
 * Covers the app shell around MainActivity: the privacy guide at first start, the knowledge and
 * profile tabs, the pet name and record summary, login and logout from the profile, the policy
 * pages shown in a WebView, and the ledger drawer. Each test seeds MMKVStore, BudgetStore or
 * UserPrefs before start builds the activity, then drives views by id. The checks cover toasts,
 * dialogs, visible fragments and started intents. By default start stores the privacy flag, so the
 * guide dialog does not cover the other tests.
 */
package com.lornera.petmemo.ui.main

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.RecordItem
import com.lornera.petmemo.net.api.UserDto
import com.lornera.petmemo.ui.budget.ledger.AnnualSandboxActivity
import com.lornera.petmemo.ui.budget.ledger.PetHealthAssetActivity
import com.lornera.petmemo.ui.budget.ledger.PetInsuranceActivity
import com.lornera.petmemo.ui.budget.ledger.VetQuoteCheckActivity
import com.lornera.petmemo.ui.feedback.FeedbackDialog
import com.lornera.petmemo.ui.knowledge.KnowledgeFragment
import com.lornera.petmemo.ui.login.LoginActivity
import com.lornera.petmemo.ui.profile.ProfileFragment
import com.lornera.petmemo.ui.webview.WebViewActivity
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.LedgerCalculator
import com.lornera.petmemo.util.MMKVStore
import com.lornera.petmemo.util.PetMemoStore
import com.lornera.petmemo.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppShellTest {

    /**
     * With agreed true the privacy flag is stored before setup, so no guide appears. False leaves
     * whatever flag is already stored.
     */
    private fun start(agreed: Boolean = true): ActivityController<MainActivity> {
        if (agreed) MMKVStore.putString(MainActivity.KEY_PRIVACY_AGREED, "1")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Clicks a tab and idles the main looper, so the tab's fragment change has run before the
     * returned view is used.
     */
    private fun MainActivity.tab(id: Int): View = findViewById<View>(id).also { it.performClick(); idle() }

    @Test
    fun privacyGuideShowsUntilAgreedAndDisagreeCloses() {
        start(agreed = false)
        // Without the flag the guide is the latest dialog. Its agree button stays disabled until
        // the checkbox is ticked.
        val guide = ShadowDialog.getLatestDialog()
        assertTrue(guide.isShowing)
        val agree = guide.findViewById<View>(R.id.btn_agree)
        assertFalse(agree.isEnabled)
        guide.findViewById<View>(R.id.cb_agree).performClick()
        assertTrue(agree.isEnabled)
        agree.performClick()
        assertFalse(guide.isShowing)

        // Agreeing stored the flag, so a second start adds no guide: the latest dialog is still
        // the first one, and the activity keeps running.
        val second = start(agreed = false).get()
        assertSame(guide, ShadowDialog.getLatestDialog())
        assertFalse(second.isFinishing)

        // Removing the flag brings the guide back. Disagreeing finishes the activity.
        MMKVStore.remove(MainActivity.KEY_PRIVACY_AGREED)
        val third = start(agreed = false).get()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_disagree).performClick()
        assertTrue(third.isFinishing)
    }

    @Test
    fun knowledgeAndProfileTabsOpen() {
        val activity = start().get()
        activity.tab(R.id.tab_knowledge)
        // single fails unless exactly one fragment is visible, so each tab must hide the one
        // before it.
        assertTrue(activity.supportFragmentManager.fragments.single { it.isVisible } is KnowledgeFragment)
        activity.tab(R.id.tab_profile)
        assertTrue(activity.supportFragmentManager.fragments.single { it.isVisible } is ProfileFragment)
        assertTrue(activity.findViewById<View>(R.id.tab_profile).isSelected)
    }

    @Test
    fun petNameSavesAndBlankIsRefused() {
        // Today, yesterday and three days ago by the calendar: 24 h steps cross a DST day into the wrong date.
        MMKVStore.putString("pet_records", Gson().toJson(listOf(0, 1, 3).map {
            RecordItem("$it", "喂食", java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, -it) }.timeInMillis) }))
        val activity = start().get()
        val page = activity.tab(R.id.tab_profile).let { activity.supportFragmentManager.fragments.single { it.isVisible }.requireView() }
        // Three records in all. The streak of 2 counts today and yesterday, and the missing day
        // two days ago ends it.
        assertEquals("已记录 3 条 · 连续 2 天", page.findViewById<TextView>(R.id.tv_pet_summary).text.toString())

        val name = page.findViewById<EditText>(R.id.et_pet_name)
        // Spaces around the name are trimmed before saving, and the field then shows the trimmed
        // name.
        name.setText(" 团子 ")
        page.findViewById<View>(R.id.btn_save_pet_name).performClick()
        assertEquals("宠物名字已保存", ShadowToast.getTextOfLatestToast())
        assertEquals("团子", name.text.toString())
        // A blank name is refused, and the stored name keeps its earlier value.
        name.setText("  ")
        page.findViewById<View>(R.id.btn_save_pet_name).performClick()
        assertEquals("请输入宠物名字", ShadowToast.getTextOfLatestToast())
        assertEquals("团子", PetMemoStore.petName)
    }

    @Test
    fun profileStartsLoginShowsUserAndLogsOut() {
        val controller = start()
        val activity = controller.get()
        activity.tab(R.id.tab_profile)
        val action = activity.findViewById<TextView>(R.id.btn_account_action)
        assertEquals("立即登录", action.text.toString())
        // While logged out, the action button starts LoginActivity.
        action.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The login screen itself runs against the stand-in in ServerFlowsTest; here it has saved the user.
        UserPrefs.saveLogin("token", "Bearer", UserDto("u1", "13800138000", "团团"))
        // Pausing and resuming makes the profile read the saved login again.
        controller.pause().resume()
        assertEquals("团团", activity.findViewById<TextView>(R.id.tv_account_title).text.toString())
        // The phone number is shown with its middle four digits masked.
        assertEquals("138****8000", activity.findViewById<TextView>(R.id.tv_account_subtitle).text.toString())

        // While logged in, the same button asks for confirmation. Confirming logs out and restores
        // the login title.
        action.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(UserPrefs.isLoggedIn)
        assertEquals("登录账号", activity.findViewById<TextView>(R.id.tv_account_title).text.toString())
    }

    @Test
    fun privacyAndAgreementPagesLoadTheirUrls() {
        val activity = start().get()
        activity.tab(R.id.tab_profile)
        // Each row opens WebViewActivity with its own title. The loaded url ends in /privacy or
        // /user, and the back arrow finishes the page.
        listOf(R.id.ll_privacy_row to "隐私政策", R.id.ll_user_agreement_row to "用户协议").forEach { (row, title) ->
            activity.findViewById<View>(row).performClick()
            val intent: Intent = shadowOf(activity).nextStartedActivity
            val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            assertEquals(title, page.findViewById<TextView>(R.id.tv_title).text.toString())
            val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            assertTrue(url, url.endsWith(if (title == "隐私政策") "/privacy" else "/user"))
            page.findViewById<View>(R.id.iv_back).performClick()
            assertTrue(page.isFinishing)
        }
    }

    @Test
    fun drawerShowsBalanceOpensEntriesAndClearsMonth() {
        BudgetStore.addBill(120.0, BudgetCategory.FOOD, System.currentTimeMillis(), "猫粮")
        BudgetStore.addBill(30.5, BudgetCategory.MED, System.currentTimeMillis(), "驱虫")
        val activity = start().get()
        val openDrawer = { activity.tab(R.id.tab_ledger_setting); activity.findViewById<View>(R.id.btn_ledger_menu).performClick() }
        openDrawer()
        // 120 + 30.5 = 150.5 spent this month, so the drawer balance is the month budget less
        // 150.5, formatted the way the ledger formats amounts.
        val balance = LedgerCalculator.formatAmount(BudgetStore.getMonthBudget() - 150.5)
        assertEquals(activity.getString(R.string.ca_drawer_balance, balance), activity.findViewById<TextView>(R.id.tv_drawer_balance).text.toString())
        // The ledger number is only checked to contain L-.
        assertTrue(activity.findViewById<TextView>(R.id.tv_ledger_no).text.contains("L-"))

        // Each drawer entry must start its mapped activity. Both policy entries open
        // WebViewActivity.
        mapOf(R.id.btn_drawer_asset to PetHealthAssetActivity::class.java, R.id.btn_drawer_insurance to PetInsuranceActivity::class.java,
            R.id.btn_drawer_vet_quote to VetQuoteCheckActivity::class.java, R.id.btn_drawer_sandbox to AnnualSandboxActivity::class.java,
            R.id.btn_drawer_privacy to WebViewActivity::class.java, R.id.btn_drawer_agreement to WebViewActivity::class.java,
        ).forEach { (entry, screen) ->
            activity.findViewById<View>(entry).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
        // Feedback opens a dialog fragment rather than an activity, so the looper is idled before
        // the test looks for it.
        activity.findViewById<View>(R.id.btn_drawer_feedback).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.fragments.any { it is FeedbackDialog })

        // The drawer is opened again before its clear entry is used.
        openDrawer()
        activity.findViewById<View>(R.id.btn_drawer_clear).performClick()
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.btn_confirm_ok).performClick()
        assertTrue(BudgetStore.getBillsInCurrentMonth().isEmpty())
        assertEquals("本月账单已清空", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.drawer_root).visibility)
    }
}
