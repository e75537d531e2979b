package com.lornera.petmemo.data.mock

import com.lornera.petmemo.data.BudgetCategory

/** 保存年度计划配置 */
data class AnnualPlanCommitRequest(
    val scenarioName: String,
    val petCount: Int,
    val categoryMonthlyCaps: Map<BudgetCategory, Double>,
    val monthlyFixedRepeats: Double,
    val fundDepositMonthly: Double,
    val annualOneOffSpike: Double,
    val peakMonthIndex: Int,
)
