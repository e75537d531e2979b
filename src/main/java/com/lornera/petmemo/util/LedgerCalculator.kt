/*
 * Stateless helpers that format money in the China locale and derive per-kilogram, per-pet and
 * coverage figures; each division first checks its divisor and returns an empty map, 0.0 or 999
 * instead.
 */
package com.lornera.petmemo.util

object LedgerCalculator {
    // 金额格式化：¥1,234.50
    fun formatAmount(v: Double, withSymbol: Boolean = true): String {
        val formatted = String.format(java.util.Locale.CHINA, "%,.2f", v)
        // The symbol is simply prefixed, so -5.0 becomes "¥-5.00".
        return if (withSymbol) "¥$formatted" else formatted
    }
    // 千克单价与月度花费
    fun unitCostByWeight(pricePerKg: Double, monthlyKg: Double): Map<String, Double> {
        return mapOf("perKg" to pricePerKg, "monthly" to pricePerKg * monthlyKg)
    }
    // 每只宠物月均成本
    fun unitCostByPetCount(total: Double, petCount: Int): Map<String, Double> {
        if (petCount <= 0) return emptyMap()
        // total is spread over 12 months: 1200 for 2 pets gives 50.
        return mapOf("perPetMonth" to total / petCount / 12)
    }
    // 每只宠物日均成本
    fun unitCostByDay(total: Double, petCount: Int): Map<String, Double> {
        if (petCount <= 0) return emptyMap()
        // total is spread over 365 days: 730 for 2 pets gives 1.0.
        return mapOf("perPetDay" to total / petCount / 365)
    }
    // 余额覆盖月数
    fun coverMonths(balance: Double, monthlyMedicalCost: Double): Double {
        if (monthlyMedicalCost <= 0) return 0.0
        return balance / monthlyMedicalCost
    }
    // 环比：返回 -0.08 表示下降 8.0%
    fun momDelta(current: Double, prev: Double): Double {
        if (prev <= 0) return 0.0
        // 110 against 100 gives 0.1.
        return (current - prev) / prev
    }
    // 库存可食用天数
    fun stockDays(amount: Float, dailyUse: Float): Int {
        if (dailyUse <= 0f) return 999
        // Truncates toward zero: 10 at 3 per day gives 3 days.
        return (amount / dailyUse).toInt()
    }
}
