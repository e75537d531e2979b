/*
 * Stores pet insurance policies and claims as Gson JSON lists under fixed keys in MMKVStore, and
 * works out reimbursement previews. Each save loads the whole list, replaces the entry with the
 * same id or puts a new one at the front, and writes the whole list back. A claim moves from
 * PREPARING to REVIEWING to PAID through advanceClaimStatus. The PAID step adds the claim's
 * reimbursable amount to the owning policy's usedAmount, which lowers remainCap for later
 * previews. ensureDefaultPolicy creates a policy and marks it active when none are stored.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlin.math.max

object CaInsuranceStore {

    private const val KEY_POLICIES = "ca_ins_policies_json"
    private const val KEY_CLAIMS = "ca_ins_claims_json"
    private const val KEY_ACTIVE_POLICY = "ca_ins_active_policy_id"
    private val gson = Gson()

    enum class ClaimStatus(val label: String) {
        PREPARING("材料准备中"),
        REVIEWING("保司审核中"),
        PAID("已赔付到账")
    }

    data class CaInsurancePolicy(
        val id: String,
        val policyName: String,
        val petName: String,
        val annualPremium: Double,
        val deductible: Double,
        val reimburseRate: Double,
        val annualCap: Double,
        val usedAmount: Double = 0.0,
        val waitingPeriodNote: String = "疾病等待期30天 · 意外无等待期",
    ) {
        /**
         * Never negative: a cap of 8000 with 8500 used gives 0, not -500.
         */
        val remainCap: Double get() = max(0.0, annualCap - usedAmount)
    }

    data class CaInsuranceClaim(
        val id: String,
        val policyId: String,
        val policyName: String,
        val hospital: String,
        val totalCost: Double,
        val nonCoveredCost: Double,
        val deductibleApplied: Double,
        val reimbursableAmount: Double,
        val selfPayAmount: Double,
        val status: ClaimStatus,
        val docsChecked: List<String>,
        val traceNo: String,
        val syncedToFund: Boolean = false,
        val createdAt: Long = System.currentTimeMillis(),
    )

    data class ReimbursePreview(
        val eligibleBase: Double,
        val deductibleUsed: Double,
        val reimbursable: Double,
        val selfPay: Double,
        val effectiveRatePercent: Int,
        val cappedByAnnualLimit: Boolean,
    )

    val REQUIRED_DOCS = listOf("医疗发票/电子票据", "医生诊断病历", "化验检查报告", "收费项目明细单")

    /**
     * Builds new template objects on every call and stores none of them. Only savePolicy persists
     * a policy.
     */
    fun presetTemplates(): List<CaInsurancePolicy> = listOf(
        CaInsurancePolicy("tpl_basic", "普惠基础款（门急诊+手术）", "通用", 399.0, 300.0, 0.65, 8000.0, waitingPeriodNote = "单次免赔300 · 报销65% · 年保额8000"),
        CaInsurancePolicy("tpl_plus", "无忧进阶款（0免赔高赔付）", "通用", 799.0, 0.0, 0.80, 15000.0, waitingPeriodNote = "0免赔 · 定点医院80% · 非定点60%"),
        CaInsurancePolicy("tpl_senior", "大病住院专项保障", "通用", 560.0, 500.0, 0.75, 20000.0, waitingPeriodNote = "年免赔500 · 住院/手术最高报75%"),
    )

    fun getPolicies(): List<CaInsurancePolicy> {
        val json = MMKVStore.getString(KEY_POLICIES)
        if (json.isBlank()) return emptyList()
        /**
         * The anonymous TypeToken subclass keeps the List element type, so Gson builds
         * CaInsurancePolicy objects rather than generic maps.
         */
        val type = object : TypeToken<List<CaInsurancePolicy>>() {}.type
        /**
         * Malformed JSON gives an empty list instead of an exception, and a null result from Gson
         * also becomes empty.
         */
        return runCatching { gson.fromJson<List<CaInsurancePolicy>>(json, type) }.getOrNull().orEmpty()
    }

    fun ensureDefaultPolicy(): CaInsurancePolicy {
        val list = getPolicies()
        if (list.isNotEmpty()) {
            val activeId = MMKVStore.getString(KEY_ACTIVE_POLICY)
            // If the stored active id matches no policy, the first in the list is returned, which
            // is the most recently added because savePolicy puts new entries at the front.
            return list.firstOrNull { it.id == activeId } ?: list.first()
        }
        // Reached only when no policy is stored. The pet name comes from the default pet asset,
        // which is created first if needed.
        val pet = CaPetAssetStore.ensureDefaultAsset()
        val policy = CaInsurancePolicy(
            id = "pol_default",
            policyName = "爱宠医疗优选保障",
            petName = pet.name,
            annualPremium = 499.0,
            deductible = 200.0,
            reimburseRate = 0.70,
            annualCap = 10000.0,
        )
        // Saving before setting the active id means the next call finds a non-empty list and
        // returns this policy by its id.
        savePolicy(policy)
        setActivePolicyId(policy.id)
        return policy
    }

    fun setActivePolicyId(id: String) {
        MMKVStore.putString(KEY_ACTIVE_POLICY, id)
    }

    fun savePolicy(policy: CaInsurancePolicy) {
        val list = getPolicies().toMutableList()
        val idx = list.indexOfFirst { it.id == policy.id }
        // An existing id keeps its position in the list, and a new id goes to the front.
        if (idx >= 0) list[idx] = policy else list.add(0, policy)
        MMKVStore.putString(KEY_POLICIES, gson.toJson(list))
    }

    fun getClaims(): List<CaInsuranceClaim> {
        val json = MMKVStore.getString(KEY_CLAIMS)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<CaInsuranceClaim>>() {}.type
        // Sorted by createdAt, newest first. saveClaim writes the list back in this order.
        return runCatching { gson.fromJson<List<CaInsuranceClaim>>(json, type) }.getOrNull().orEmpty().sortedByDescending { it.createdAt }
    }

    fun saveClaim(claim: CaInsuranceClaim) {
        val list = getClaims().toMutableList()
        val idx = list.indexOfFirst { it.id == claim.id }
        if (idx >= 0) list[idx] = claim else list.add(0, claim)
        MMKVStore.putString(KEY_CLAIMS, gson.toJson(list))
    }

    fun advanceClaimStatus(claimId: String): CaInsuranceClaim? {
        val claim = getClaims().find { it.id == claimId } ?: return null
        // Each call moves the claim one step. PAID is the last step, and a PAID claim is saved
        // again unchanged.
        val next = when (claim.status) {
            ClaimStatus.PREPARING -> claim.copy(status = ClaimStatus.REVIEWING)
            ClaimStatus.REVIEWING -> {
                val policy = getPolicies().find { it.id == claim.policyId }
                if (policy != null) {
                    // usedAmount is held at annualCap: with 9500 used, an 800 claim and a 10000
                    // cap, the result is 10000. If no stored policy matches, the claim is still
                    // marked paid and no usage is recorded.
                    savePolicy(policy.copy(usedAmount = (policy.usedAmount + claim.reimbursableAmount).coerceAtMost(policy.annualCap)))
                }
                claim.copy(status = ClaimStatus.PAID)
            }
            ClaimStatus.PAID -> claim
        }
        saveClaim(next)
        return next
    }

    fun markClaimSyncedToFund(claimId: String) {
        // An unknown id is ignored.
        val claim = getClaims().find { it.id == claimId } ?: return
        saveClaim(claim.copy(syncedToFund = true))
    }

    fun previewReimburse(policy: CaInsurancePolicy, totalCost: Double, nonCoveredCost: Double): ReimbursePreview {
        val total = totalCost.coerceAtLeast(0.0)
        // The non-covered cost is clamped to the range 0 to total, so the eligible base cannot go
        // negative.
        val nonCov = nonCoveredCost.coerceIn(0.0, total)
        val eligibleBase = (total - nonCov).coerceAtLeast(0.0)
        val deductibleUsed = policy.deductible.coerceAtMost(eligibleBase)
        // Worked case with a deductible of 200, a 0.70 rate and enough cap: total 1500 with 300
        // non-covered gives an eligible base of 1200, 1000 after the deductible, 700 reimbursable,
        // 800 self-pay and a 46 percent rate.
        val afterDeductible = (eligibleBase - policy.deductible).coerceAtLeast(0.0)
        // Rounded to cents, so 700 × 0.70 is 490 and not 489.999…, which would show a 48 percent rate.
        val rawReimb = Math.round(afterDeductible * policy.reimburseRate * 100) / 100.0
        // For example, 700 computed against a remainCap of 500 pays 500 and sets this flag.
        val cappedByAnnualLimit = rawReimb > policy.remainCap
        val reimbursable = rawReimb.coerceAtMost(policy.remainCap)
        val selfPay = (total - reimbursable).coerceAtLeast(0.0)
        // The percentage is truncated, not rounded. A zero total gives 0 instead of dividing by
        // zero.
        val rate = if (total > 0) (reimbursable / total * 100).toInt() else 0
        return ReimbursePreview(
            eligibleBase = eligibleBase,
            deductibleUsed = deductibleUsed,
            reimbursable = reimbursable,
            selfPay = selfPay,
            effectiveRatePercent = rate,
            cappedByAnnualLimit = cappedByAnnualLimit,
        )
    }

    fun newId(): String = UUID.randomUUID().toString()
}
