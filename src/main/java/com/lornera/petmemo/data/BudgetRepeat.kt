/*
 * A recurring expense described by title, amount, category and day of month.
 */
package com.lornera.petmemo.data

data class BudgetRepeat(
    val id: String,
    val title: String,
    val dayOfMonth: Int,
    val amount: Double,
    val category: BudgetCategory,
)
