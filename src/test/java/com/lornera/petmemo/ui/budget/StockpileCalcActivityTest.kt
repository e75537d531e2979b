/*
 * Checks StockpileCalcActivity end to end, along with the evaluation math behind it. Each screen
 * is opened the way the app does it: StockpileCalcActivity.start is called from a plain host, and
 * the captured intent is rebuilt. Each evaluation advances the looper clock a second before
 * results are read. A committed evaluation writes a shopping entry to BudgetStore, a history
 * record to CaStockpileStore and a price to LedgerStore. The next evaluation of the same item
 * reads that history back for its comparison. The last two tests call
 * CaMockLedgerApi.evaluateStockpile and CaStockpileStore directly with hand-built inputs.
 */
package com.lornera.petmemo.ui.budget

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import com.lornera.petmemo.data.mock.StockpileEvalRequest
import com.lornera.petmemo.ui.budget.ledger.StockpileCalcActivity
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaStockpileStore
import com.lornera.petmemo.util.LedgerStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StockpileCalcActivityTest {

    /**
     * Advances the main looper clock by the given seconds and runs whatever falls due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** 按应用的入口 start() 发出的 Intent 打开页面。 */
    private fun open(inventoryId: String? = null, name: String? = null) = run {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        StockpileCalcActivity.start(host, inventoryId, name)
        // The intent that start() sent is taken from the host's shadow. The returned controller
        // lets tests pause the screen.
        Robolectric.buildActivity(StockpileCalcActivity::class.java, shadowOf(host).nextStartedActivity).setup()
            .also { idle() }
    }

    private fun StockpileCalcActivity.set(vararg fields: Pair<Int, String>) =
        fields.forEach { (id, s) -> findViewById<EditText>(id).setText(s) }

    private fun StockpileCalcActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits one second of looper time so work posted with a delay of up to a second has run before
     * results are read.
     */
    private fun StockpileCalcActivity.evaluate() { findViewById<View>(R.id.btn_evaluate).performClick(); idle(1) }

    @Test
    fun evaluatesOverAndWithinExpiry_commitsToShoppingAndHistory() {
        val inv = BudgetStore.addInventory("猫粮", 2000.0, 100.0)!!
        // Opened with the inventory item's id and name, so its fields are prefilled.
        val a = open(inv.id, inv.name).get()
        // 从库存进入：规格、余量、日耗已带入
        assertEquals(listOf("猫粮", "2000", "2000", "100"),
            listOf(R.id.et_item_name, R.id.et_spec_grams, R.id.et_current_remain, R.id.et_daily_use).map { a.text(it) })

        // 10 包共 20kg 付 1000：¥0.05/g，标价 200/包 → 5 折；180 天只能吃 18kg，超出
        a.set(R.id.et_buy_qty to "10", R.id.et_list_price to "200", R.id.et_actual_pay to "1000")
        // Ten 2000 g packs for 1000 give 1000 / 20000 = 0.05 per gram. The list total of 2000
        // against 1000 paid is the 50 percent shown.
        a.evaluate()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_eval_result).visibility)
        assertEquals("¥0.050 / g（¥50.00 / kg · 约50%折扣）", a.text(R.id.tv_real_per_gram))
        // With no history for the item, the conclusion reports a first baseline.
        assertTrue(a.text(R.id.tv_compare_conclusion).startsWith("首次录入该品比价基准"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_expiry_warning).visibility)
        assertTrue(a.text(R.id.tv_expiry_waste_detail).contains("预计浪费"))
        assertTrue(a.text(R.id.tv_eval_receipt).startsWith("核验回执 STK-"))

        // 2 包：在效期内
        a.set(R.id.et_buy_qty to "2", R.id.et_actual_pay to "180")
        a.evaluate()
        // Two packs add 4000 g to the 2000 g remaining, 6000 g in all, which is within what 180
        // days at 100 g cover.
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_expiry_warning).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tv_expiry_safe).visibility)
        assertEquals("按安全件数加入采购（2 件）", a.text(R.id.btn_add_safe_shopping))

        a.findViewById<View>(R.id.btn_add_safe_shopping).performClick()
        idle()
        assertEquals("已加入采购清单并记录比价基准", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        val shop = BudgetStore.getShoppingPending().single()
        // The entry title combines the quantity and the amount paid, and the entry stays linked to
        // the inventory item.
        assertEquals("猫粮 ×2件 · 约 ¥180.00", shop.title)
        assertEquals(inv.id, shop.fromInventoryId)
        val hist = CaStockpileStore.getHistory().single()
        // History keeps the price per gram, 180 / 4000 = 0.045, while the ledger stores it per
        // kilogram, 45.
        assertEquals(0.045, hist.realPricePerGram, 1e-9)
        assertEquals(45.0, LedgerStore.priceRecords("猫粮").single().unitPrice, 1e-9)
        // Committing clears any saved draft.
        assertFalse(CaStockpileStore.hasDraft())

        // 再来一单：历史最低价参与比对
        val b = open().get()
        b.set(R.id.et_item_name to "猫粮", R.id.et_spec_grams to "1000", R.id.et_buy_qty to "1",
            R.id.et_actual_pay to "40", R.id.et_daily_use to "50")
        // 40 for 1000 g is 0.04 per gram, below the earlier low of 0.045.
        b.evaluate()
        assertTrue(b.text(R.id.tv_compare_conclusion).startsWith("击穿历史低价"))
    }

    @Test
    fun draftKeptOnLeaveAndRestored() {
        val first = open()
        val a = first.get()
        a.set(R.id.et_item_name to "豆腐砂", R.id.et_actual_pay to "66")
        // Pausing the screen saves the typed fields as a draft.
        first.pause()
        assertTrue(CaStockpileStore.hasDraft())

        // 只带库存 id 进入也可恢复；草稿是另一件商品，加购时不挂在这件库存上
        val inv = BudgetStore.addInventory("猫粮", 2000.0, 100.0)!!
        val b = open(inv.id).get()
        // Opening with an id but no name offers the draft.
        assertEquals(View.VISIBLE, b.findViewById<View>(R.id.ll_draft_banner).visibility)
        b.findViewById<View>(R.id.btn_restore_draft).performClick()
        assertEquals("豆腐砂" to "66", b.text(R.id.et_item_name) to b.text(R.id.et_actual_pay))
        assertEquals(View.GONE, b.findViewById<View>(R.id.ll_draft_banner).visibility)
        b.set(R.id.et_spec_grams to "1000", R.id.et_buy_qty to "1", R.id.et_daily_use to "50")
        b.evaluate()
        b.findViewById<View>(R.id.btn_add_safe_shopping).performClick()
        idle()
        // The restored draft is a different item, so the new entry carries no inventory id.
        assertNull(BudgetStore.getShoppingPending().single().fromInventoryId)
        // 从库存卡片带品名进入时不提示旧草稿
        assertEquals(View.GONE, open(name = "猫粮").get().findViewById<View>(R.id.ll_draft_banner).visibility)
    }

    /**
     * Builds a request for a 1000 g item using positional arguments; the default pay of 50 prices
     * it at 0.05 per gram.
     */
    private fun req(
        qty: Int = 1, list: Double = 0.0, pay: Double = 50.0, gift: Double = 0.0, remain: Double = 0.0,
        daily: Double = 10.0, days: Int = 100, avg: Double? = null, min: Double? = null,
    ) = StockpileEvalRequest("粮", 1000.0, qty, list, pay, gift, remain, daily, days, avg, min)

    @Test
    fun evaluateStockpileMath() = runBlocking {
        val api = CaMockLedgerApi
        // 1000g+200g 赠品，余 300g，可吃 100×10=1000g → 超 500g，按 ¥50/1200g 计损失
        val over = api.evaluateStockpile(req(list = 30.0, gift = 200.0, remain = 300.0))
        assertTrue(over.isOverExpiryRisk)
        assertEquals(500.0, over.wastedGrams, 1e-9)
        // The loss is the wasted grams at the per-gram cost of everything received: 500 × 50 /
        // 1200 ≈ 20.83.
        assertEquals(500.0 * 50 / 1200, over.wastedAmount, 1e-9)
        assertEquals(0, over.maxSafeQty) // (1000-300-200)/1000 取整
        assertEquals(0, over.discountRatePercent) // 标价低于实付时归零
        // Two 1000 g packs over 1000 days at 10 a day give a capacity of 10000 g. Nothing is
        // wasted, and 10000 / 1000 = 10 packs are safe. The list total of 125 × 2 = 250 against
        // 62.5 paid is a 75 percent discount.
        val ok = api.evaluateStockpile(req(qty = 2, list = 125.0, pay = 62.5, days = 1000))
        assertFalse(ok.isOverExpiryRisk)
        assertEquals(0.0, ok.wastedGrams, 0.0)
        assertEquals(10, ok.maxSafeQty)
        assertEquals(75, ok.discountRatePercent)
        // Zero daily use never flags an expiry risk.
        assertFalse(api.evaluateStockpile(req(daily = 0.0)).isOverExpiryRisk)

        // 历史比对：最低价 2% 以内、低于均价、高于均价、无历史
        assertTrue(api.evaluateStockpile(req(min = 0.0495, avg = 0.06)).compareConclusion.startsWith("击穿历史低价"))
        // 0.05 is more than 2 percent over the 0.04 minimum but below the 0.1 average.
        assertTrue(api.evaluateStockpile(req(min = 0.04, avg = 0.1)).compareConclusion.startsWith("低于历史均价"))
        // 0.05 is above the 0.045 average.
        assertTrue(api.evaluateStockpile(req(min = 0.04, avg = 0.045)).compareConclusion.startsWith("略高于历史均价"))
        // Without history, the conclusion quotes the price per kilogram: 0.05 × 1000 = 50.
        assertTrue(api.evaluateStockpile(req()).compareConclusion.contains("¥50.00/kg"))
    }

    @Test
    fun stockpileHistoryStats() {
        fun rec(name: String, perGram: Double) = CaStockpileStore.StockpileHistory(
            name + perGram, name, 1000.0, 1, 1.0, 0.0, perGram, 0L, 1, "T", 0L)
        // No history gives a null pair.
        assertEquals(null to null, CaStockpileStore.historyStatsFor("猫粮"))
        CaStockpileStore.addHistoryAndPrice(rec("猫粮 2kg", 0.04))
        CaStockpileStore.addHistoryAndPrice(rec("猫粮", 0.06))
        CaStockpileStore.addHistoryAndPrice(rec("罐头", 0.01))
        // 名称双向包含匹配，均价为逐条平均
        val (avg, min) = CaStockpileStore.historyStatsFor(" 猫粮 ")
        // The trimmed name matches both cat-food records but not the canned one, giving (0.04 +
        // 0.06) / 2 = 0.05 and a minimum of 0.04.
        assertEquals(0.05, avg!!, 1e-9)
        assertEquals(0.04, min!!, 1e-9)
        // Matching ignores case, so only the record containing the lower-case form matches.
        assertEquals(0.04 to 0.04, CaStockpileStore.historyStatsFor("2KG"))
        // A blank name matches nothing.
        assertEquals(null to null, CaStockpileStore.historyStatsFor(" "))
        repeat(40) { CaStockpileStore.addHistoryAndPrice(rec("粮$it", 0.1)) }
        // History keeps at most 40 records, so after 43 adds the earlier ones, the canned record
        // among them, are gone.
        assertEquals(40, CaStockpileStore.getHistory().size)
        assertNull(CaStockpileStore.getHistory().find { it.itemName == "罐头" })
    }
}
