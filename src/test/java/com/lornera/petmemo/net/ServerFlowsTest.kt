/*
 * Drives the login, feedback and knowledge screens through Robolectric against an ApiStubServer on
 * loopback, then repeats knowledge and feedback with the address refusing connections. The
 * companion starts one server for the whole class and points ApiConfig.BASE_URL_PROPERTY at it, so
 * screens built in any test reach it through that system property. After each action that goes to
 * the server, the test calls waitUntil, which drains the main looper and polls a condition on
 * toasts, visibility or finishing. The server-down test swaps the property and must put the class
 * server's address back, or later tests would hit a dead address.
 */
package com.lornera.petmemo.net

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.LocalKnowledge
import com.lornera.petmemo.net.api.ApiConfig
import com.lornera.petmemo.stubserver.ApiStubServer
import com.lornera.petmemo.ui.feedback.FeedbackDialog
import com.lornera.petmemo.ui.knowledge.ArticleSheet
import com.lornera.petmemo.ui.knowledge.KnowledgeRepository
import com.lornera.petmemo.ui.login.LoginActivity
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.util.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Login, feedback and knowledge against the API stand-in on loopback, and once with it down. */
@RunWith(RobolectricTestRunner::class)
class ServerFlowsTest {

    companion object {
        /**
         * Shared by every test; its sentCode and feedback records let assertions read what the
         * screens actually sent.
         */
        private lateinit var server: ApiStubServer
        /**
         * Holds whatever base URL was set before this class ran, or null when there was none, so
         * stopServer can restore it.
         */
        private var savedBaseUrl: String? = null

        @JvmStatic @BeforeClass
        fun startServer() {
            savedBaseUrl = System.getProperty(ApiConfig.BASE_URL_PROPERTY)
            server = ApiStubServer().start()
            // Set after start so the property carries the port the server actually bound.
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, server.baseUrl)
        }

        @JvmStatic @AfterClass
        fun stopServer() {
            server.stop()
            // Restores the earlier value when there was one and otherwise clears the property.
            savedBaseUrl?.let { System.setProperty(ApiConfig.BASE_URL_PROPERTY, it) } ?: System.clearProperty(ApiConfig.BASE_URL_PROPERTY)
        }
    }

    /**
     * Polls for up to 250 rounds. Each round drains queued main-looper work and then sleeps 20 ms,
     * which gives roughly five seconds of sleep before it fails with "timed out". It returns as
     * soon as cond holds.
     */
    private fun waitUntil(cond: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * Returns false when no toast has been shown yet, since a null text never equals the expected
     * string.
     */
    private fun toastIs(text: String) = ShadowToast.getTextOfLatestToast()?.toString() == text

    /**
     * Returns right after the send-code click without waiting, so callers wait for the resulting
     * toast themselves.
     */
    private fun login(phone: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_phone).setText(phone)
        activity.findViewById<View>(R.id.btn_send_code).performClick()
        return activity
    }

    @Test
    fun sendCodeThenLoginKeepsUserAndCloses() {
        val activity = login("13800138000")
        waitUntil { toastIs(activity.getString(R.string.login_code_sent)) }
        val sendCode = activity.findViewById<TextView>(R.id.btn_send_code)
        assertFalse(sendCode.isEnabled)
        // While the cooldown runs, the disabled button shows a countdown ending in the resend
        // suffix.
        assertTrue(sendCode.text.endsWith("秒后重发"))

        // The code is read back from the server's record for this phone rather than typed in, so
        // the check passes whatever code the server generated.
        activity.findViewById<EditText>(R.id.et_code).setText(server.sentCode("13800138000"))
        activity.findViewById<View>(R.id.cb_privacy).performClick()
        activity.findViewById<View>(R.id.btn_login).performClick()
        waitUntil { activity.isFinishing }
        assertTrue(UserPrefs.isLoggedIn)
        assertEquals("13800138000", UserPrefs.userPhone)
        // The default nickname is the fixed prefix followed by the last four digits of the phone
        // number.
        assertEquals("宠友8000", UserPrefs.nickname)
    }

    @Test
    fun loginRefusesShortPhoneUntickedPrivacyAndWrongCode() {
        val short = login("1380013800")
        waitUntil { toastIs("请输入正确的手机号") }
        // A ten-digit number is refused on the device, so no code reaches the server and sentCode
        // stays null.
        assertNull(server.sentCode("1380013800"))

        val activity = login("13900139000")
        waitUntil { toastIs(activity.getString(R.string.login_code_sent)) }
        activity.findViewById<EditText>(R.id.et_code).setText("000000")
        activity.findViewById<View>(R.id.btn_login).performClick()
        // Privacy is checked before the code: with the box unticked, only the privacy toast
        // appears and the wrong code is not rejected yet.
        waitUntil { toastIs(activity.getString(R.string.login_privacy_required)) }
        activity.findViewById<View>(R.id.cb_privacy).performClick()
        activity.findViewById<View>(R.id.btn_login).performClick()
        waitUntil { toastIs("验证码错误或已失效") }
        // Neither refused login may close its screen.
        assertFalse(activity.isFinishing || short.isFinishing)
        assertFalse(UserPrefs.isLoggedIn)
    }

    /**
     * Idles after the click so the dialog fragment's transaction commits; the cast throws if no
     * fragment carries the tag.
     */
    private fun openFeedback(activity: MainActivity): View {
        activity.findViewById<View>(R.id.btn_drawer_feedback).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return (activity.supportFragmentManager.findFragmentByTag("FeedbackDialog") as FeedbackDialog).requireView()
    }

    @Test
    fun feedbackIsSubmittedAndEmptyOrTooLongIsRefused() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sheet = openFeedback(activity)
        val content = sheet.findViewById<EditText>(R.id.et_feedback_content)
        val submit = sheet.findViewById<View>(R.id.btn_submit_feedback)
        submit.performClick()
        // Empty input is refused right on click, so the toast is read without waiting.
        assertTrue(toastIs(activity.getString(R.string.feedback_empty_error)))
        content.setText("猫".repeat(FeedbackDialog.MAX_LENGTH + 1))
        submit.performClick()
        assertTrue(toastIs(activity.getString(R.string.feedback_too_long_error, FeedbackDialog.MAX_LENGTH)))
        // Neither refused submission reached the server.
        assertTrue(server.feedback.isEmpty())

        content.setText("希望能导出年度账单")
        sheet.findViewById<EditText>(R.id.et_feedback_contact).setText("a@b.example")
        submit.performClick()
        waitUntil { toastIs(activity.getString(R.string.feedback_success)) }
        assertEquals("希望能导出年度账单", server.feedback.single().content)
        // A successful submit also dismisses the dialog, so its tag no longer resolves.
        assertNull(activity.supportFragmentManager.findFragmentByTag("FeedbackDialog"))
    }

    private fun openKnowledge(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tab_knowledge).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    /**
     * Robolectric lays out nothing by itself, so the list is measured and laid out at 1080 by 4000
     * px to create child rows. Only rows that fit in that height are read.
     */
    private fun shownTitles(rv: RecyclerView): List<String> {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 4000)
        return (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tv_knowledge_title).text.toString() }
    }

    @Test
    fun knowledgeLoadsPicksCategoryAndOpensArticle() {
        val activity = openKnowledge()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_knowledge)
        waitUntil { rv.visibility == View.VISIBLE }
        // The first load is expected to show the same titles, in the same order, as the bundled
        // LocalKnowledge list.
        assertEquals(LocalKnowledge.articles.map { it.title }, shownTitles(rv))

        val chips = activity.findViewById<LinearLayout>(R.id.ll_categories)
        assertEquals("狗狗照顾", (chips.getChildAt(2) as TextView).text.toString())
        chips.getChildAt(2).performClick()
        // After a category change, visibility alone is not enough; an item count of one marks the
        // filtered result.
        waitUntil { rv.visibility == View.VISIBLE && rv.adapter!!.itemCount == 1 }
        assertEquals(listOf("每天散步该走多久"), shownTitles(rv))

        rv.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<ArticleSheet>().single().requireView()
        assertEquals("每天散步该走多久", sheet.findViewById<TextView>(R.id.tv_article_title).text.toString())
        // The opened article renders its body as four child views.
        assertEquals(4, sheet.findViewById<LinearLayout>(R.id.ll_article_body).childCount)
    }

    @Test
    fun serverDownFallsBackToLocalKnowledgeAndFeedbackFails() {
        // Starting and then stopping a fresh server yields a loopback address that nothing listens
        // on.
        val down = ApiStubServer().start()
        System.setProperty(ApiConfig.BASE_URL_PROPERTY, down.baseUrl)
        down.stop()
        try {
            val activity = openKnowledge()
            val rv = activity.findViewById<RecyclerView>(R.id.rv_knowledge)
            waitUntil { rv.visibility == View.VISIBLE }
            assertEquals(LocalKnowledge.articles.map { it.title }, shownTitles(rv))
            // Calls the repository directly to check the fallback result itself: local ids for the
            // category, fromRemote false and a non-blank message.
            val result = runBlocking { KnowledgeRepository().loadArticles("cat-care") }
            assertEquals(listOf("local-001", "local-005"), result.articles.map { it.id })
            assertFalse(result.fromRemote)
            assertTrue(result.message!!.isNotBlank())

            val sheet = openFeedback(activity)
            sheet.findViewById<EditText>(R.id.et_feedback_content).setText("离线反馈")
            sheet.findViewById<View>(R.id.btn_submit_feedback).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("提交失败：") == true }
            // After the failed submit the button is enabled again, so the user can retry.
            assertTrue(sheet.findViewById<View>(R.id.btn_submit_feedback).isEnabled)
        } finally {
            // Restores the class server's address even when an assertion above throws.
            System.setProperty(ApiConfig.BASE_URL_PROPERTY, server.baseUrl)
        }
    }
}
