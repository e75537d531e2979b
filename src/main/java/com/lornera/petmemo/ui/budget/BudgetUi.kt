/*
 * Turns budget amounts, dates and categories into display text, and shows spending against a cap
 * on progress bars and amount labels. Money always goes through LedgerCalculator.formatAmount.
 * Both bind methods use isOverCap, so a bar and its amount line agree on when to switch to the
 * error colour.
 */
package com.lornera.petmemo.ui.budget

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.util.LedgerCalculator
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 记账页面共用格式化 */
object BudgetUi {

    private val moneyFormat = DecimalFormat("#0.##")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)

    /**
     * Delegates to LedgerCalculator, so amounts here match the ones the fund and settings screens
     * format directly.
     */
    fun formatMoney(amount: Double): String = LedgerCalculator.formatAmount(amount)

    fun formatDate(millis: Long): String = dateFormat.format(Date(millis))

    /**
     * The when has no else branch, so every BudgetCategory value needs its own string here.
     */
    fun categoryLabel(context: Context, category: BudgetCategory): String = when (category) {
        BudgetCategory.FOOD -> context.getString(R.string.budget_cat_food)
        BudgetCategory.MED -> context.getString(R.string.budget_cat_med)
        BudgetCategory.SUPPLY -> context.getString(R.string.budget_cat_supply)
        BudgetCategory.OTHER -> context.getString(R.string.budget_cat_other)
    }

    /**
     * The ratio is clamped to 0..1 and then scaled: spent 150 of cap 200 gives 75, spent 300 of
     * 200 gives 100, and a negative spent gives 0. With no positive cap, any spending fills the
     * bar and no spending leaves it empty.
     */
    fun progressPercent(spent: Double, cap: Double): Int {
        if (cap <= 0) return if (spent > 0) 100 else 0
        return ((spent / cap).coerceIn(0.0, 1.0) * 100).toInt()
    }

    /** 进度条：超标时红色并封顶 100% */
    fun bindProgressBar(context: Context, bar: ProgressBar, spent: Double, cap: Double) {
        bar.progress = progressPercent(spent, cap)
        // isOverCap needs a positive cap, so a zero cap with spending shows a full bar that stays
        // in the brand colour.
        val over = isOverCap(spent, cap)
        bar.progressTintList = ColorStateList.valueOf(
            ContextCompat.getColor(
                context,
                if (over) R.color.error else R.color.brand_primary
            )
        )
    }

    fun bindCategoryAmountLine(
        context: Context,
        amountView: TextView,
        spent: Double,
        cap: Double
    ) {
        // Both strings take the formatted spent amount and then the cap; being over changes only
        // the template and the text colour.
        val over = isOverCap(spent, cap)
        amountView.text = if (over) {
            context.getString(
                R.string.budget_cat_spent_cap_over,
                formatMoney(spent),
                formatMoney(cap)
            )
        } else {
            context.getString(
                R.string.budget_cat_spent_cap,
                formatMoney(spent),
                formatMoney(cap)
            )
        }
        amountView.setTextColor(
            ContextCompat.getColor(
                context,
                if (over) R.color.error else R.color.text_secondary
            )
        )
    }

    fun isOverCap(spent: Double, cap: Double): Boolean = cap > 0 && spent > cap
}
