/*
 * Immutable record of one expense: amount, category, epoch-millisecond date and note.
 */
package com.lornera.petmemo.data

data class BudgetBill(
    val id: String,
    val amount: Double,
    val category: BudgetCategory,
    val dateMillis: Long,
    val note: String,
)
