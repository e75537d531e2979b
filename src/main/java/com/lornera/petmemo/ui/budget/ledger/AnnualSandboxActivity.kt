/*
 * Lets the user model a year of pet costs: chips pick a pet count and one of four scenarios, and
 * seekbars set four monthly category amounts plus a monthly fund deposit. On start the values come
 * from an uncommitted draft, else the locked plan, else BudgetStore caps scaled by recent
 * spending. Every change ends in recalculate, which rewrites the value labels, annual total,
 * per-pet daily cost, peak-month warning and the 12-row forecast. onPause saves the values as a
 * draft. Committing sends them to CaMockLedgerApi, then writes the caps, month budget and fund
 * goal back to BudgetStore and stores the locked plan.
 */
package com.lornera.petmemo.ui.budget.ledger

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.mock.AnnualPlanCommitRequest
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import com.lornera.petmemo.ui.budget.BudgetLedgerUi
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaSandboxStore
import com.lornera.petmemo.util.LedgerCalculator

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * 年度成本沙盘 — 场景选择 × 参数拉杆 → 年度预测 → 提交方案并同步月度/应急基金预算。
 */
class AnnualSandboxActivity : AppCompatActivity() {

    /**
     * Index 0..3 into scenarioNames, the scenario chips and oneOffSpikeForScenario; only a
     * restored draft changes its starting value of 0.
     */
    private var scenarioIndex = 0
    /**
     * Divides the annual total for the per-pet daily figure; the chip handler keeps it equal to
     * the selected chip index + 1.
     */
    private var petCount = 1

    // 四项月均，由拉杆直接控制；用户改完再算总年度。
    private var foodMonthly = 600.0
    /**
     * Every branch of initBaselineValues overwrites all five monthly defaults before any of them
     * is shown.
     */
    private var medMonthly = 400.0
    private var supplyMonthly = 300.0
    private var otherMonthly = 200.0
    /**
     * Added twelve times to the annual total and once to every forecast month.
     */
    private var fundMonthly = 200.0   // 兼作应急基金月存入

    private lateinit var tvAnnualTotal: TextView
    private lateinit var tvSubMetrics: TextView
    private lateinit var tvPeakWarning: TextView
    private lateinit var llMonthForecast: LinearLayout
    private lateinit var btnCommitPlan: TextView
    private lateinit var tvCommitReceipt: TextView

    private lateinit var sbFood: SeekBar
    private lateinit var sbMed: SeekBar
    private lateinit var sbSupply: SeekBar
    private lateinit var sbOther: SeekBar
    private lateinit var sbFund: SeekBar
    private lateinit var tvValFood: TextView
    private lateinit var tvValMed: TextView
    private lateinit var tvValSupply: TextView
    private lateinit var tvValOther: TextView
    private lateinit var tvValFund: TextView

    /**
     * Kept as a field so the scenario handler can click the chip that matches a changed pet count.
     */
    private lateinit var petChips: List<TextView>

    /** Guard against seek callbacks while we sync seekbars from values (recursive recalc). */
    private var suppressSeekCallback = false

    /** 各场景名（提交方案时使用）。 */
    private val scenarioNames = listOf("基准现状", "主粮升级 +30%", "新增幼宠", "全套体检")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_annual_sandbox)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        tvAnnualTotal = findViewById(R.id.tv_sandbox_annual_total)
        tvSubMetrics = findViewById(R.id.tv_sandbox_sub_metrics)
        tvPeakWarning = findViewById(R.id.tv_peak_warning)
        llMonthForecast = findViewById(R.id.ll_month_forecast)
        btnCommitPlan = findViewById(R.id.btn_commit_plan)
        tvCommitReceipt = findViewById(R.id.tv_commit_receipt)

        sbFood = findViewById(R.id.sb_food)
        sbMed = findViewById(R.id.sb_med)
        sbSupply = findViewById(R.id.sb_supply)
        sbOther = findViewById(R.id.sb_other)
        sbFund = findViewById(R.id.sb_fund)
        tvValFood = findViewById(R.id.tv_val_food)
        tvValMed = findViewById(R.id.tv_val_med)
        tvValSupply = findViewById(R.id.tv_val_supply)
        tvValOther = findViewById(R.id.tv_val_other)
        tvValFund = findViewById(R.id.tv_val_fund)

        // Must run before the chips and sliders are wired, because their initial selection and
        // progress are read from these fields.
        initBaselineValues()
        setupChips()
        setupSliders()
        // Fills every label and the forecast once, since a slider listener only fires on a later
        // progress change.
        recalculate()

        btnCommitPlan.setOnClickListener { commitPlan() }

        // 打开年度成本页（AnnualCostActivity）。
        findViewById<View>(R.id.btn_open_annual_cost).setOnClickListener {
            startActivity(Intent(this, AnnualCostActivity::class.java))
        }
    }

    /**
     * Runs on every pause, including after a commit, so the next visit restores exactly these
     * values ahead of the locked plan.
     */
    override fun onPause() {
        super.onPause()
        CaSandboxStore.saveDraft(
            CaSandboxStore.SandboxDraft(
                scenarioIndex = scenarioIndex,
                petCount = petCount,
                foodMonthly = foodMonthly,
                medMonthly = medMonthly,
                supplyMonthly = supplyMonthly,
                otherMonthly = otherMonthly,
                fundMonthly = fundMonthly
            )
        )
    }

    /** 优先恢复未提交草稿 → 已锁定方案 → 从 BudgetStore 当月预算派生。 */
    private fun initBaselineValues() {
        val draft = CaSandboxStore.loadDraft()
        val locked = CaSandboxStore.getLockedPlan()
        when {
            draft != null -> {
                scenarioIndex = draft.scenarioIndex
                petCount = draft.petCount
                foodMonthly = draft.foodMonthly
                medMonthly = draft.medMonthly
                supplyMonthly = draft.supplyMonthly
                otherMonthly = draft.otherMonthly
                fundMonthly = draft.fundMonthly
            }
            // A locked plan carries no scenario index, so scenarioIndex stays 0 (baseline) on this
            // path.
            locked != null -> {
                petCount = locked.petCount
                foodMonthly = locked.foodCap
                medMonthly = locked.medCap
                supplyMonthly = locked.supplyCap
                otherMonthly = locked.otherCap
                fundMonthly = locked.fundDepositMonthly
            }
            else -> {
                // Example: a six-month average of 3000 against a 2000 month budget gives 1.5; 1000
                // against 2000 gives 0.5, raised to 0.7. A zero month budget makes the Double
                // quotient Infinity, which clamps to 1.5.
                val sixMonthAvg = computePastMonthlyAvg()
                val base = if (sixMonthAvg > 0) (sixMonthAvg / BudgetStore.getMonthBudget()).coerceIn(0.7, 1.5) else 1.0
                foodMonthly = roundTo50(BudgetStore.getCap(BudgetCategory.FOOD) * base)
                medMonthly = roundTo50(BudgetStore.getCap(BudgetCategory.MED) * base)
                supplyMonthly = roundTo50(BudgetStore.getCap(BudgetCategory.SUPPLY) * base)
                otherMonthly = roundTo50(BudgetStore.getCap(BudgetCategory.OTHER) * base)
                // Example: a fund goal of 2000 gives 500 per month; roundTo50 never returns less
                // than 100.
                fundMonthly = roundTo50(BudgetStore.getFundGoal() / 4.0)
            }
        }
    }

    /**
     * Averages spending over the current month and the five before it, skipping months with no
     * positive spending so they do not drag the average down; returns 0 when all six are empty.
     */
    private fun computePastMonthlyAvg(): Double {
        val cal = Calendar.getInstance()
        var sum = 0.0
        var count = 0
        for (i in 0 until 6) {
            // Passes Calendar's zero-based month value straight to BudgetStore.shiftMonth.
            val (y, m) = BudgetStore.shiftMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), -i)
            val s = BudgetStore.spentInMonth(y, m)
            if (s > 0) { sum += s; count++ }
        }
        return if (count > 0) sum / count else 0.0
    }

    private fun setupChips() {
        petChips = listOf(
            findViewById<TextView>(R.id.chip_pet_1),
            findViewById<TextView>(R.id.chip_pet_2),
            findViewById<TextView>(R.id.chip_pet_3)
        )
        // The initial index is clamped to 0..2 so a restored count outside 1..3 still selects a
        // chip.
        BudgetLedgerUi.wireExclusiveChips(petChips, (petCount - 1).coerceIn(0, 2)) { idx ->
            petCount = idx + 1
            recalculate()
        }

        val scenarioChips = listOf(
            findViewById<TextView>(R.id.chip_sc_base),
            findViewById<TextView>(R.id.chip_sc_food),
            findViewById<TextView>(R.id.chip_sc_new_pet),
            findViewById<TextView>(R.id.chip_sc_checkup)
        )
        // Reselecting the current scenario changes nothing and only recalculates. Example: with 1
        // pet, choosing new-pet raises the count to 2 and selects chip 2; switching on to checkup
        // drops it back to 1.
        BudgetLedgerUi.wireExclusiveChips(scenarioChips, scenarioIndex.coerceIn(0, 3)) { idx ->
            val changed = scenarioIndex != idx
            // Leaving the new-pet scenario takes back the pet that it added.
            if (changed && scenarioIndex == 2) petCount = (petCount - 1).coerceAtLeast(1)
            scenarioIndex = idx
            // Runs only on a real change, so reselecting a scenario keeps any manual slider edits.
            if (changed) applyScenarioPreset(idx)
            // The pet chips follow the count that a scenario changes.
            if (changed) petChips[petCount - 1].performClick()
            recalculate()
        }
    }

    /** 场景预设：以当前分类预算为基准调整各项月均。 */
    private fun applyScenarioPreset(idx: Int) {
        // Presets start from the stored BudgetStore caps, not the slider values, so switching
        // scenarios discards manual edits.
        val baseFood = roundTo50(BudgetStore.getCap(BudgetCategory.FOOD))
        val baseMed = roundTo50(BudgetStore.getCap(BudgetCategory.MED))
        val baseSupply = roundTo50(BudgetStore.getCap(BudgetCategory.SUPPLY))
        val baseOther = roundTo50(BudgetStore.getCap(BudgetCategory.OTHER))
        when (idx) {
            0 -> { foodMonthly = baseFood; medMonthly = baseMed; supplyMonthly = baseSupply; otherMonthly = baseOther }
            // Example: a food cap of 800 gives 800 × 1.3 = 1040, rounded to 1050.
            1 -> { foodMonthly = roundTo50(baseFood * 1.3); medMonthly = baseMed; supplyMonthly = baseSupply; otherMonthly = baseOther }
            2 -> {
                // Capped at 3 because there are only three pet chips to mirror the count.
                petCount = (petCount + 1).coerceAtMost(3)
                foodMonthly = roundTo50(baseFood * 1.45)
                medMonthly = roundTo50(baseMed * 1.4)
                supplyMonthly = roundTo50(baseSupply * 1.5)
                otherMonthly = roundTo50(baseOther * 1.2)
            }
            3 -> { foodMonthly = baseFood; medMonthly = roundTo50(baseMed * 1.35); supplyMonthly = baseSupply; otherMonthly = baseOther }
        }
        // Moves the bars to the new values while the suppress flag stops their listeners from
        // overwriting them.
        syncSlidersFromValues()
    }

    private fun setupSliders() {
        // Progress is set before any listener is attached, so this first sync cannot change a
        // value.
        syncSlidersFromValues()
        sbFood.setOnSeekBarChangeListener(simpleSeek {
            // Food, med and supply map progress p to 100 + 50p, so p = 10 gives 600; other starts
            // at 50 and the fund at 0.
            if (!suppressSeekCallback) { foodMonthly = 100 + it * 50.0; recalculate() }
        })
        sbMed.setOnSeekBarChangeListener(simpleSeek {
            if (!suppressSeekCallback) { medMonthly = 100 + it * 50.0; recalculate() }
        })
        sbSupply.setOnSeekBarChangeListener(simpleSeek {
            if (!suppressSeekCallback) { supplyMonthly = 100 + it * 50.0; recalculate() }
        })
        sbOther.setOnSeekBarChangeListener(simpleSeek {
            if (!suppressSeekCallback) { otherMonthly = 50 + it * 50.0; recalculate() }
        })
        sbFund.setOnSeekBarChangeListener(simpleSeek {
            if (!suppressSeekCallback) { fundMonthly = it * 50.0; recalculate() }
        })
    }

    /**
     * 从当前数值反推各 SeekBar 进度。
     */
    private fun syncSlidersFromValues() {
        suppressSeekCallback = true
        // Inverts the slider mappings by truncating division. Example: 1150 gives progress 21.
        // Values beyond the bar's range are clamped on the bar only; the field keeps its value
        // until the user drags.
        sbFood.progress = (((foodMonthly - 100) / 50).toInt()).coerceIn(0, sbFood.max)
        sbMed.progress = (((medMonthly - 100) / 50).toInt()).coerceIn(0, sbMed.max)
        sbSupply.progress = (((supplyMonthly - 100) / 50).toInt()).coerceIn(0, sbSupply.max)
        sbOther.progress = (((otherMonthly - 50) / 50).toInt()).coerceIn(0, sbOther.max)
        sbFund.progress = ((fundMonthly / 50).toInt()).coerceIn(0, sbFund.max)
        // Clears the flag so later user drags update the values again.
        suppressSeekCallback = false
    }

    /** 场景一次性专项支出。返回 (peakMonthIndex 0-11, amount)。 */
    private fun oneOffSpikeForScenario(): Pair<Int, Double> = when (scenarioIndex) {
        // Month indexes are zero-based: 10 is shown as month 11. Scenario 0 falls to the else
        // branch (month 10, 300).
        1 -> 10 to 350.0
        2 -> 2 to 1200.0
        3 -> 9 to 980.0
        else -> 9 to 300.0
    }

    /**
     * 重新计算全部展示项。
     * 年度合计 = 月度营业 × 12 + 一次性峰值 + 应急基金年存入。
     */
    private fun recalculate() {
        tvValFood.text = LedgerCalculator.formatAmount(foodMonthly)
        tvValMed.text = LedgerCalculator.formatAmount(medMonthly)
        tvValSupply.text = LedgerCalculator.formatAmount(supplyMonthly)
        tvValOther.text = LedgerCalculator.formatAmount(otherMonthly)
        tvValFund.text = LedgerCalculator.formatAmount(fundMonthly)

        // Example: 600 + 400 + 300 + 200 = 1500; with the baseline spike of 300 and a 200 fund
        // deposit the year is 1500 × 12 + 300 + 2400 = 20700.
        val monthlyOrdinary = foodMonthly + medMonthly + supplyMonthly + otherMonthly
        val spike = oneOffSpikeForScenario()
        val spikeAmount = spike.second
        val annualProjected = monthlyOrdinary * 12 + spikeAmount + fundMonthly * 12
        // Clamped so a restored count of 0 cannot divide by zero; with 1 pet, 20700 / 365 ≈ 56.71
        // per day.
        val perPetDaily = annualProjected / petCount.coerceAtLeast(1) / 365.0

        tvAnnualTotal.text = LedgerCalculator.formatAmount(annualProjected)
        tvSubMetrics.text = String.format(
            Locale.CHINA,
            "月均预算 %s · 固定支出 %s/月 · 单宠日均 %s",
            LedgerCalculator.formatAmount(monthlyOrdinary),
            LedgerCalculator.formatAmount(BudgetStore.repeatsMonthlyTotal()),
            LedgerCalculator.formatAmount(perPetDaily)
        )

        tvPeakWarning.text = String.format(
            Locale.CHINA,
            "资金峰值预警：%d月预计支出 %s（含场景专项 +%s）",
            spike.first + 1,
            LedgerCalculator.formatAmount(monthlyOrdinary + spikeAmount + fundMonthly),
            LedgerCalculator.formatAmount(spikeAmount)
        )

        // 月度预览：1-12 月，峰值月叠加专项
        render12MonthForecast(monthlyOrdinary + fundMonthly, spike.first, spikeAmount)
    }

    private fun render12MonthForecast(regularMonthly: Double, peakIdx: Int, spikeAmt: Double) {
        // Rebuilds all twelve rows on every recalculation rather than updating the existing ones.
        llMonthForecast.removeAllViews()
        for (i in 0 until 12) {
            val v = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, 6, 0, 6)
            }
            val tvM = TextView(this).apply {
                // Zero width with weight 1 lets the month label take the spare width, pushing the
                // amount to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                text = if (i == peakIdx) "${i + 1}月（峰值月）" else "${i + 1}月"
                textSize = 13f
                setTextColor(ContextCompat.getColor(
                    context, if (i == peakIdx) R.color.ca_over else R.color.ca_ink
                ))
            }
            val tvV = TextView(this).apply {
                // Every month shows the same regular amount; only the peak index adds the scenario
                // spike.
                val amt = regularMonthly + if (i == peakIdx) spikeAmt else 0.0
                text = LedgerCalculator.formatAmount(amt)
                textSize = 13f
                typeface = Typeface.MONOSPACE
                setTextColor(ContextCompat.getColor(
                    context, if (i == peakIdx) R.color.ca_over else R.color.ca_ink_soft
                ))
            }
            v.addView(tvM); v.addView(tvV)
            llMonthForecast.addView(v)
        }
    }

    /**
     * The request uses the current slider values, but the month budget total and fund goal written
     * back later come from the API result.
     */
    private fun commitPlan() {
        val spike = oneOffSpikeForScenario()
        val request = AnnualPlanCommitRequest(
            scenarioName = scenarioNames[scenarioIndex],
            petCount = petCount,
            categoryMonthlyCaps = mapOf(
                BudgetCategory.FOOD to foodMonthly,
                BudgetCategory.MED to medMonthly,
                BudgetCategory.SUPPLY to supplyMonthly,
                BudgetCategory.OTHER to otherMonthly
            ),
            monthlyFixedRepeats = BudgetStore.repeatsMonthlyTotal(),
            fundDepositMonthly = fundMonthly,
            annualOneOffSpike = spike.second,
            peakMonthIndex = spike.first
        )
        // Disabled while the call is pending so the plan cannot be submitted twice.
        btnCommitPlan.isEnabled = false
        btnCommitPlan.text = "正在同步年度方案..."
        lifecycleScope.launch {
            val result = CaMockLedgerApi.commitAnnualPlan(request)
            btnCommitPlan.isEnabled = true
            btnCommitPlan.text = "锁定年度方案并同步预算"

            // 同步到 BudgetStore：四分类预算 + 全局 + 应急基金目标。
            BudgetStore.setMonthBudget(result.monthlyBudgetTotal)
            // Category caps are written from the local fields, so the next baseline derivation and
            // scenario presets start from this plan.
            BudgetStore.setCap(BudgetCategory.FOOD, foodMonthly)
            BudgetStore.setCap(BudgetCategory.MED, medMonthly)
            BudgetStore.setCap(BudgetCategory.SUPPLY, supplyMonthly)
            BudgetStore.setCap(BudgetCategory.OTHER, otherMonthly)
            BudgetStore.setFundGoal(result.recommendedFundGoal)

            // 持久化沙盘锁定方案。
            CaSandboxStore.saveLockedPlan(
                CaSandboxStore.LockedAnnualPlan(
                    scenarioName = request.scenarioName,
                    petCount = petCount,
                    monthlyBudget = result.monthlyBudgetTotal,
                    foodCap = foodMonthly,
                    medCap = medMonthly,
                    supplyCap = supplyMonthly,
                    otherCap = otherMonthly,
                    fundDepositMonthly = fundMonthly,
                    annualProjectedTotal = result.annualProjectedTotal,
                    perPetDailyCost = result.perPetDailyCost,
                    peakMonthLabel = result.peakMonthLabel,
                    peakMonthAmount = result.peakMonthAmount,
                    txRef = result.receipt.txRef,
                    lockedAt = result.receipt.serverTime
                )
            )
            // Clears the draft so the locked plan is restored next time, unless a later pause
            // saves a new draft.
            CaSandboxStore.clearDraft()

            tvCommitReceipt.visibility = View.VISIBLE
            tvCommitReceipt.text = "已锁定「${request.scenarioName}」· 回执 ${result.receipt.txRef}"
            Toast.makeText(this@AnnualSandboxActivity, "年度方案已锁定并同步至月度预算", Toast.LENGTH_SHORT).show()
        }
    }

    private fun roundTo50(v: Double): Double {
        // Rounds to the nearest multiple of 50 with a floor of 100. kotlin.math.round sends halves
        // to the even neighbour, so 125 gives 100. Example: 1040 gives 1050 and 20 gives 100.
        return (kotlin.math.round(v / 50.0) * 50.0).coerceAtLeast(100.0)
    }

    private fun simpleSeek(onChange: (Int) -> Unit): SeekBar.OnSeekBarChangeListener {
        return object : SeekBar.OnSeekBarChangeListener {
            /**
             * Forwards every progress change regardless of fromUser, so programmatic changes reach
             * the lambdas too; this is why suppressSeekCallback is needed.
             */
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) { onChange(progress) }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
    }
}
