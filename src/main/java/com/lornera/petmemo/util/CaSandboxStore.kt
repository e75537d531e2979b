/*
 * Keeps two kinds of annual-sandbox state: an editable draft of monthly inputs, stored through
 * CaMockLedgerApi under one fixed draft key, and a locked plan of caps and totals, stored as Gson
 * JSON in MMKVStore. The draft methods only pass that key along, while the locked-plan pair reads
 * and writes a single slot.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.mock.CaMockLedgerApi

object CaSandboxStore {

    /**
     * Every draft call passes this same key, so only one sandbox draft exists at a time.
     */
    private const val DRAFT_KEY_SANDBOX = "annual_sandbox"
    private const val KEY_LOCKED_PLAN = "ca_annual_sandbox_plan"

    private val gson = Gson()

    data class SandboxDraft(
        val scenarioIndex: Int = 0,
        val petCount: Int = 1,
        val foodMonthly: Double = 600.0,
        val medMonthly: Double = 400.0,
        val supplyMonthly: Double = 300.0,
        val otherMonthly: Double = 200.0,
        val fundMonthly: Double = 200.0,
    )

    data class LockedAnnualPlan(
        val scenarioName: String,
        val petCount: Int,
        val monthlyBudget: Double,
        val foodCap: Double,
        val medCap: Double,
        val supplyCap: Double,
        val otherCap: Double,
        val fundDepositMonthly: Double,
        val annualProjectedTotal: Double,
        val perPetDailyCost: Double,
        val peakMonthLabel: String,
        val peakMonthAmount: Double,
        val txRef: String,
        val lockedAt: Long,
    ) {
        // Yearly budget for a category: its monthly cap times twelve.
        fun annualCategoryBudget(category: BudgetCategory): Double {
            val monthly = when (category) {
                BudgetCategory.FOOD -> foodCap
                BudgetCategory.MED -> medCap
                BudgetCategory.SUPPLY -> supplyCap
                BudgetCategory.OTHER -> otherCap
            }
            // For example, a foodCap of 600.0 gives 7200.0.
            return monthly * 12.0
        }
    }

    fun saveLockedPlan(plan: LockedAnnualPlan) {
        // Writing to the same key replaces any previously locked plan.
        MMKVStore.putString(KEY_LOCKED_PLAN, gson.toJson(plan))
    }

    fun getLockedPlan(): LockedAnnualPlan? {
        val json = MMKVStore.getString(KEY_LOCKED_PLAN)
        // A blank stored string means no plan has been locked, so this returns null.
        if (json.isBlank()) return null
        // Malformed JSON gives null instead of throwing, so callers treat it like no plan.
        return runCatching { gson.fromJson(json, LockedAnnualPlan::class.java) }.getOrNull()
    }

    fun saveDraft(draft: SandboxDraft) {
        CaMockLedgerApi.saveDraft(DRAFT_KEY_SANDBOX, draft)
    }

    fun loadDraft(): SandboxDraft? = CaMockLedgerApi.loadDraft(DRAFT_KEY_SANDBOX, SandboxDraft::class.java)

    fun hasDraft(): Boolean = CaMockLedgerApi.hasDraft(DRAFT_KEY_SANDBOX)

    fun clearDraft() {
        CaMockLedgerApi.clearDraft(DRAFT_KEY_SANDBOX)
    }
}
