/*
 * A screen that works out a bulk purchase of one product and lets the user add a safe quantity to
 * the shopping list. The form can be prefilled from an inventory item picked in the spinner, from
 * launch extras, or from a saved draft offered in a banner. runEvaluation checks the fields,
 * builds a StockpileEvalRequest with per-gram history from CaStockpileStore, and waits for
 * CaMockLedgerApi.evaluateStockpile in lifecycleScope. renderResult then shows the outcome, and
 * commitSafeToShopping uses the last request/result pair to add a shopping entry, record history,
 * clear the draft and close. The form is saved as a draft on every pause until a commit succeeds.
 */
package com.lornera.petmemo.ui.budget.ledger

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lornera.petmemo.R
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import com.lornera.petmemo.data.mock.StockpileEvalRequest
import com.lornera.petmemo.data.mock.StockpileEvalResult
import com.lornera.petmemo.ui.budget.BudgetUi
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaStockpileStore
import com.lornera.petmemo.util.LedgerCalculator
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * CA 专属商品级囤货精算页面。
 *
 * 支持通过 Intent 从穿透卡片进入，预填商品信息。
 */
class StockpileCalcActivity : AppCompatActivity() {

    /**
     * The extra keys are private, so callers outside this class pass values through start rather
     * than building the Intent themselves.
     */
    companion object {
        private const val EXTRA_INVENTORY_ID = "extra_inventory_id"
        private const val EXTRA_ITEM_NAME = "extra_item_name"
        private const val EXTRA_REMAIN_GRAMS = "extra_remain_grams"
        private const val EXTRA_DAILY_USE = "extra_daily_use"

        /**
         * A null inventoryId or itemName leaves that extra out. Both numbers are always written,
         * and the 0.0 default means "not given", because applyIntentPrefill only uses values above
         * zero.
         */
        fun start(
            context: Context,
            inventoryId: String? = null,
            itemName: String? = null,
            remainGrams: Double = 0.0,
            dailyUse: Double = 0.0,
        ) {
            context.startActivity(Intent(context, StockpileCalcActivity::class.java).apply {
                inventoryId?.let { putExtra(EXTRA_INVENTORY_ID, it) }
                itemName?.let { putExtra(EXTRA_ITEM_NAME, it) }
                putExtra(EXTRA_REMAIN_GRAMS, remainGrams)
                putExtra(EXTRA_DAILY_USE, dailyUse)
            })
        }
    }

    private lateinit var spInventory: Spinner
    private lateinit var etItemName: EditText
    private lateinit var etSpecGrams: EditText
    private lateinit var etBuyQty: EditText
    private lateinit var etListPrice: EditText
    private lateinit var etActualPay: EditText
    private lateinit var etGiftGrams: EditText
    private lateinit var etCurrentRemain: EditText
    private lateinit var etDailyUse: EditText
    private lateinit var etExpiryDate: EditText
    private lateinit var btnEvaluate: TextView
    private lateinit var llResult: View

    /**
     * Defaults to 180 days from now (86_400_000 ms is one day, so 180 days is 15,552,000,000 ms).
     * It changes only through the date picker or a restored draft.
     */
    private var expiryMillis: Long = System.currentTimeMillis() + 86_400_000L * 180
    /**
     * lastRequest and lastResult are set together after a response arrives. commitSafeToShopping
     * does nothing until both are set.
     */
    private var lastRequest: StockpileEvalRequest? = null
    private var lastResult: StockpileEvalResult? = null
    private var inventoryItems: List<BudgetStore.InventoryItem> = emptyList()
    /**
     * Null means a manually entered product. Otherwise it holds the id of the picked inventory
     * item, which links the later shopping entry.
     */
    private var selectedInventoryId: String? = null
    private lateinit var llDraftBanner: View

    /** 已提交采购后不再回存草稿 */
    private var draftCommitted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stockpile_calc)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        spInventory = findViewById(R.id.sp_inventory_pick)
        etItemName = findViewById(R.id.et_item_name)
        etSpecGrams = findViewById(R.id.et_spec_grams)
        etBuyQty = findViewById(R.id.et_buy_qty)
        etListPrice = findViewById(R.id.et_list_price)
        etActualPay = findViewById(R.id.et_actual_pay)
        etGiftGrams = findViewById(R.id.et_gift_grams)
        etCurrentRemain = findViewById(R.id.et_current_remain)
        etDailyUse = findViewById(R.id.et_daily_use)
        etExpiryDate = findViewById(R.id.et_expiry_date)
        btnEvaluate = findViewById(R.id.btn_evaluate)
        llResult = findViewById(R.id.ll_eval_result)
        llDraftBanner = findViewById(R.id.ll_draft_banner)

        etExpiryDate.setText(BudgetUi.formatDate(expiryMillis))
        etExpiryDate.setOnClickListener { showExpiryPicker() }

        // Order matters here. applyIntentPrefill searches inventoryItems and sets the spinner
        // selection, so the spinner must be set up first.
        setupInventorySpinner()
        applyIntentPrefill()
        setupDraftBanner()

        btnEvaluate.setOnClickListener { runEvaluation() }
        findViewById<View>(R.id.btn_add_safe_shopping).setOnClickListener { commitSafeToShopping() }
    }

    /** 页面离开时保存草稿（防意外关闭丢数据） */
    override fun onPause() {
        super.onPause()
        saveCurrentDraft()
    }

    private fun setupInventorySpinner() {
        inventoryItems = BudgetStore.getInventory()
        // Position 0 is the manual-entry row, so spinner position n maps to inventoryItems[n - 1].
        val labels = mutableListOf("新建商品（手动输入）")
        inventoryItems.forEach { item ->
            val remain = BudgetStore.remainAmount(item)
            // toInt truncates, so a remaining amount of 1234.9 is shown as 1234.
            labels += "${item.name}（余 ${remain.toInt()} · 日耗 ${item.dailyUse.toInt()}）"
        }
        spInventory.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        spInventory.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Choosing the manual row only drops the inventory link and leaves the fields as
                // they are.
                if (pos == 0) {
                    selectedInventoryId = null
                    return
                }
                val item = inventoryItems[pos - 1]
                selectedInventoryId = item.id
                // 自动带入库存信息
                etItemName.setText(item.name)
                // "%.0f" with Locale.US rounds and always uses a dot, so runEvaluation can parse
                // it back; for example, 1234.6 becomes "1235".
                etCurrentRemain.setText(String.format(Locale.US, "%.0f", BudgetStore.remainAmount(item)))
                etDailyUse.setText(String.format(Locale.US, "%.0f", item.dailyUse))
                etSpecGrams.setText(String.format(Locale.US, "%.0f", item.packageAmount))
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
    }

    /** 如果通过 Intent 进入，自动预填商品信息 */
    private fun applyIntentPrefill() {
        val invId = intent.getStringExtra(EXTRA_INVENTORY_ID)
        val itemName = intent.getStringExtra(EXTRA_ITEM_NAME)
        if (!invId.isNullOrBlank()) {
            // A matching id selects that spinner row, and the spinner's listener fills the fields.
            // The name, remaining and daily-use extras are then ignored.
            val pos = inventoryItems.indexOfFirst { it.id == invId }
            if (pos >= 0) {
                spInventory.setSelection(pos + 1)
                return
            }
        }
        // This branch runs only when no id was given or the id is not in the current inventory.
        if (!itemName.isNullOrBlank()) {
            etItemName.setText(itemName)
            // Values of zero or below are treated as missing, so the field keeps its layout
            // default.
            intent.getDoubleExtra(EXTRA_REMAIN_GRAMS, 0.0).let { r ->
                if (r > 0) etCurrentRemain.setText(String.format(Locale.US, "%.0f", r))
            }
            intent.getDoubleExtra(EXTRA_DAILY_USE, 0.0).let { d ->
                if (d > 0) etDailyUse.setText(String.format(Locale.US, "%.0f", d))
            }
        }
    }

    /** 配置草稿恢复横幅 */
    private fun setupDraftBanner() {
        // 从穿透卡片进入（有预填 itemName）不恢复旧草稿
        val hasPrefill = !intent.getStringExtra(EXTRA_ITEM_NAME).isNullOrBlank()
        // Only the name extra blocks the banner. A launch with just an inventory id can still
        // offer the old draft.
        if (!hasPrefill && CaStockpileStore.hasDraft()) {
            llDraftBanner.visibility = View.VISIBLE
            findViewById<View>(R.id.btn_restore_draft).setOnClickListener {
                // If loadDraft returns null, no field changes, but the banner is still hidden.
                val draft = CaStockpileStore.loadDraft()
                if (draft != null) {
                    etItemName.setText(draft.itemName)
                    etSpecGrams.setText(draft.specGrams)
                    etBuyQty.setText(draft.buyQty)
                    etListPrice.setText(draft.listPrice)
                    etActualPay.setText(draft.actualPayTotal)
                    etGiftGrams.setText(draft.giftGrams)
                    etCurrentRemain.setText(draft.currentRemainGrams)
                    etDailyUse.setText(draft.dailyUseGrams)
                    expiryMillis = draft.expiryMillis
                    etExpiryDate.setText(BudgetUi.formatDate(expiryMillis))
                    // The draft is its own product, so the inventory item the page opened on
                    // is no longer linked.
                    spInventory.setSelection(0)
                    selectedInventoryId = null
                }
                llDraftBanner.visibility = View.GONE
            }
            // This clears the stored draft, but the next onPause saves a new one if the name or
            // actual-pay field is non-empty.
            findViewById<View>(R.id.btn_discard_draft).setOnClickListener {
                CaStockpileStore.clearDraft()
                llDraftBanner.visibility = View.GONE
            }
        }
    }

    /** 保存当前表单为草稿（防意外关闭） */
    private fun saveCurrentDraft() {
        // finish() triggers onPause, so this flag stops a committed form from being saved straight
        // back as a draft.
        if (draftCommitted) return
        val name = etItemName.text?.toString().orEmpty().trim()
        val actualPay = etActualPay.text?.toString().orEmpty().trim()
        // A form with neither a name nor an actual-pay value is not saved. The other fields are
        // stored as raw, untrimmed text.
        if (name.isEmpty() && actualPay.isEmpty()) return
        CaStockpileStore.saveDraft(
            CaStockpileStore.StockpileDraft(
                itemName = name,
                specGrams = etSpecGrams.text?.toString().orEmpty(),
                buyQty = etBuyQty.text?.toString().orEmpty(),
                listPrice = etListPrice.text?.toString().orEmpty(),
                actualPayTotal = actualPay,
                giftGrams = etGiftGrams.text?.toString().orEmpty(),
                currentRemainGrams = etCurrentRemain.text?.toString().orEmpty(),
                dailyUseGrams = etDailyUse.text?.toString().orEmpty(),
                expiryMillis = expiryMillis,
            )
        )
    }

    private fun showExpiryPicker() {
        // The picker opens on the current expiry date. The chosen day is then fixed at 23:59:00
        // local time.
        val cal = Calendar.getInstance().apply { timeInMillis = expiryMillis }
        DatePickerDialog(
            this,
            { _, year, month, day ->
                cal.set(year, month, day, 23, 59, 0) // 当天23:59可用
                expiryMillis = cal.timeInMillis
                etExpiryDate.setText(BudgetUi.formatDate(expiryMillis))
            },
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH),
            cal.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun runEvaluation() {
        val itemName = etItemName.text?.toString().orEmpty().trim()
        // A blank or unparsable required field becomes null and fails validation. Optional fields
        // (list price, gift, current remaining) fall back to 0.0.
        val specGrams = etSpecGrams.text?.toString()?.toDoubleOrNull()
        val buyQty = etBuyQty.text?.toString()?.toIntOrNull()
        val listPrice = etListPrice.text?.toString()?.toDoubleOrNull() ?: 0.0
        val actualPay = etActualPay.text?.toString()?.toDoubleOrNull()
        val giftGrams = etGiftGrams.text?.toString()?.toDoubleOrNull() ?: 0.0
        val currentRemain = etCurrentRemain.text?.toString()?.toDoubleOrNull() ?: 0.0
        val dailyUse = etDailyUse.text?.toString()?.toDoubleOrNull()

        // Every required number must be strictly positive, so a buy quantity of 0 is rejected
        // here.
        if (itemName.isEmpty() || specGrams == null || specGrams <= 0 ||
            buyQty == null || buyQty <= 0 || actualPay == null || actualPay <= 0 || dailyUse == null || dailyUse <= 0) {
            Toast.makeText(this, "请完整填写品名、规格、件数、实付总价和日均消耗", Toast.LENGTH_SHORT).show()
            return
        }

        // Integer division truncates whole days. For example, 36 hours left gives 1, and a date
        // already past gives zero or less, which is then raised to 1.
        val daysUntilExpiry = ((expiryMillis - System.currentTimeMillis()) / (1000L * 60 * 60 * 24)).toInt()
            .coerceAtLeast(1)

        val histStats = CaStockpileStore.historyStatsFor(itemName)
        // A missing or zero list price falls back to the price per piece actually paid; for
        // example, 120 paid for 4 pieces gives 30. Negative gift or remaining values are clamped
        // to 0.
        val req = StockpileEvalRequest(
            itemName = itemName,
            specGrams = specGrams,
            buyQty = buyQty,
            listPrice = listPrice.takeIf { it > 0.0 } ?: (actualPay / buyQty),
            actualPayTotal = actualPay,
            giftGrams = giftGrams.coerceAtLeast(0.0),
            currentRemainGrams = currentRemain.coerceAtLeast(0.0),
            dailyUseGrams = dailyUse,
            daysUntilExpiry = daysUntilExpiry,
            historyAvgPerGram = histStats.first,
            historyMinPerGram = histStats.second,
        )

        // The button stays disabled while the request runs, so repeated taps cannot launch
        // overlapping evaluations. It is re-enabled when the coroutine resumes.
        btnEvaluate.isEnabled = false
        btnEvaluate.text = "精算中..."

        lifecycleScope.launch {
            val resp = CaMockLedgerApi.evaluateStockpile(req)
            btnEvaluate.isEnabled = true
            btnEvaluate.text = "开始精算"
            // Stored only after a response, so a commit always uses a request together with the
            // result computed from it.
            lastRequest = req
            lastResult = resp
            renderResult(req, resp)
        }
    }

    /**
     * The receipt line reads the current expiryMillis, not the request. If the date is changed
     * after evaluating, the receipt shows the new date.
     */
    internal fun renderResult(req: StockpileEvalRequest, res: StockpileEvalResult) {
        llResult.visibility = View.VISIBLE

        // 真实折算单价
        findViewById<TextView>(R.id.tv_real_per_gram).text =
            String.format(Locale.CHINA, "¥%.3f / g（¥%.2f / kg · 约%d%%折扣）",
                res.realPricePerGram, res.realPricePerGram * 1000, res.discountRatePercent)

        // 比对结论
        findViewById<TextView>(R.id.tv_compare_conclusion).text = res.compareConclusion

        val llWarn = findViewById<View>(R.id.ll_expiry_warning)
        val tvSafe = findViewById<View>(R.id.tv_expiry_safe)
        // An over-expiry result shows the waste breakdown and the safe quantity. Otherwise only
        // the safe notice is shown.
        if (res.isOverExpiryRisk) {
            llWarn.visibility = View.VISIBLE
            tvSafe.visibility = View.GONE
            findViewById<TextView>(R.id.tv_expiry_waste_detail).text = String.format(
                Locale.CHINA,
                "总存量 %.0fg 超出到期前可消耗 %.0fg，预计浪费 %.0fg（损失 %s）",
                res.totalStockGrams, res.maxConsumableGrams, res.wastedGrams,
                LedgerCalculator.formatAmount(res.wastedAmount)
            )
            findViewById<TextView>(R.id.tv_safe_qty_hint).text =
                "最大安全囤货件数：${res.maxSafeQty} 件（建议按安全件数采购）"
        } else {
            llWarn.visibility = View.GONE
            tvSafe.visibility = View.VISIBLE
        }

        // 核验回执
        findViewById<TextView>(R.id.tv_eval_receipt).text =
            "核验回执 ${res.receipt.txRef} · 到期 ${BudgetUi.formatDate(expiryMillis)}"

        // 采购按钮文案
        val addQty = if (res.isOverExpiryRisk) res.maxSafeQty.coerceAtLeast(1) else req.buyQty
        findViewById<TextView>(R.id.btn_add_safe_shopping).text =
            "按安全件数加入采购（${addQty} 件）"
    }

    private fun commitSafeToShopping() {
        val req = lastRequest ?: return
        val res = lastResult ?: return
        // This repeats the rule from renderResult, so the quantity added matches the button label.
        val addQty = if (res.isOverExpiryRisk) res.maxSafeQty.coerceAtLeast(1) else req.buyQty
        // The cost scales by pieces. For example, 300 paid for 6 pieces with a safe quantity of 4
        // gives 50 × 4 = 200.
        val addAmount = req.actualPayTotal / req.buyQty.coerceAtLeast(1) * addQty
        val nameWithSpec = "${req.itemName} ×${addQty}件 · 约 ${LedgerCalculator.formatAmount(addAmount)}"

        // 尝试关联库存商品（从库存跳转进入时自动关联）
        val linkedInvId = selectedInventoryId
        // With a linked inventory item, the entry is added through addShoppingFromInventory.
        // Otherwise it is added as a plain shopping entry.
        if (linkedInvId != null) {
            BudgetStore.addShoppingFromInventory(linkedInvId, nameWithSpec)
        } else {
            BudgetStore.addShopping(nameWithSpec)
        }
        // 保存历史记录
        CaStockpileStore.addHistoryAndPrice(
            CaStockpileStore.StockpileHistory(
                id = UUID.randomUUID().toString(),
                itemName = req.itemName,
                specGrams = req.specGrams,
                buyQty = req.buyQty,
                actualPayTotal = req.actualPayTotal,
                giftGrams = req.giftGrams,
                realPricePerGram = res.realPricePerGram,
                expiryMillis = expiryMillis,
                safeQty = addQty,
                txRef = res.receipt.txRef,
                createdAt = System.currentTimeMillis(),
            )
        )
        // 清除草稿
        CaStockpileStore.clearDraft()
        // This must be set before finish(), because the onPause that follows would otherwise save
        // the form again as a draft.
        draftCommitted = true
        Toast.makeText(this, "已加入采购清单并记录比价基准", Toast.LENGTH_SHORT).show()
        finish()
    }

}
