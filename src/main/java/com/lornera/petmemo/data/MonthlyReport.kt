package com.lornera.petmemo.data

/** 月度报告。 */
data class MonthlyReport(
    val id: String,
    val month: String,
    val total: Double,
    val budget: Double,
    val categoryBreakdown: Map<String, Double>,
    val momDelta: Double,
    val topItems: List<LedgerBill>,
    val summary: String,
    val generatedAt: Long
)
