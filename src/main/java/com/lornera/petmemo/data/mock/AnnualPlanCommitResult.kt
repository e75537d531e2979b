package com.lornera.petmemo.data.mock

/** 年度计划提交结果 — 汇总指标 */
data class AnnualPlanCommitResult(
    val monthlyBudgetTotal: Double,
    val annualProjectedTotal: Double,
    val perPetDailyCost: Double,
    val peakMonthLabel: String,
    val peakMonthAmount: Double,
    val recommendedFundGoal: Double,
    val receipt: CaLedgerReceipt,
)
