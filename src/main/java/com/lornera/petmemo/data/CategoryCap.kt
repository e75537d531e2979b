/*
 * Spending limit for one category, keyed by a string, not BudgetCategory.
 */
package com.lornera.petmemo.data

data class CategoryCap(
    val category: String,
    val limit: Double,
)
