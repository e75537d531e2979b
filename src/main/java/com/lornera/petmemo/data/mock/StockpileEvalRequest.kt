/*
 * Holds the inputs for judging a bulk purchase: pack size, quantity, list and paid prices, bonus
 * grams, current stock, daily use, expiry days, and optional historical per-gram prices.
 */
package com.lornera.petmemo.data.mock

data class StockpileEvalRequest(
    val itemName: String,
    val specGrams: Double,
    val buyQty: Int,
    val listPrice: Double,
    val actualPayTotal: Double,
    val giftGrams: Double,
    val currentRemainGrams: Double,
    val dailyUseGrams: Double,
    val daysUntilExpiry: Int,
    val historyAvgPerGram: Double?,
    val historyMinPerGram: Double?
)
