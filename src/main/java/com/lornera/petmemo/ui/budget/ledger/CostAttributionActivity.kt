package com.lornera.petmemo.ui.budget.ledger

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.BudgetUi
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaPetAssetStore
import com.lornera.petmemo.util.LedgerCalculator
import com.lornera.petmemo.util.LedgerStore
import java.util.Calendar

/** 成本归因：当前宠物近 12 个月的医疗支出归因，以及按宠物数、天数、体重折算的单位成本。 */
class CostAttributionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_attribution)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        val pet = CaPetAssetStore.ensureDefaultAsset()
        val petCount = CaPetAssetStore.getAssets().size
        // Window: the 1st of the month eleven months back up to now, the same 12 months as AnnualCostActivity.
        val now = Calendar.getInstance()
        val (y, m) = BudgetStore.shiftMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH), -11)
        val since = Calendar.getInstance().apply { set(y, m, 1, 0, 0, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis

        val med = LedgerStore.medicalCosts(pet.id, since)
        val byCause = LedgerStore.attribution(pet.id, since)
        val yearTotal = LedgerStore.bills().filter { it.date >= since }.sumOf { it.amount }
        val perPetMonth = LedgerStore.unitCostByPetCount(yearTotal, petCount)["perPetMonth"] ?: 0.0
        val perPetDay = LedgerStore.unitCostByDay(yearTotal, petCount)["perPetDay"] ?: 0.0
        // Monthly cost per kg of body weight; a pet without a weight gets no such line.
        val perKg = if (pet.weightKg > 0) {
            LedgerStore.unitCostByWeight(perPetMonth / pet.weightKg, pet.weightKg.toDouble())["perKg"]
        } else null

        val lines = mutableListOf(
            "${pet.name}（${pet.species}）· 近 12 个月医疗 ${LedgerCalculator.formatAmount(med.sumOf { it.amount })}（${med.size} 笔）"
        )
        if (byCause.isEmpty()) lines += "  暂无医疗支出"
        byCause.forEach { (cause, amount) -> lines += "  $cause ${LedgerCalculator.formatAmount(amount)}" }
        med.forEach { lines += "  · ${BudgetUi.formatDate(it.date)} ${it.note} ${LedgerCalculator.formatAmount(it.amount)}" }
        lines += "单位成本（近 12 个月总支出 ${LedgerCalculator.formatAmount(yearTotal)}，$petCount 只宠物）"
        lines += "  单宠月均 ${LedgerCalculator.formatAmount(perPetMonth)}"
        lines += "  单宠日均 ${LedgerCalculator.formatAmount(perPetDay)}"
        if (perKg != null) lines += "  每公斤体重月均 ${LedgerCalculator.formatAmount(perKg)}"
        findViewById<TextView>(R.id.tv_attribution_list).text = lines.joinToString("\n")
    }
}
