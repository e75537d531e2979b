/*
 * Runs offline calculations for a food stockpile evaluation and an annual pet budget, and keeps
 * user drafts in MMKV. Every suspend call first waits a random delay, then computes its answer
 * from the request alone. The stockpile and budget calls return result objects, and the other
 * calls return only a receipt. Each receipt holds a prefixed short reference, the current time and
 * verified set to true. Drafts are stored as Gson JSON under DRAFT_PREFIX plus the caller's key,
 * and the four draft methods share that key scheme.
 */
package com.lornera.petmemo.data.mock

import com.google.gson.Gson
import com.lornera.petmemo.util.MMKVStore
import java.util.Locale
import java.util.UUID
import kotlin.math.floor
import kotlin.math.max
import kotlin.random.Random
import kotlinx.coroutines.delay

/**
 * 离线 Mock 数据层。
 *
 * 所有方法均为 suspend，内置 delay(250-400ms) 模拟接口延迟；
 * 数据本地生成；用户草稿通过 MMKV 持久化。
 */
object CaMockLedgerApi {

    private const val DRAFT_PREFIX = "ca_mock_draft_"
    private val gson = Gson()

    private suspend fun simulateLatency() {
        // The upper bound of nextLong is exclusive, so the wait is 250 to 400 ms inclusive.
        delay(Random.nextLong(250, 401))
    }

    /**
     * The reference is the prefix, a dash and the first 8 characters of a random UUID in upper
     * case, for example "STK-" followed by 8 characters.
     */
    private fun nextReceipt(prefix: String): CaLedgerReceipt = CaLedgerReceipt(
        txRef = "$prefix-${UUID.randomUUID().toString().substring(0, 8).uppercase(Locale.ROOT)}",
        serverTime = System.currentTimeMillis(),
        verified = true,
    )

    // ---------- 囤货健康度评估 ----------

    suspend fun evaluateStockpile(req: StockpileEvalRequest): StockpileEvalResult {
        simulateLatency()
        // 1) 可食用总量（g）= 规格 × 数量 + 赠品
        val edibleTotalGrams = (req.specGrams * req.buyQty + req.giftGrams).coerceAtLeast(1.0)
        // 2) 当前每克实付
        val pricePerGram = req.actualPayTotal / edibleTotalGrams
        // 3) 折合每千克（用于展示）
        val pricePerKgNow = pricePerGram * 1000
        // 4) 折扣率基准：官方标价
        val listPricePerGram =
            if (req.specGrams * req.buyQty > 0) (req.listPrice * req.buyQty) / (req.specGrams * req.buyQty) else pricePerGram
        // Example: list price 100 for a 1000 g bag gives 0.1/g. Paying 150 for 2 bags plus a 200 g
        // gift gives 2200 g at about 0.0682/g, so the discount is 31%. Paying more than list
        // clamps the discount to 0.
        val discountRatePct = if (listPricePerGram > 0)
            ((1 - pricePerGram / listPricePerGram) * 100.0).toInt().coerceIn(0, 99)
        else 0
        // 5) 历史低价比对
        val histMin = req.historyMinPerGram
        val histAvg = req.historyAvgPerGram
        // Order matters. A price within 2% above the historical minimum wins before the average is
        // checked, even when that price is above the average.
        val historyCompare = when {
            histMin != null && pricePerGram <= histMin * 1.02 ->
                "击穿历史低价（历史最低 ¥${"%.3f".format(histMin)}/g），建议入手"
            histAvg != null && pricePerGram < histAvg ->
                "低于历史均价 ${(((histAvg - pricePerGram) / histAvg) * 100).toInt()}%，性价比优秀"
            histAvg != null ->
                "略高于历史均价（¥${"%.3f".format(histAvg)}/g），建议按需少囤"
            else ->
                "首次录入该品比价基准（折合 ¥${"%.2f".format(pricePerKgNow)}/kg）"
        }
        // 6) 囤货期总需求（现有 + 新增）
        val projectedFeedNeededGrams = req.currentRemainGrams + edibleTotalGrams
        // 7) 保质期内可用量 = 日均 × 保质期（不小于 0）
        val safeUseWindowGrams = max(0.0, req.dailyUseGrams * req.daysUntilExpiry)
        // Requiring dailyUseGrams > 0 means zero consumption never flags a risk, even though the
        // window is then 0.
        val expireWasteRisk = projectedFeedNeededGrams > safeUseWindowGrams && req.dailyUseGrams > 0
        val overLimitGrams = if (expireWasteRisk) (projectedFeedNeededGrams - safeUseWindowGrams) else 0.0
        val overLimitCost = overLimitGrams * pricePerGram
        // 8) 建议基数（保质期内最大可囤克数 - 现有 - 赠品） → 整包数
        val maxSafeGrams = (safeUseWindowGrams - req.currentRemainGrams - req.giftGrams).coerceAtLeast(0.0)
        val suggestedBuyQty = if (req.specGrams > 0)
            floor(maxSafeGrams / req.specGrams).toInt().coerceAtLeast(0)
        else 0
        return StockpileEvalResult(
            totalAddedGrams = edibleTotalGrams,
            totalStockGrams = projectedFeedNeededGrams,
            realPricePerGram = pricePerGram,
            listPricePerGram = listPricePerGram,
            discountRatePercent = discountRatePct,
            compareConclusion = historyCompare,
            maxConsumableGrams = safeUseWindowGrams,
            isOverExpiryRisk = expireWasteRisk,
            wastedGrams = overLimitGrams,
            wastedAmount = overLimitCost,
            maxSafeQty = suggestedBuyQty,
            receipt = nextReceipt("STK"),
        )
    }

    // ---------- 年度养宠资产测算 ----------

    suspend fun commitAnnualPlan(req: AnnualPlanCommitRequest): AnnualPlanCommitResult {
        simulateLatency()
        val monthlyBudgetTotal = req.categoryMonthlyCaps.values.sum()
        val baseAnnual = monthlyBudgetTotal * 12 + req.annualOneOffSpike + req.fundDepositMonthly * 12
        // petCount is coerced to at least 1, so zero or negative counts divide by one pet.
        val perPetAnnual = baseAnnual / req.petCount.coerceAtLeast(1)
        val dailyCost = perPetAnnual / 365.0
        val peakMonthAmount = req.annualOneOffSpike + monthlyBudgetTotal + req.fundDepositMonthly
        // peakMonthIndex is zero-based and clamped, so 0 gives "1月" and 15 gives "12月".
        val peakMonthLabel = "${req.peakMonthIndex.coerceIn(0, 11) + 1}月"
        // Reserve the larger of 1.5 months of budget or 6 months of deposits.
        val recommendedFundGoal = max(monthlyBudgetTotal * 1.5, req.fundDepositMonthly * 6.0)
        return AnnualPlanCommitResult(
            monthlyBudgetTotal = monthlyBudgetTotal,
            annualProjectedTotal = baseAnnual,
            perPetDailyCost = dailyCost,
            peakMonthLabel = peakMonthLabel,
            peakMonthAmount = peakMonthAmount,
            recommendedFundGoal = recommendedFundGoal,
            receipt = nextReceipt("ANN"),
        )
    }

    // ---------- 多 SKU 批量结算 ----------

    suspend fun settleShoppingBatch(itemsCount: Int, totalPaid: Double): CaLedgerReceipt {
        simulateLatency()
        // A count of zero or less still produces the prefix "SHP1".
        return nextReceipt("SHP${itemsCount.coerceAtLeast(1)}")
    }

    // ---------- 健康资产同步 ----------

    suspend fun syncHealthAssetPlan(petName: String, annualBudget: Double): CaLedgerReceipt {
        simulateLatency()
        // Only the first two characters of the name are kept, and an empty name gives the prefix
        // "AST-".
        return nextReceipt("AST-${petName.take(2)}")
    }

    // ---------- 保险理赔评估 ----------

    suspend fun evaluateInsuranceClaim(policyName: String, reimburseAmount: Double): CaLedgerReceipt {
        simulateLatency()
        return nextReceipt("INS")
    }

    // ---------- 就诊报价审核 ----------

    suspend fun submitVetQuoteAudit(hospitalName: String, actualTotal: Double): CaLedgerReceipt {
        simulateLatency()
        return nextReceipt("VET")
    }

    // ---------- 用户草稿（输入中间状态）持久化 ----------

    fun <T> saveDraft(key: String, data: T) {
        MMKVStore.putString(DRAFT_PREFIX + key, gson.toJson(data))
    }

    /**
     * Returns null for a blank stored value or for any error thrown while parsing the JSON into
     * clazz.
     */
    fun <T> loadDraft(key: String, clazz: Class<T>): T? {
        val raw = MMKVStore.getString(DRAFT_PREFIX + key)
        if (raw.isBlank()) return null
        return try {
            gson.fromJson(raw, clazz)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * This only checks that the stored value is non-blank, so it can be true while loadDraft still
     * returns null.
     */
    fun hasDraft(key: String): Boolean = MMKVStore.getString(DRAFT_PREFIX + key).isNotBlank()

    fun clearDraft(key: String) {
        MMKVStore.remove(DRAFT_PREFIX + key)
    }
}
