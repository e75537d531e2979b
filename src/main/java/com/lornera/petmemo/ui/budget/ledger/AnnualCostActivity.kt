/*
 * Shows the last twelve months of spending, some unit costs, and how they compare with the annual
 * plan locked in CaSandboxStore. renderAnnualMetrics runs on every resume, so coming back from
 * AnnualSandboxActivity, which the button opens, redraws the screen with whatever plan the store
 * now holds. It sums BudgetStore spending month by month, both in total and per category, then
 * fills the total and unit-cost fields. With no locked plan it shows a prompt and hides the
 * variance views. Otherwise it prints the overall variance and builds one row per category
 * comparing actual spending to the plan.
 */
package com.lornera.petmemo.ui.budget.ledger

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.ui.budget.BudgetUi
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaSandboxStore
import com.lornera.petmemo.util.LedgerCalculator
import com.lornera.petmemo.util.LedgerStore
import java.util.Calendar
import java.util.Locale

class AnnualCostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_annual_cost)

        findViewById<View>(R.id.btn_goto_sandbox).setOnClickListener {
            startActivity(Intent(this, AnnualSandboxActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        renderAnnualMetrics()
    }

    private fun renderAnnualMetrics() {
        val now = Calendar.getInstance()
        // Every category is seeded with 0.0, so each one still gets a row later even with no
        // spending.
        val categoryActual = mutableMapOf<BudgetCategory, Double>()
        BudgetCategory.ALL.forEach { categoryActual[it] = 0.0 }
        var yearTotal = 0.0
        // Offsets 0 to 11 are applied backwards, giving the current month and the eleven before it
        // as computed by BudgetStore.shiftMonth; the window rolls with today's date rather than
        // following the calendar year.
        repeat(12) { offset ->
            val (year, month) = BudgetStore.shiftMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH), -offset)
            yearTotal += BudgetStore.spentInMonth(year, month)
            BudgetCategory.ALL.forEach { cat ->
                categoryActual[cat] = (categoryActual[cat] ?: 0.0) + BudgetStore.spentInCategoryInMonth(cat, year, month)
            }
        }

        val locked = CaSandboxStore.getLockedPlan()
        // Without a locked plan, the per-pet figures divide by one pet.
        val petCount = locked?.petCount ?: 1
        findViewById<TextView>(R.id.tv_year_total).text = LedgerCalculator.formatAmount(yearTotal)
        // The weight-based figure uses fixed arguments and does not change with yearTotal.
        findViewById<TextView>(R.id.tv_unit_weight).text = LedgerCalculator.formatAmount(
            LedgerStore.unitCostByWeight(38.0, 6.2)["monthly"] ?: 0.0
        )
        findViewById<TextView>(R.id.tv_unit_pet).text = LedgerCalculator.formatAmount(
            LedgerStore.unitCostByPetCount(yearTotal, petCount)["perPetMonth"] ?: 0.0
        )
        findViewById<TextView>(R.id.tv_unit_day).text = LedgerCalculator.formatAmount(
            LedgerStore.unitCostByDay(yearTotal, petCount)["perPetDay"] ?: 0.0
        )

        val sandboxStatus = findViewById<TextView>(R.id.tv_sandbox_status)
        val sandboxVariance = findViewById<TextView>(R.id.tv_sandbox_variance)
        val categoryDiff = findViewById<LinearLayout>(R.id.ll_sandbox_category_diff)

        if (locked == null) {
            sandboxStatus.text = "尚未锁定年度沙盘方案，锁定后可在此查看预算与实际支出偏差。"
            sandboxVariance.visibility = View.GONE
            categoryDiff.visibility = View.GONE
            return
        }

        val annualBudget = locked.monthlyBudget * 12
        val delta = yearTotal - annualBudget
        // The guard makes a zero budget give 0.0 instead of dividing by zero. Example:
        // monthlyBudget 500 gives annualBudget 6000; yearTotal 6600 then gives delta 600 and
        // overRate 10.0, shown as +10.0% in ca_over.
        val overRate = if (annualBudget > 0) delta / annualBudget * 100.0 else 0.0
        val isOver = delta > 0
        sandboxStatus.text = String.format(
            Locale.CHINA,
            "已锁定方案「%s」（%d只宠 · 沙盘年度预算 %s）",
            locked.scenarioName,
            locked.petCount,
            LedgerCalculator.formatAmount(annualBudget)
        )
        // This is made visible again because an earlier render without a plan may have hidden it.
        sandboxVariance.visibility = View.VISIBLE
        // %+.1f always prints a sign on the rate, while the amount gets an explicit + only when
        // over budget; spending exactly on budget counts as not over.
        sandboxVariance.text = String.format(
            Locale.CHINA,
            "偏差：%s%s（%+.1f%%）",
            if (isOver) "+" else "",
            LedgerCalculator.formatAmount(delta),
            overRate
        )
        sandboxVariance.setTextColor(if (isOver) ContextCompat.getColor(this, R.color.ca_over) else ContextCompat.getColor(this, R.color.ca_income))

        categoryDiff.visibility = View.VISIBLE
        // Rows are rebuilt on every resume, so the old ones are removed first to avoid duplicates.
        categoryDiff.removeAllViews()
        BudgetCategory.ALL.forEach { cat ->
            val actual = categoryActual[cat] ?: 0.0
            val planned = locked.annualCategoryBudget(cat)
            val catDelta = actual - planned
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 6, 0, 6)
            }
            val label = TextView(this).apply {
                // Zero width with weight 1 lets the label take whatever space the detail text
                // leaves.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                text = BudgetUi.categoryLabel(this@AnnualCostActivity, cat)
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@AnnualCostActivity, R.color.ca_ink))
            }
            val detail = TextView(this).apply {
                text = String.format(
                    Locale.CHINA,
                    "实际 %s / 沙盘 %s (%s%s)",
                    LedgerCalculator.formatAmount(actual),
                    LedgerCalculator.formatAmount(planned),
                    if (catDelta > 0) "+" else "",
                    LedgerCalculator.formatAmount(catDelta)
                )
                textSize = 12f
                typeface = Typeface.MONOSPACE
                // A category with spending above its planned share is colored ca_over; spending
                // equal to or below the plan uses ca_income.
                setTextColor(if (catDelta > 0) ContextCompat.getColor(this@AnnualCostActivity, R.color.ca_over) else ContextCompat.getColor(this@AnnualCostActivity, R.color.ca_income))
            }
            row.addView(label)
            row.addView(detail)
            categoryDiff.addView(row)
        }
    }
}
