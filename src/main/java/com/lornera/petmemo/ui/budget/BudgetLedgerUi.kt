/*
 * Makes a row of TextViews single-select: only the chosen chip has isSelected set, and onSelected
 * fires once while wiring and again on each click.
 */
package com.lornera.petmemo.ui.budget

import android.widget.TextView

/** 同一行互斥高亮芯片与首次选筛回调 */
object BudgetLedgerUi {

    fun wireExclusiveChips(
        chips: List<TextView>,
        initialIndex: Int,
        onSelected: (Int) -> Unit
    ) {
        // Clamping keeps the start in range; an empty list gives 0.
        var selected = initialIndex.coerceIn(0, (chips.size - 1).coerceAtLeast(0))
        fun render() {
            for ((i, c) in chips.withIndex()) {
                c.isSelected = (i == selected)
            }
        }
        for ((i, c) in chips.withIndex()) {
            c.setOnClickListener {
                selected = i
                render()
                onSelected(selected)
            }
        }
        render()
        onSelected(selected)
    }
}
