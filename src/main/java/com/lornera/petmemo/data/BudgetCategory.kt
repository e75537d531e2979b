/*
 * Four expense categories; ALL lists them in their declaration order.
 */
package com.lornera.petmemo.data

enum class BudgetCategory {
    FOOD, MED, SUPPLY, OTHER;

    companion object {
        /** 全部分类，按固定顺序排列。*/
        val ALL: List<BudgetCategory> = listOf(FOOD, MED, SUPPLY, OTHER)
    }
}
