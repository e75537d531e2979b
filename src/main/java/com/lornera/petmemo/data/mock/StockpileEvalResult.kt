/*
 * Holds the outcome of a purchase check: grams added and in stock, paid and list per-gram prices,
 * discount percent, a comparison note, expiry risk with wasted grams and cost, the largest safe
 * quantity, and a receipt.
 */
package com.lornera.petmemo.data.mock

data class StockpileEvalResult(
    val totalAddedGrams: Double,
    val totalStockGrams: Double,
    val realPricePerGram: Double,
    val listPricePerGram: Double,
    val discountRatePercent: Int,
    val compareConclusion: String,
    val maxConsumableGrams: Double,
    val isOverExpiryRisk: Boolean,
    val wastedGrams: Double,
    val wastedAmount: Double,
    val maxSafeQty: Int,
    val receipt: CaLedgerReceipt
)
