/*
 * Drives the ledger settings tab: a decorated header, entry buttons that open the ledger tool
 * screens, and summary cards for the monthly budget, the pet health asset, the insurance policy
 * and the vet quote audits. All summaries are rebuilt by refresh, which reads each store afresh.
 * It runs at view creation, on resume, when the tab is shown again, after the budget dialog and
 * after sample data is seeded.
 */
package com.lornera.petmemo.ui.budget

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.ledger.AnnualCostActivity
import com.lornera.petmemo.ui.budget.ledger.AnnualSandboxActivity
import com.lornera.petmemo.ui.budget.ledger.CostAttributionActivity
import com.lornera.petmemo.ui.budget.ledger.FundTargetActivity
import com.lornera.petmemo.ui.budget.ledger.MonthlyReportActivity
import com.lornera.petmemo.ui.budget.ledger.PetHealthAssetActivity
import com.lornera.petmemo.ui.budget.ledger.PetInsuranceActivity
import com.lornera.petmemo.ui.budget.ledger.TierCompareActivity
import com.lornera.petmemo.ui.budget.ledger.VetQuoteCheckActivity
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.ui.widget.TabDecor
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaInsuranceStore
import com.lornera.petmemo.util.CaPetAssetStore
import com.lornera.petmemo.util.CaVetQuoteStore
import com.lornera.petmemo.util.LedgerCalculator
import com.lornera.petmemo.util.LedgerStore

/** 记账页 */
class LedgerSettingFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_ledger_setting, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabDecor.bind(
            view,
            R.drawable.ca_img_bg_profile,
            R.drawable.img_tab_promo_mine,
            R.string.tab_promo_setting_title,
            R.string.tab_promo_setting_subtitle
        )
        // The summary card and its button both open the pet health asset screen through this one
        // lambda.
        val openPetAsset = { startActivity(Intent(requireContext(), PetHealthAssetActivity::class.java)) }
        view.findViewById<View>(R.id.card_pet_health_asset).setOnClickListener { openPetAsset() }
        view.findViewById<View>(R.id.btn_pet_health_asset).setOnClickListener { openPetAsset() }
        view.findViewById<View>(R.id.btn_pet_insurance).setOnClickListener {
            startActivity(Intent(requireContext(), PetInsuranceActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_vet_quote_check).setOnClickListener {
            startActivity(Intent(requireContext(), VetQuoteCheckActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_edit_budget).setOnClickListener {
            // The callback redraws the summaries on the view passed to onViewCreated once the
            // dialog invokes it.
            BudgetDialogs.showEditMonthBudget(this) { refresh(view) }
        }
        view.findViewById<View>(R.id.btn_tier_compare).setOnClickListener {
            startActivity(Intent(requireContext(), TierCompareActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_annual_cost).setOnClickListener {
            startActivity(Intent(requireContext(), AnnualCostActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_annual_sandbox).setOnClickListener {
            startActivity(Intent(requireContext(), AnnualSandboxActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_cost_attribution).setOnClickListener {
            startActivity(Intent(requireContext(), CostAttributionActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_monthly_report).setOnClickListener {
            startActivity(Intent(requireContext(), MonthlyReportActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_fund_target).setOnClickListener {
            startActivity(Intent(requireContext(), FundTargetActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_seed_sample).setOnClickListener {
            // seedSample returns the number of records it added; that count fills the toast text,
            // and refresh then shows any changed totals.
            val added = LedgerStore.seedSample()
            Toast.makeText(requireContext(), getString(R.string.ca_seed_done, added), Toast.LENGTH_SHORT).show()
            refresh(view)
        }
        view.findViewById<View>(R.id.btn_ledger_menu).setOnClickListener {
            (activity as? MainActivity)?.openLedgerDrawer()
        }
        refresh(view)
    }

    override fun onResume() {
        super.onResume()
        // The view is null before onCreateView and after onDestroyView; the let skips refresh in
        // those cases.
        view?.let { refresh(it) }
    }

    /** 切回本 Tab 时重绘，账本 Tab 可能改过预算。 */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing or hiding a fragment does not call onResume, so this is the refresh path when
        // the tab is switched back in that way.
        if (!hidden) view?.let { refresh(it) }
    }

    /**
     * Reads every store on each call and writes text straight into the given root, so root must be
     * this fragment's own layout.
     */
    fun refresh(root: View) {
        root.findViewById<TextView>(R.id.tv_budget_value).text =
            LedgerCalculator.formatAmount(BudgetStore.getMonthBudget())

        // The pet summary describes only the asset returned by ensureDefaultAsset, while the badge
        // counts every asset in the store.
        val pet = CaPetAssetStore.ensureDefaultAsset()
        val petCount = CaPetAssetStore.getAssets().size
        // The annual health budget is the sum of midCost over checklist items marked selected;
        // unselected items add nothing, and an empty list gives 0.
        val annual = CaPetAssetStore.recommendAnnualChecklist(pet).filter { it.selected }.sumOf { it.midCost }
        root.findViewById<TextView>(R.id.tv_asset_pet_badge).text = "$petCount 只在管"
        // The life-stage label is cut at the first full-width parenthesis, so a label of the form
        // stage（detail） shows only stage, and a label without one is kept whole.
        root.findViewById<TextView>(R.id.tv_asset_summary).text =
            "${pet.name}（${pet.species}）· " +
                CaPetAssetStore.lifeStageLabel(pet.ageMonths).substringBefore("（") +
                " · 建议年健康预算 " + LedgerCalculator.formatAmount(annual)

        // Shows the policy's remaining cap next to the total number of claims in the store.
        val policy = CaInsuranceStore.ensureDefaultPolicy()
        val claims = CaInsuranceStore.getClaims().size
        root.findViewById<TextView>(R.id.tv_insurance_summary).text =
            "剩余保额 " + LedgerCalculator.formatAmount(policy.remainCap) + " · 理赔 " + claims + " 单"

        val quotes = CaVetQuoteStore.getAudits().size
        // With no audits yet, the card shows an introductory prompt instead of a count.
        root.findViewById<TextView>(R.id.tv_vet_quote_summary).text = if (quotes > 0) {
            "已核验 $quotes 份收费单"
        } else {
            "看病前估价 · 收费核验"
        }
    }
}
