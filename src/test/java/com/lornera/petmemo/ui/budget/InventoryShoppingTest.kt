/*
 * Drives the inventory, shopping and price screens of MainActivity through clicks, then checks
 * BudgetStore's stock and shopping rules by calling it directly. The controller is built once per
 * test instance but only set up when a test opens a tab. Every click drains the main looper, and
 * settlements also advance the clock a second so delayed work finishes. Views without ids are
 * found by walking the view tree depth-first and matching text prefixes. State flows across
 * screens: an inventory item can seed a shopping entry with its id, buying that entry writes a
 * bill and can refill stock, and the price sheet records quotes in LedgerStore.
 */
package com.lornera.petmemo.ui.budget

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.ui.budget.ledger.StockpileCalcActivity
import com.lornera.petmemo.ui.main.MainActivity
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaStockpileStore
import com.lornera.petmemo.util.LedgerStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class InventoryShoppingTest {

    /**
     * Not set up here; openTab or the test itself calls setup before any view is read.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity: MainActivity get() = controller.get()

    // 余量按整 24 小时计、开封日取当地零点：换夏令时那几天会差一天，故在无夏令时的时区里测
    private val zone = TimeZone.getDefault()
    /**
     * Runs before each test. The saved zone was read when the instance was built, before this
     * change.
     */
    @Before fun fixZone() = TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"))
    @After fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * idleFor moves the looper clock forward by the given seconds, so work posted with a delay
     * runs; with 0 it only drains what is already due.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun click(v: View) { v.performClick(); idle() }

    /**
     * Sets up the activity before clicking the tab, so a test calls this only once.
     */
    private fun openTab(id: Int) { controller.setup(); click(activity.findViewById(id)) }

    /**
     * Collects every view of cls in pre-order: the root first, then each child subtree in child
     * order.
     */
    private fun <T : View> all(root: View, cls: Class<T>): List<T> = buildList {
        if (cls.isInstance(root)) add(cls.cast(root)!!)
        if (root is ViewGroup) (0 until root.childCount).forEach { addAll(all(root.getChildAt(it), cls)) }
    }

    /**
     * Throws when no TextView starts with prefix, so a bare call also asserts that the text is
     * shown.
     */
    private fun byText(root: View, prefix: String): TextView =
        all(root, TextView::class.java).first { it.text.startsWith(prefix) }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun fill(d: Dialog, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, s) -> d.findViewById<EditText>(id).setText(s) }

    @Test
    fun inventoryTab_addsStockTiersBadgeToShoppingAndCalculator() {
        openTab(R.id.tab_shopping)
        click(activity.findViewById(R.id.tab_inventory))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_inv_empty).visibility)

        click(activity.findViewById(R.id.btn_add_inventory))
        val d = dialog()
        fill(d, R.id.et_inv_name to "冻干", R.id.et_inv_pkg to "300", R.id.et_inv_daily to "100")
        // A pack of 300 with daily use of 100 leaves 300 / 100 = 3 days.
        click(d.findViewById(R.id.btn_form_ok))
        assertFalse(d.isShowing)
        click(activity.findViewById(R.id.btn_prefab_food)) // 2000 / 80 = 25 天

        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_inv_empty).visibility)
        // Three days counts as urgent and 25 days as soon, so nothing is in the ok tier.
        assertEquals(listOf("1", "1", "0"), listOf(R.id.tv_tier_urgent_count, R.id.tv_tier_soon_count, R.id.tv_tier_ok_count)
            .map { activity.findViewById<TextView>(it).text.toString() })
        val list = activity.findViewById<ViewGroup>(R.id.ll_inventory)
        // Keeps only children that hold a name view, dropping any other views in the list
        // container.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(R.id.tv_inv_name) != null }
        // The hand-added item's name is shown with a unit suffix appended; the preset item shows
        // its name alone.
        assertEquals(listOf("冻干 · 克", "主粮"), rows.map { it.findViewById<TextView>(R.id.tv_inv_name).text.toString() })
        assertTrue(rows[0].findViewById<TextView>(R.id.tv_inv_remain).text.contains("还剩 3 天"))
        assertTrue(rows[1].findViewById<TextView>(R.id.tv_inv_remain).text.contains("还剩 25 天"))

        click(rows[0].findViewById(R.id.btn_to_shopping))
        // Exactly one shopping entry results. It carries the item's display name and the id of the
        // inventory item it came from.
        val pending = BudgetStore.getShoppingPending().single()
        assertEquals("冻干 · 克", pending.title)
        val ids = BudgetStore.getInventory().associate { it.name to it.id }
        assertEquals(ids["冻干 · 克"], pending.fromInventoryId)

        // 切到已开过的采购 Tab：清单随即重绘，余量不足 5 天的库存 Tab 亮角标
        click(activity.findViewById(R.id.tab_shopping))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_shop_empty).visibility)
        byText(activity.findViewById(R.id.ll_shopping), "冻干 · 克")
        val tab = activity.findViewById<ViewGroup>(R.id.tab_inventory)
        // The badge is the inventory tab's last child.
        assertEquals(View.VISIBLE, tab.getChildAt(tab.childCount - 1).visibility)
        click(activity.findViewById(R.id.tab_inventory))

        // rows were captured earlier and still belong to the inventory list after switching tabs
        // back.
        click(rows[1].findViewById(R.id.btn_to_stockpile))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(StockpileCalcActivity::class.java.name, started.component!!.className)
        // The calculator receives the preset item's id as an intent extra.
        assertEquals(ids["主粮"], started.getStringExtra("extra_inventory_id"))
    }

    @Test
    fun shoppingTab_addsBuysUndoesTemplateAndSettlesTwo() {
        openTab(R.id.tab_shopping)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_shop_empty).visibility)

        click(activity.findViewById(R.id.btn_add_shopping))
        fill(dialog(), R.id.et_shop_title to "猫砂")
        click(dialog().findViewById(R.id.btn_form_ok))
        click(activity.findViewById(R.id.btn_template_month))
        val sheet = activity.supportFragmentManager.findFragmentByTag("ShoppingTemplateSheet")!!
        // The monthly template adds three items at once, so with the hand-added one there are four
        // pending entries and four rows.
        click(byText(sheet.requireView(), "一键加入采购清单（3 项）"))
        assertEquals(4, BudgetStore.getShoppingPending().size)
        val list = activity.findViewById<ViewGroup>(R.id.ll_shopping)
        assertEquals(4, list.childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ll_shop_empty).visibility)

        // 买下「猫砂」不补库存，仍记 89 元用品账，再撤销
        val cat = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_shop_title).text.startsWith("猫砂") }
        click(cat.findViewById(R.id.btn_shop_bought))
        fill(dialog(), R.id.et_settle_total to "89")
        // Unticking replenish keeps stock unchanged while the purchase is still booked as a supply
        // bill.
        dialog().findViewById<CheckBox>(R.id.cb_settle_replenish).isChecked = false
        click(dialog().findViewById(R.id.btn_form_ok))
        // Advances one second so delayed settlement work and its toast complete.
        idle(1)
        // The receipt toast starts with a fixed prefix followed by a generated code.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已核销，回执 SHP1-"))
        val bill = BudgetStore.getBills().single()
        assertEquals(89.0, bill.amount, 0.0)
        assertEquals(BudgetCategory.SUPPLY, bill.category)
        assertEquals(3, BudgetStore.getShoppingPending().size)
        // The bought row's undo text restores the entry and removes the bill it created.
        click(byText(list, "已买「猫砂"))
        assertEquals(4, BudgetStore.getShoppingPending().size)
        assertTrue(BudgetStore.getBills().isEmpty())

        // 勾选两项一起核销，补库存并记效期
        val boxes = all(list, CheckBox::class.java)
        // The first two checkboxes in tree order are ticked directly, without clicking.
        boxes[0].isChecked = true
        boxes[1].isChecked = true
        val settle = activity.findViewById<TextView>(R.id.btn_settle_selected)
        assertEquals("核销已选（2 项）", settle.text.toString())
        click(settle)
        fill(dialog(), R.id.et_settle_total to "200")
        // Replenish is left at its default here, so both settled items go into stock.
        click(dialog().findViewById(R.id.btn_form_ok))
        idle(1)
        assertEquals(2, BudgetStore.getShoppingPending().size)
        assertEquals(View.GONE, settle.visibility)
        // Both items settle into one bill whose note counts the items.
        assertEquals("采购核销 2项", BudgetStore.getBills().single().note)
        val stock = BudgetStore.getInventory()
        assertEquals(2, stock.size)
        // Each refilled item also gets an expiry recorded in CaStockpileStore.
        stock.forEach { assertNotNull(CaStockpileStore.getInventoryExpiry(it.id)) }
    }

    @Test
    fun priceSheet_samplesTwoChannelsCheapestDeleteAndEmptyNameRefused() {
        openTab(R.id.tab_shopping)
        click(activity.findViewById(R.id.btn_price_compare))
        val v = activity.supportFragmentManager.findFragmentByTag("PriceCompareSheet")!!.requireView()
        // The sheet opens with five sample quotes already stored.
        assertEquals(5, LedgerStore.allPriceRecords().size)
        assertTrue(v.findViewById<TextView>(R.id.tv_price_list).text.startsWith("共 2 个商品 · 5 条报价"))

        val record = v.findViewById<View>(R.id.btn_record_price)
        v.findViewById<EditText>(R.id.et_amount).setText("50")
        click(record)
        // A quote without a name is refused and nothing is stored.
        assertEquals("请填写商品名称", ShadowToast.getTextOfLatestToast())
        assertEquals(5, LedgerStore.allPriceRecords().size)

        v.findViewById<EditText>(R.id.et_item_name).setText("鸡胸冻干")
        v.findViewById<EditText>(R.id.et_note).setText("京东自营")
        v.findViewById<EditText>(R.id.et_amount).setText("59")
        click(record)
        v.findViewById<EditText>(R.id.et_note).setText("拼多多")
        v.findViewById<EditText>(R.id.et_amount).setText("45.5")
        click(record)
        // The second, lower quote is reported as the current lowest.
        assertEquals("已记录，当前最低价", ShadowToast.getTextOfLatestToast())
        assertEquals(2, LedgerStore.priceRecords("鸡胸冻干").size)

        // 最低价标在拼多多一行
        val cheapRow = byText(v, "拼多多").parent as ViewGroup
        // The row holding the cheaper channel carries the lowest tag and its price with two
        // decimals.
        assertTrue(all(cheapRow, TextView::class.java).map { it.text.toString() }.containsAll(listOf("最低", "¥45.50")))
        val jdRow = byText(v, "京东自营 ·").parent as ViewGroup
        assertFalse(all(jdRow, TextView::class.java).any { it.text == "最低" })
        // Deleting the dearer quote leaves only the cheaper channel for this item.
        click(all(jdRow, TextView::class.java).first { it.text == "删除" })
        assertEquals(listOf("拼多多"), LedgerStore.priceRecords("鸡胸冻干").map { it.channel })
        // The counts include the samples: two sample items plus this one make 3, and five sample
        // quotes plus the one kept quote make 6.
        assertTrue(v.findViewById<TextView>(R.id.tv_price_list).text.startsWith("共 3 个商品 · 6 条报价"))
    }

    @Test
    fun budgetStoreStockAndShoppingRules() {
        controller.setup()
        // One day in milliseconds.
        val day = 86_400_000L
        val item = BudgetStore.addInventory("猫粮", 2000.0, 65.0, System.currentTimeMillis() - 10 * day)!!
        // Ten days at 65 a day leave 2000 − 650 = 1350, and 1350 / 65 ≈ 20.8 is shown as 20 whole
        // days.
        assertEquals(20, BudgetStore.remainDays(item))
        assertEquals(1350.0, BudgetStore.remainAmount(item), 0.0)
        // A blank name or zero daily use is refused with null.
        assertNull(BudgetStore.addInventory(" ", 1.0, 1.0))
        assertNull(BudgetStore.addInventory("x", 1.0, 0.0))
        // Opened 30 days ago at 50 a day, the 100 pack would be 1400 short.
        val empty = BudgetStore.addInventory("旧罐", 100.0, 50.0, System.currentTimeMillis() - 30 * day)!!
        assertEquals(0, BudgetStore.remainDays(empty))
        // Remaining days and remaining amount both floor at 0.
        assertEquals(0.0, BudgetStore.remainAmount(empty), 0.0)

        // 无 id 时按名称匹配并重置开封日；匹配不到则按默认包装新建
        val back = BudgetStore.replenishInventoryFromShopping(null, "猫粮 · 口粮", 123L)!!
        // With no id, the part of the title before " · " matches the existing item, which is
        // refilled rather than duplicated.
        assertEquals(item.id, back.id)
        // Resetting the open date gives a full pack again: 2000 / 65 ≈ 30.8, shown as 30.
        assertEquals(30, BudgetStore.remainDays(back))
        // A non-zero expiry is stored against the item.
        assertEquals(123L, CaStockpileStore.getInventoryExpiry(item.id))
        val fresh = BudgetStore.replenishInventoryFromShopping("unknown", "猫砂 · 用品", 0L)!!
        assertEquals("猫砂", fresh.name)
        // The new item gets a pack of 2000 and daily use of 65.
        assertEquals(2000.0 to 65.0, fresh.packageAmount to fresh.dailyUse)
        // An expiry of 0 is not stored, so the lookup stays null.
        assertNull(CaStockpileStore.getInventoryExpiry(fresh.id))

        // 标记购入记账 + 开新包，撤销时删掉账单
        val shop = BudgetStore.addShoppingFromInventory(empty.id, "旧罐")!!
        val bill = BudgetStore.markShoppingBought(shop.id, 30.0, openNewInventoryPack = true)!!
        assertEquals(BudgetCategory.SUPPLY, bill.category)
        // Opening a new pack resets the empty item: 100 / 50 = 2 days.
        assertEquals(2, BudgetStore.remainDays(BudgetStore.getInventory().first { it.id == empty.id }))
        // An unknown shopping id books nothing and returns null.
        assertNull(BudgetStore.markShoppingBought("none"))
        assertTrue(BudgetStore.undoShoppingBought(shop.id))
        // Undo works once; a second undo of the same entry reports false.
        assertFalse(BudgetStore.undoShoppingBought(shop.id))
        assertTrue(BudgetStore.getBills().isEmpty())
        assertNull(BudgetStore.addShopping("  "))
    }
}
