/*
 * Gives the app's pet bookkeeping screens one object for bills, budget, category caps, stock,
 * shopping, the pet fund and repeating bills, mostly by forwarding to BudgetStore and turning its
 * BudgetBill values into LedgerBill with the category stored as an enum name string. Price records
 * and monthly reports are stored separately, as Gson-encoded JSON lists under two MMKVStore keys.
 * Every read decodes the whole list and every write re-encodes it, so nothing is cached in memory.
 * Month keys are "yyyy-MM" strings, which spentOf and categorySpent split into a year and a
 * zero-based month index for BudgetStore. buildMonthlyReport combines these reads and then
 * replaces any cached report for the same month.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.BudgetBill
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.BudgetRepeat
import com.lornera.petmemo.data.CategoryCap
import com.lornera.petmemo.data.FundAccount
import com.lornera.petmemo.data.LedgerBill
import com.lornera.petmemo.data.MonthlyReport
import com.lornera.petmemo.data.PriceRecord
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * 养宠记账 · 统一门面。
 *
 * 把 [BudgetStore] 的账单、预算、品类上限、备货、采购、基金与周期账单包装成统一接口；
 * 比价记录与月度报告由 [MMKVStore] 独立持久化。
 */
object LedgerStore {

    // ═════════════════════════════════════════════
    //  账单 / 预算
    // ═════════════════════════════════════════════
    fun monthlyBudget(): Double = BudgetStore.getMonthBudget()
    fun setMonthlyBudget(v: Double) { BudgetStore.setMonthBudget(v) }

    /**
     * Every stored bill is converted first and then filtered in memory. A null month or petId
     * skips that filter, so calling bills() with no arguments returns all bills.
     */
    fun bills(month: String? = null, petId: String? = null): List<LedgerBill> {
        val all = BudgetStore.getBills().map { it.toLedger() }
        return all
            .let { b -> if (month != null) b.filter { monthKey(it.date) == month } else b }
            .let { b -> if (petId != null) b.filter { it.petId == petId } else b }
    }

    fun upsertBill(bill: LedgerBill) {
        // A category string that matches no BudgetCategory constant is stored as OTHER instead of
        // throwing.
        val enum = runCatching { BudgetCategory.valueOf(bill.category) }
            .getOrDefault(BudgetCategory.OTHER)
        // Whether to insert or update depends only on whether a stored bill has the same id. On
        // insert, addBill receives no id, so the stored entry carries whatever id addBill assigns.
        val existing = BudgetStore.getBills().firstOrNull { it.id == bill.id }
        if (existing == null) {
            BudgetStore.addBill(bill.amount, enum, bill.date, bill.note)
        } else {
            // copy keeps every stored field except these four, so fields that LedgerBill does not
            // carry are not overwritten.
            BudgetStore.updateBill(existing.copy(amount = bill.amount, category = enum, dateMillis = bill.date, note = bill.note))
        }
    }
    fun deleteBill(id: String) { BudgetStore.deleteBill(id) }

    /** 按月聚合支出（month 形如 yyyy-MM） */
    fun spentOf(month: String): Double {
        // Returns 0.0 for a key without exactly one dash or with a non-numeric part.
        val parts = month.split("-")
        if (parts.size != 2) return 0.0
        val y = parts[0].toIntOrNull() ?: return 0.0
        val mIndex1 = parts[1].toIntOrNull() ?: return 0.0
        // BudgetStore takes a zero-based month index, matching Calendar, so month "03" is passed
        // as 2.
        return BudgetStore.spentInMonth(y, mIndex1 - 1)
    }

    /**
     * 按品类聚合给定月份支出。
     * 返回 [BudgetCategory.name] -> 支出金额 Map。
     */
    fun categorySpent(month: String): Map<String, Double> {
        val parts = month.split("-")
        if (parts.size != 2) return emptyMap()
        val y = parts[0].toIntOrNull() ?: return emptyMap()
        val mIndex1 = parts[1].toIntOrNull() ?: return emptyMap()
        // The map has one entry for every category in BudgetCategory.ALL, including categories
        // with zero spend.
        return BudgetCategory.ALL.associate { code ->
            code.name to BudgetStore.spentInCategoryInMonth(code, y, mIndex1 - 1)
        }
    }

    // ═════════════════════════════════════════════
    //  品类占比上限
    // ═════════════════════════════════════════════
    fun caps(): List<CategoryCap> = BudgetCategory.ALL.map { cat ->
        CategoryCap(category = cat.name, limit = BudgetStore.getCap(cat))
    }
    fun setCaps(caps: List<CategoryCap>) {
        // Caps whose category name matches no constant are skipped; return@forEach only moves on
        // to the next element.
        caps.forEach { c ->
            val cat = runCatching { BudgetCategory.valueOf(c.category) }.getOrNull() ?: return@forEach
            BudgetStore.setCap(cat, c.limit)
        }
    }

    // ═════════════════════════════════════════════
    //  备货看板（委托 BudgetStore 库存）
    // ═════════════════════════════════════════════
    fun stockItems(): List<BudgetStore.InventoryItem> = BudgetStore.getInventory()
    fun upsertStock(item: BudgetStore.InventoryItem) {
        val existing = BudgetStore.getInventory().firstOrNull { it.id == item.id }
        // 已存在同 id 的条目时不做改动
        if (existing == null) {
            // The new item gets whatever id addInventory assigns, not item.id.
            BudgetStore.addInventory(item.name, item.packageAmount, item.dailyUse, item.openDate)
        }
    }
    fun deleteStock(id: String) {
    }
    fun stockDays(item: BudgetStore.InventoryItem): Int = BudgetStore.remainDays(item)

    // ═════════════════════════════════════════════
    //  待采购 + 已买清单（委托 BudgetStore 采购）
    // ═════════════════════════════════════════════
    fun shoppingItems(): List<BudgetStore.ShoppingItem> =
        BudgetStore.getShoppingPending() + BudgetStore.getShoppingBoughtRecent(50)

    fun shoppingSubtotal(): Double = BudgetStore.getShoppingPending().size * 0.0

    // ═════════════════════════════════════════════
    //  比价记录（MMKVStore 独立持久化）
    // ═════════════════════════════════════════════

    private val gson: Gson = Gson()
    private const val KEY_PRICE = "ca_price_records"

    /**
     * Blank storage, JSON that fails to parse, or JSON that decodes to null all give an empty
     * list, so callers see no exception from bad stored data.
     */
    private fun loadPrices(): List<PriceRecord> {
        val json = MMKVStore.getString(KEY_PRICE)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<PriceRecord>>() {}.type
        return runCatching { gson.fromJson<List<PriceRecord>>(json, type) }.getOrNull() ?: emptyList()
    }

    /**
     * Matches on a case-insensitive substring; an empty name matches every record.
     */
    fun priceRecords(name: String): List<PriceRecord> =
        loadPrices().filter { it.name.contains(name, ignoreCase = true) }

    fun allPriceRecords(): List<PriceRecord> = loadPrices()

    fun addPrice(record: PriceRecord) {
        val list = loadPrices().toMutableList()
        // Inserting at index 0 keeps the stored list newest-first by insertion order.
        list.add(0, record)
        MMKVStore.putString(KEY_PRICE, gson.toJson(list))
    }

    fun deletePrice(id: String) {
        // Removes every record with this id. An unknown id writes back an unchanged list.
        val list = loadPrices().filter { it.id != id }
        MMKVStore.putString(KEY_PRICE, gson.toJson(list))
    }

    fun ensureSamplePrices(): List<PriceRecord> {
        val list = loadPrices()
        // Samples are written only when nothing is stored; otherwise the existing list is returned
        // unchanged.
        if (list.isNotEmpty()) return list
        val now = System.currentTimeMillis()
        val samples = listOf(
            PriceRecord(id = UUID.randomUUID().toString(), name = "体外驱虫", channel = "拼多多百亿补贴", unitPrice = 74.0, qty = 1, date = now - 432_000_000),
            PriceRecord(id = UUID.randomUUID().toString(), name = "体外驱虫", channel = "京东自营",       unitPrice = 89.0, qty = 1, date = now - 259_200_000),
            PriceRecord(id = UUID.randomUUID().toString(), name = "体外驱虫", channel = "线下宠物医院",   unitPrice = 110.0, qty = 1, date = now - 864_000_000),
            PriceRecord(id = UUID.randomUUID().toString(), name = "主食猫粮 2kg", channel = "天猫旗舰店", unitPrice = 158.0, qty = 1, date = now - 172_800_000),
            PriceRecord(id = UUID.randomUUID().toString(), name = "主食猫粮 2kg", channel = "京东自营",   unitPrice = 172.0, qty = 1, date = now - 604_800_000),
        )
        // The samples are persisted, so later calls return the same records with the same ids.
        MMKVStore.putString(KEY_PRICE, gson.toJson(samples))
        return samples
    }

    // ═════════════════════════════════════════════
    //  养宠基金
    // ═════════════════════════════════════════════
    fun fund(): FundAccount = FundAccount(BudgetStore.getFundGoal(), BudgetStore.getFundBalance(), BudgetStore.getFundTx())
    fun setFundGoal(v: Double) { BudgetStore.setFundGoal(v) }
    /**
     * Source and note are joined into a single string, for example "A · B".
     */
    fun deposit(amount: Double, source: String, note: String) { BudgetStore.depositFund(amount, "$source · $note") }
    fun withdraw(amount: Double, note: String) { BudgetStore.withdrawFund(amount, note) }
    fun fundCoverMonths(): Double {
        // This month's MED spending serves as the monthly figure, floored at 1.0, so a month with
        // no medical bills passes 1.0 rather than 0.
        val avgMed = BudgetStore.spentInCategoryThisMonth(BudgetCategory.MED).coerceAtLeast(1.0)
        return LedgerCalculator.coverMonths(BudgetStore.getFundBalance(), avgMed)
    }

    // ═════════════════════════════════════════════
    //  周期账单
    // ═════════════════════════════════════════════
    fun repeatBills(): List<BudgetRepeat> = BudgetStore.getRepeats()
    fun upsertRepeat(bill: BudgetRepeat) {
        val existing = BudgetStore.getRepeats().firstOrNull { it.id == bill.id }
        // A new repeat gets whatever id addRepeat assigns. An existing one is replaced by the
        // whole passed object.
        if (existing == null) BudgetStore.addRepeat(bill.title, bill.dayOfMonth, bill.amount, bill.category)
        else BudgetStore.updateRepeat(bill)
    }
    fun deleteRepeat(id: String) { BudgetStore.deleteRepeat(id) }

    // ═════════════════════════════════════════════
    //  月度报告（本地缓存）
    // ═════════════════════════════════════════════

    private const val KEY_REPORT = "ca_monthly_report"

    /**
     * Decodes the same way as loadPrices, with the same empty-list fallbacks.
     */
    private fun loadReports(): List<MonthlyReport> {
        val json = MMKVStore.getString(KEY_REPORT)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<MonthlyReport>>() {}.type
        return runCatching { gson.fromJson<List<MonthlyReport>>(json, type) }.getOrNull() ?: emptyList()
    }

    fun monthlyReport(month: String): MonthlyReport? =
        loadReports().firstOrNull { it.month == month }

    /**
     * 汇总给定月份的支出 / 各品类 / 环比，缓存到本地。
     * 当月无支出时返回 null。
     */
    fun buildMonthlyReport(month: String): MonthlyReport? {
        val spent = spentOf(month)
        // A month with no spending, or a malformed key (for which spentOf returns 0.0), returns
        // null and leaves the cache untouched.
        if (spent <= 0.0) return null

        val budget = monthlyBudget()
        val byCategory = categorySpent(month)

        val now = Calendar.getInstance()
        val parts = month.split("-")
        val y = parts.getOrNull(0)?.toIntOrNull() ?: now.get(Calendar.YEAR)
        // Converts the month to a zero-based index, so "03" becomes 2 for shiftMonth.
        val mIdx0 = (parts.getOrNull(1)?.toIntOrNull() ?: (now.get(Calendar.MONTH) + 1)) - 1
        // Returns the previous month as a (year, zero-based month) pair; first is the year and
        // second is the month index.
        val prev = BudgetStore.shiftMonth(y, mIdx0, -1)
        val prevSpent = BudgetStore.spentInMonth(prev.first, prev.second)
        val mom = LedgerCalculator.momDelta(spent, prevSpent)

        // The three highest-amount bills of the month, or fewer if the month has fewer bills.
        val topBills = bills(month = month)
            .sortedByDescending { it.amount }
            .take(3)

        val report = MonthlyReport(
            id = UUID.randomUUID().toString(),
            month = month,
            total = spent,
            budget = budget,
            categoryBreakdown = byCategory,
            momDelta = mom,
            topItems = topBills,
            summary = "本月共支出 ${LedgerCalculator.formatAmount(spent)}" +
                "，预算 ${LedgerCalculator.formatAmount(budget)}。",
            generatedAt = System.currentTimeMillis(),
        )

        val list = loadReports().toMutableList()
        // Removing the old entry first keeps at most one report per month, with the newest at the
        // front.
        list.removeAll { it.month == month }
        list.add(0, report)
        MMKVStore.putString(KEY_REPORT, gson.toJson(list))
        return report
    }

    fun exportMonthlyReport(month: String): String {
        // Each export rebuilds and re-caches the report, so it gets a new id and generatedAt. An
        // empty string means the month had no spending.
        val r = buildMonthlyReport(month) ?: return ""
        return r.summary
    }

    // ═════════════════════════════════════════════
    //  就诊归因（复用账单）
    // ═════════════════════════════════════════════
    fun medicalCosts(petId: String, since: Long): List<LedgerBill> =
        bills().filter { it.category == "MED" && it.date >= since && it.petId.let { id -> id.isNullOrBlank() || id == petId } }

    /** 将医疗支出按子类（subCategory）分组汇总 */
    fun attribution(petId: String, since: Long): Map<String, Double> {
        // Bills without a subCategory are summed under "其他".
        return medicalCosts(petId, since)
            .groupBy { it.subCategory ?: "其他" }
            .mapValues { (_, list) -> list.sumOf { it.amount } }
    }

    // ═════════════════════════════════════════════
    //  单价反算工具
    // ═════════════════════════════════════════════
    fun unitCostByWeight(pricePerKg: Double, monthlyKg: Double) =
        LedgerCalculator.unitCostByWeight(pricePerKg, monthlyKg)
    fun unitCostByPetCount(total: Double, petCount: Int) =
        LedgerCalculator.unitCostByPetCount(total, petCount)
    fun unitCostByDay(total: Double, petCount: Int) =
        LedgerCalculator.unitCostByDay(total, petCount)

    // ═════════════════════════════════════════════
    //  辅助
    // ═════════════════════════════════════════════
    fun currentMonthKey(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1. Locale.CHINA fixes the digit formatting.
        return "%04d-%02d".format(Locale.CHINA, c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1)
    }

    /**
     * Returns how many entries were added. Bills, stock and shopping are seeded only when their
     * store is empty, but the price record is added on every call, so the result ranges from 1 to
     * 17 (12 + 2 + 2 + 1).
     */
    fun seedSample(): Int {
        var sum = 0
        if (BudgetStore.getBills().isEmpty()) {
            setMonthlyBudget(2000.0)
            val now = System.currentTimeMillis()
            val cats = BudgetCategory.ALL
            var i = 0
            // Bill i gets amount 80 + 15·i (80 for i = 0, 245 for i = 11), cycles through the
            // categories and is dated i fixed steps before now.
            while (i < 12) {
                BudgetStore.addBill(
                    amount = 80.0 + i * 15,
                    category = cats[i % cats.size],
                    dateMillis = now - i * 86_400_000L,
                    note = "示例账单 $i",
                )
                i++
                sum++
            }
        }
        if (BudgetStore.getInventory().isEmpty()) {
            BudgetStore.addInventory("猫粮 2kg", packageAmount = 2000.0, dailyUse = 65.0)
            BudgetStore.addInventory("罐头",     packageAmount = 400.0, dailyUse = 40.0)
            sum += 2
        }
        if (BudgetStore.getShoppingPending().isEmpty()) {
            BudgetStore.addShopping("驱虫药补货")
            BudgetStore.addShopping("猫砂")
            sum += 2
        }
        val sampleRec = PriceRecord(
            id = UUID.randomUUID().toString(),
            name = "体外驱虫",
            channel = "网上商城",
            unitPrice = 89.0,
            qty = 1,
            date = System.currentTimeMillis(),
        )
        addPrice(sampleRec)
        sum += 1
        return sum
    }

    // ═════════════════════════════════════════════
    //  内部转换
    // ═════════════════════════════════════════════
    private fun monthKey(millis: Long): String {
        // Calendar.getInstance uses the default time zone, so a bill near a month boundary is
        // bucketed by local time.
        val ca = Calendar.getInstance().apply { timeInMillis = millis }
        return "%04d-%02d".format(Locale.CHINA, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH) + 1)
    }

    /**
     * Copies five fields, with the enum's name as the category and dateMillis as date.
     */
    private fun BudgetBill.toLedger(): LedgerBill =
        LedgerBill(id = id, amount = amount, category = category.name, note = note, date = dateMillis)
}
