/*
 * Hosts the pet ledger's main screen: six bottom tabs, each backed by a lazily created fragment
 * kept under its own tag, plus an overlay drawer with ledger shortcuts. Every tab switch goes
 * through switchTab, which hides every other tab fragment, shows or adds the target, then
 * refreshes the selection state and the red-dot badges. The current tab id is the only state kept
 * across recreation, and the fragments themselves are left to the fragment manager. On first
 * launch a privacy guide is shown, and declining it closes the activity.
 */
package com.lornera.petmemo.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.BudgetDialogs
import com.lornera.petmemo.ui.budget.BudgetInventoryFragment
import com.lornera.petmemo.ui.budget.BudgetOverviewFragment
import com.lornera.petmemo.ui.budget.BudgetShoppingFragment
import com.lornera.petmemo.ui.budget.LedgerSettingFragment
import com.lornera.petmemo.ui.budget.ledger.AnnualSandboxActivity
import com.lornera.petmemo.ui.budget.ledger.PetHealthAssetActivity
import com.lornera.petmemo.ui.budget.ledger.PetInsuranceActivity
import com.lornera.petmemo.ui.budget.ledger.VetQuoteCheckActivity
import com.lornera.petmemo.ui.feedback.FeedbackDialog
import com.lornera.petmemo.ui.knowledge.KnowledgeFragment
import com.lornera.petmemo.ui.privacy.PrivacyGuideDialog
import com.lornera.petmemo.ui.profile.ProfileFragment
import com.lornera.petmemo.ui.webview.WebViewActivity
import com.lornera.petmemo.ui.widget.CaBottomNavItemView
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.LedgerCalculator
import com.lornera.petmemo.util.MMKVStore
import com.lornera.petmemo.util.SystemBars

import java.util.Calendar

/**
 * 备忘账簿（我的账簿）宿主：抽屉 + 底部六 Tab；首次启动先弹隐私指引。
 */
class MainActivity : AppCompatActivity() {

    private var drawerRoot: View? = null

    /** 底部 Tab 声明（图标 / Fragment / Tag 统一管理） */
    private data class Tab(
        val id: Int,
        val tag: String,
        val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment
    )

    /**
     * TABS is the single table that binding, tag lookup, fragment creation and selection
     * highlighting all iterate, so adding a tab here wires it everywhere.
     */
    companion object {
        private const val KEY_TAB_ID = "key_tab_id"

        /** 隐私指引已同意（存于 MMKVStore） */
        const val KEY_PRIVACY_AGREED = "privacy_guide_agreed"

        /** 宠物账簿模块四 Tab + 知识、我的 */
        private val TABS = listOf(
            Tab(R.id.tab_ledger, "tag_ledger", R.drawable.ca_ic_nav_ledger,
                R.string.ca_tab_ledger, factory = { BudgetOverviewFragment() }),
            Tab(R.id.tab_inventory, "tag_inventory", R.drawable.ca_ic_nav_inventory,
                R.string.ca_tab_inventory, factory = { BudgetInventoryFragment() }),
            Tab(R.id.tab_shopping, "tag_shopping", R.drawable.ca_ic_nav_shopping,
                R.string.ca_tab_shopping, factory = { BudgetShoppingFragment() }),
            Tab(R.id.tab_ledger_setting, "tag_ledger_setting", R.drawable.ca_ic_nav_setting,
                R.string.ca_tab_setting, factory = { LedgerSettingFragment() }),
            Tab(R.id.tab_knowledge, "tag_knowledge", R.drawable.ic_tab_knowledge,
                R.string.knowledge_title, factory = { KnowledgeFragment() }),
            Tab(R.id.tab_profile, "tag_profile", R.drawable.ic_tab_mine,
                R.string.tab_mine, factory = { ProfileFragment() })
        )

        /**
         * A getter, so the tag list is rebuilt from TABS on each access.
         */
        private val ALL_TAGS get() = TABS.map { it.tag }
    }

    /**
     * Defaults to the ledger tab and is overwritten on restore or by switchTab.
     */
    private var currentTabId = R.id.tab_ledger

    /**
     * findViewById calls only work after setContentView, so view binding follows it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_main)

        // Fragment 内容区：只处理左右安全区
        SystemBars.applySystemBarInsets(findViewById(R.id.fragment_container), applyHorizontal = true)
        // 底部 Tab：预留导航栏高度 + 左右安全区
        SystemBars.applySystemBarInsets(findViewById(R.id.bottom_nav_bar), applyBottom = true, applyHorizontal = true)

        // 绑定六 Tab（图标 + 标签 + 点击）
        TABS.forEach { tab ->
            findViewById<CaBottomNavItemView>(tab.id).apply {
                bind(tab.iconRes, getString(tab.labelRes))
                setOnClickListener { switchTab(tab.id) }
            }
        }

        bindDrawer()

        // On a fresh start the ledger fragment is added through switchTab. On recreation the
        // fragment manager has already restored the added fragments and their hidden state, so
        // only the id and the highlight are restored, and no duplicate fragment is added.
        if (savedInstanceState == null) {
            switchTab(R.id.tab_ledger)
        } else {
            currentTabId = savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_ledger)
            updateNavSelection(currentTabId)
        }
        refreshNavBadges()
        // Only the presence of the key is checked. Agreeing stores "1", and declining finishes the
        // activity, so the guide reappears on the next launch.
        if (!MMKVStore.contains(KEY_PRIVACY_AGREED)) {
            PrivacyGuideDialog.show(this, { MMKVStore.putString(KEY_PRIVACY_AGREED, "1") }, { finish() })
        }
    }

    /**
     * Badges are recomputed here because budget, inventory or shopping data may change while other
     * screens are in front.
     */
    override fun onResume() {
        super.onResume()
        refreshNavBadges()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    /** 供子 Fragment 跳转 Tab */
    fun selectTab(tabId: Int) = switchTab(tabId)

    /** 打开我的账簿抽屉 */
    fun openLedgerDrawer() {
        // The drawer is a view in this layout that is toggled by visibility, not a separate
        // window.
        val root = findViewById<View>(R.id.drawer_root)
        root.visibility = View.VISIBLE
        // 抽屉卡片：账簿编号 + 本月预算剩余
        val now = Calendar.getInstance()
        // The ledger number is the current year padded to four digits and the month padded to two.
        // Calendar months start at 0, hence the +1, so index 0 prints as 01.
        findViewById<TextView>(R.id.tv_ledger_no).text = getString(
            R.string.ca_drawer_ledger_no,
            String.format(java.util.Locale.CHINA, "L-%04d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1)
        )
        // Remaining budget can be negative when spending exceeds the monthly budget, and it is
        // formatted as is.
        val remain = BudgetStore.getMonthBudget() - BudgetStore.spentInCurrentMonth()
        findViewById<TextView>(R.id.tv_drawer_balance).text =
            getString(R.string.ca_drawer_balance, LedgerCalculator.formatAmount(remain))
    }

    fun closeLedgerDrawer() {
        findViewById<View>(R.id.drawer_root).visibility = View.GONE
    }

    /** 我的账簿抽屉内功能项 */
    private fun bindDrawer() {
        drawerRoot = findViewById(R.id.drawer_root)
        findViewById<View>(R.id.drawer_scrim).setOnClickListener { closeLedgerDrawer() }

        findViewById<TextView>(R.id.btn_drawer_asset).setOnClickListener {
            startActivity(Intent(this, PetHealthAssetActivity::class.java))
            closeLedgerDrawer()
        }
        findViewById<TextView>(R.id.btn_drawer_insurance).setOnClickListener {
            startActivity(Intent(this, PetInsuranceActivity::class.java))
            closeLedgerDrawer()
        }
        findViewById<TextView>(R.id.btn_drawer_vet_quote).setOnClickListener {
            startActivity(Intent(this, VetQuoteCheckActivity::class.java))
            closeLedgerDrawer()
        }
        findViewById<TextView>(R.id.btn_drawer_sandbox).setOnClickListener {
            startActivity(Intent(this, AnnualSandboxActivity::class.java))
            closeLedgerDrawer()
        }
        // The privacy and agreement links open a web page without closing the drawer, unlike the
        // other entries.
        findViewById<TextView>(R.id.btn_drawer_privacy).setOnClickListener {
            WebViewActivity.start(this, "https://api.company.example/agreement/YOUR_APP_ID/privacy",
                getString(R.string.privacy_policy_title))
        }
        findViewById<TextView>(R.id.btn_drawer_agreement).setOnClickListener {
            WebViewActivity.start(this, "https://api.company.example/agreement/YOUR_APP_ID/user",
                getString(R.string.user_agreement_title))
        }
        findViewById<TextView>(R.id.btn_drawer_feedback).setOnClickListener {
            FeedbackDialog.show(supportFragmentManager)
            closeLedgerDrawer()
        }
        findViewById<TextView>(R.id.btn_drawer_clear).setOnClickListener {
            // The first visible fragment is taken as the current tab. If none is visible, the
            // click does nothing.
            val frag = supportFragmentManager.fragments.firstOrNull { it.isVisible } ?: return@setOnClickListener
            BudgetDialogs.confirmClearMonthBills(frag) {
                Toast.makeText(this, R.string.budget_clear_month_done, Toast.LENGTH_SHORT).show()
                closeLedgerDrawer()
                refreshNavBadges()
                // The tab the drawer was opened from redraws as if shown again.
                frag.onHiddenChanged(false)
            }
        }
    }

    /**
     * Unknown ids are ignored because tagFor returns null.
     */
    private fun switchTab(tabId: Int) {
        val targetTag = tagFor(tabId) ?: return
        val target = supportFragmentManager.findFragmentByTag(targetTag)
        // Re-tapping the tab that is already visible is a no-op, which avoids an empty transaction
        // and a badge refresh.
        if (target != null && target.isVisible && currentTabId == tabId) return

        supportFragmentManager.beginTransaction().apply {
            // Every other existing tab fragment is hidden rather than removed, so each tab keeps
            // its fragment and state.
            ALL_TAGS.forEach { tag ->
                supportFragmentManager.findFragmentByTag(tag)?.takeIf { it != target }?.let { hide(it) }
            }
            // A tab's fragment is created on its first visit. For example, the first tap on
            // inventory hides the ledger fragment and adds a new inventory fragment under its tag.
            if (target == null) {
                add(R.id.fragment_container, createFragment(tabId), targetTag)
            } else {
                show(target)
            }
        }.commit()

        // commit() is asynchronous, so these updates run before the transaction is applied.
        currentTabId = tabId
        updateNavSelection(tabId)
        refreshNavBadges()
    }

    /** Tab 红点：本月超支 / 库存剩余不足 5 天 / 待购数量 > 0 */
    internal fun refreshNavBadges() {
        val now = Calendar.getInstance()
        val y = now.get(Calendar.YEAR)
        val m = now.get(Calendar.MONTH)
        // The ledger dot shows only when spending is strictly greater than the budget. Spending
        // equal to the budget shows no dot.
        val ledgerAlert = BudgetStore.spentInMonth(y, m) > BudgetStore.getMonthBudget()
        findViewById<CaBottomNavItemView>(R.id.tab_ledger).setShowBadge(ledgerAlert)
        // The inventory dot shows if at least one item has fewer than 5 remaining days.
        val invAlert = BudgetStore.getInventory().count { BudgetStore.remainDays(it) < 5 } > 0
        findViewById<CaBottomNavItemView>(R.id.tab_inventory).setShowBadge(invAlert)
        val shopAlert = BudgetStore.getShoppingPending().isNotEmpty()
        findViewById<CaBottomNavItemView>(R.id.tab_shopping).setShowBadge(shopAlert)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        // Highlights the tab matching selectedTabId and clears all others.
        TABS.forEach { findViewById<CaBottomNavItemView>(it.id).isSelected = (it.id == selectedTabId) }
    }

    /**
     * Throws IllegalStateException for an id not in TABS. switchTab calls it only after tagFor has
     * found the id.
     */
    private fun createFragment(tabId: Int): Fragment =
        TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")

    private fun tagFor(tabId: Int): String? = TABS.firstOrNull { it.id == tabId }?.tag
}
