package com.lornera.petmemo.ui.budget.ledger

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.ui.budget.BudgetUi
import com.lornera.petmemo.util.CaBitmapExport
import com.lornera.petmemo.util.LedgerCalculator
import com.lornera.petmemo.util.LedgerStore
import java.util.Locale

/** 月度报告：本月总额对预算、分类明细、环比、最大几笔与小结；可复制摘要或导出图片。 */
class MonthlyReportActivity : AppCompatActivity() {

    private val month = LedgerStore.currentMonthKey()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monthly_report)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_copy_summary).setOnClickListener { copySummary() }
        findViewById<View>(R.id.btn_export_image).setOnClickListener { exportImage() }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        val totalView = findViewById<TextView>(R.id.tv_report_total)
        val bodyView = findViewById<TextView>(R.id.tv_report_body)
        // A month without spending builds no report; the last cached one is shown if there is one.
        val r = LedgerStore.buildMonthlyReport(month) ?: LedgerStore.monthlyReport(month)
        if (r == null) {
            totalView.text = "$month 暂无支出"
            bodyView.text = "记下本月账单后即可生成月度报告。"
            return
        }
        val left = r.budget - r.total
        totalView.text = "$month 支出 ${LedgerCalculator.formatAmount(r.total)} / 预算 " +
            LedgerCalculator.formatAmount(r.budget) +
            if (left >= 0) "（剩余 ${LedgerCalculator.formatAmount(left)}）" else "（超支 ${LedgerCalculator.formatAmount(-left)}）"
        val lines = mutableListOf("分类明细")
        r.categoryBreakdown.forEach { (name, amount) ->
            lines += "  ${categoryLabel(name)} ${LedgerCalculator.formatAmount(amount)}"
        }
        lines += String.format(Locale.CHINA, "环比上月 %+.1f%%", r.momDelta * 100)
        lines += "支出最高"
        r.topItems.forEachIndexed { i, b ->
            lines += "  ${i + 1}. ${BudgetUi.formatDate(b.date)} ${categoryLabel(b.category)} · ${b.note} " +
                LedgerCalculator.formatAmount(b.amount)
        }
        lines += "小结：${r.summary}"
        bodyView.text = lines.joinToString("\n")
    }

    /** The report keeps categories by enum name; an unknown name is shown as OTHER. */
    private fun categoryLabel(name: String) =
        BudgetUi.categoryLabel(this, runCatching { BudgetCategory.valueOf(name) }.getOrDefault(BudgetCategory.OTHER))

    private fun copySummary() {
        val summary = LedgerStore.exportMonthlyReport(month)
        if (summary.isEmpty()) {
            Toast.makeText(this, "本月暂无支出，没有可复制的摘要", Toast.LENGTH_SHORT).show()
            return
        }
        val cm = getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.ca_monthly_report), summary))
        Toast.makeText(this, "摘要已复制", Toast.LENGTH_SHORT).show()
    }

    private fun exportImage() {
        val summary = LedgerStore.exportMonthlyReport(month)
        if (summary.isEmpty()) {
            Toast.makeText(this, "本月暂无支出，无法导出", Toast.LENGTH_SHORT).show()
            return
        }
        // false means the media store refused the image or gave no stream to write it.
        val ok = CaBitmapExport.saveReportPreview(this, summary)
        Toast.makeText(this, if (ok) "报告图片已保存到相册" else "导出失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}
