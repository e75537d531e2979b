/*
 * Stores a pet budget in MMKVStore as plain strings: a monthly budget and per-category caps, a
 * bill list, recurring bills with per-month paid flags, a reserve fund with its transaction log,
 * and inventory and shopping lists. Each list is one Gson JSON string, and every change loads the
 * whole list, edits a copy and writes it back. When the object is first used, legacy keys are
 * copied forward and missing settings get defaults. The sections feed each other: fund withdrawals
 * and shopping purchases can add bills, and undoing a purchase deletes its bill again.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.BudgetBill
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.BudgetRepeat
import com.lornera.petmemo.data.FundTx
import com.lornera.petmemo.data.FundTxType
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/** 本地记账：账单 CRUD + 月度预算 + 重复账单 + 备用金（MMKV，支持按年月查看历史） */
object BudgetStore {

    /**
     * One shared Gson instance does all list and map (de)serialization; the TypeToken in each
     * loader supplies the generic element type.
     */
    private val gson = Gson()

    private const val KEY_MONTH_BUDGET = "ca_monthly_budget"
    /**
     * Category caps use one key per category, built by capKey from this prefix plus the lowercased
     * enum name.
     */
    private const val KEY_CAP_PREFIX = "ca_cap_"
    private const val KEY_BILLS = "ca_bills"

    private const val DEFAULT_MONTH_BUDGET = 1500.0

    /**
     * Used both to seed missing caps and as the fallback when a stored cap doesn't parse. getValue
     * throws for a category missing here, so every entry in BudgetCategory.ALL needs one.
     */
    private val defaultCaps = mapOf(
        BudgetCategory.FOOD to 600.0,
        BudgetCategory.MED to 400.0,
        BudgetCategory.SUPPLY to 300.0,
        BudgetCategory.OTHER to 200.0,
    )

    /**
     * Property initializers and init blocks run in source order, so gson and defaultCaps above are
     * ready here. The keys declared further down are const, inlined at compile time, so they are
     * usable too.
     */
    init {
        // Migration must come before defaults: ensureDefaults would otherwise write the new keys
        // first, and migration skips any key that already exists.
        migrateLegacyKeys()
        ensureDefaults()
    }

    private fun migrateLegacyKeys() {
        val pairs = listOf(
            "budget_month_budget" to KEY_MONTH_BUDGET,
            "budget_bills" to KEY_BILLS,
            "budget_repeats" to KEY_REPEATS,
            "budget_fund_goal" to KEY_FUND_GOAL,
            "budget_fund_balance" to KEY_FUND_BALANCE,
            "budget_fund_tx" to KEY_FUND_TX,
            "budget_repeat_paid" to KEY_REPEAT_PAID,
            "budget_inventory" to KEY_INVENTORY,
            "budget_shopping" to KEY_SHOPPING,
        )
        // Copies only when the new key is absent and the old one is present, so running again
        // changes nothing. Old keys are left in place.
        for ((old, new) in pairs) {
            if (!MMKVStore.contains(new) && MMKVStore.contains(old)) {
                MMKVStore.putString(new, MMKVStore.getString(old))
            }
        }
        // Legacy caps used a "budget_cap_" prefix with the same lowercased enum name, so each
        // category maps one to one onto its new key.
        for (c in BudgetCategory.ALL) {
            val legacy = "budget_cap_${c.name.lowercase()}"
            val key = capKey(c)
            if (!MMKVStore.contains(key) && MMKVStore.contains(legacy)) {
                MMKVStore.putString(key, MMKVStore.getString(legacy))
            }
        }
    }

    private fun ensureDefaults() {
        // The fund balance is seeded with "0", so a fresh install reads a balance of 0.0.
        if (!MMKVStore.contains(KEY_MONTH_BUDGET)) {
            MMKVStore.putString(KEY_MONTH_BUDGET, DEFAULT_MONTH_BUDGET.toString())
        }
        for (c in BudgetCategory.ALL) {
            val key = capKey(c)
            if (!MMKVStore.contains(key)) {
                MMKVStore.putString(key, defaultCaps.getValue(c).toString())
            }
        }
        if (!MMKVStore.contains(KEY_FUND_GOAL)) {
            MMKVStore.putString(KEY_FUND_GOAL, DEFAULT_FUND_GOAL.toString())
        }
        if (!MMKVStore.contains(KEY_FUND_BALANCE)) {
            MMKVStore.putString(KEY_FUND_BALANCE, "0")
        }
    }

    // ---------- 月度预算 / 分类上限 ----------

    fun getMonthBudget(): Double =
        MMKVStore.getString(KEY_MONTH_BUDGET).toDoubleOrNull() ?: DEFAULT_MONTH_BUDGET

    /**
     * Only positive amounts are accepted; anything else throws IllegalArgumentException before
     * anything is written.
     */
    fun setMonthBudget(amount: Double) {
        require(amount > 0) { "month budget must be positive" }
        MMKVStore.putString(KEY_MONTH_BUDGET, amount.toString())
    }

    /**
     * A stored value that doesn't parse as a number falls back to this category's default cap.
     */
    fun getCap(category: BudgetCategory): Double {
        val key = capKey(category)
        return MMKVStore.getString(key).toDoubleOrNull() ?: defaultCaps.getValue(category)
    }

    fun setCap(category: BudgetCategory, amount: Double) {
        require(amount > 0) { "cap must be positive" }
        MMKVStore.putString(capKey(category), amount.toString())
    }

    fun getAllCaps(): Map<BudgetCategory, Double> = BudgetCategory.ALL.associateWith { getCap(it) }

    /**
     * For example, FOOD becomes "ca_cap_food".
     */
    private fun capKey(category: BudgetCategory) = "$KEY_CAP_PREFIX${category.name.lowercase()}"

    // ---------- 账单 CRUD ----------

    fun getBills(): List<BudgetBill> {
        // An empty or blank value means no bills. Malformed JSON is caught by runCatching and also
        // yields an empty list.
        val json = MMKVStore.getString(KEY_BILLS)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<BudgetBill>>() {}.type
        val list = runCatching { gson.fromJson<List<BudgetBill>>(json, type) }.getOrNull() ?: emptyList()
        // Bills come out newest first by dateMillis, whatever order they were written in.
        return list.sortedByDescending { it.dateMillis }
    }

    /** 查看月内账单（年月，0 起算月份） */
    fun getBillsInMonth(year: Int, month: Int): List<BudgetBill> =
        getBills().filter { isSameMonth(it.dateMillis, year, month) }

    /**
     * Month comes from Calendar.MONTH, which is 0-based, matching what getBillsInMonth expects.
     */
    fun getBillsInCurrentMonth(): List<BudgetBill> {
        val cal = Calendar.getInstance()
        return getBillsInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    fun getBillsInCategoryMonth(category: BudgetCategory, year: Int, month: Int): List<BudgetBill> =
        getBillsInMonth(year, month).filter { it.category == category }

    fun getBillsInCategoryThisMonth(category: BudgetCategory): List<BudgetBill> {
        val cal = Calendar.getInstance()
        return getBillsInCategoryMonth(category, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    /**
     * Each bill gets a fresh random UUID, and its note is trimmed. A non-positive amount throws
     * before anything is stored.
     */
    fun addBill(amount: Double, category: BudgetCategory, dateMillis: Long, note: String): BudgetBill {
        require(amount > 0)
        val bill = BudgetBill(
            id = UUID.randomUUID().toString(),
            amount = amount,
            category = category,
            dateMillis = dateMillis,
            note = note.trim(),
        )
        // Rewrites the whole list. Stored order doesn't matter because getBills sorts on every
        // read.
        persistBills(getBills() + bill)
        return bill
    }

    fun updateBill(bill: BudgetBill) {
        require(bill.amount > 0)
        // Replaces by id. If no stored bill has that id, the list is written back unchanged and
        // nothing is added.
        persistBills(getBills().map { if (it.id == bill.id) bill.copy(note = bill.note.trim()) else it })
    }

    fun deleteBill(id: String) {
        persistBills(getBills().filter { it.id != id })
    }

    fun duplicateBill(id: String): BudgetBill? {
        val src = getBills().find { it.id == id } ?: return null
        // The copy is dated now rather than at the source's date, so it lands in the current
        // month. Its note gets a suffix marking it as a copy.
        return addBill(src.amount, src.category, System.currentTimeMillis(), src.note + " (复制)")
    }

    /** 账单 AA：按宠物数等分拆成多份（余数计入第一只），并删除原账单 */
    fun splitBillForPets(id: String, petCount: Int): List<BudgetBill> {
        // Fewer than two pets, or an unknown id, returns an empty list and leaves the bill
        // untouched.
        if (petCount < 2) return emptyList()
        val src = getBills().find { it.id == id } ?: return emptyList()
        // Each share is rounded down to cents, and the first pet takes the rest. Example: 100
        // split 3 ways gives share = 33.33, and first = rint((100 − 66.66)·100)/100 = 33.34.
        val share = Math.floor(src.amount / petCount * 100) / 100
        val first = Math.rint((src.amount - share * (petCount - 1)) * 100) / 100
        val baseNote = src.note.ifBlank { "分摊账单" }
        val result = mutableListOf<BudgetBill>()
        // The original bill is deleted before the parts are added, so the new bills replace it and
        // keep its category and date.
        deleteBill(id)
        for (i in 0 until petCount) {
            val amt = if (i == 0) first else share
            // Parts that round to zero are skipped. Example: 0.01 split 2 ways gives first 0.01
            // and share 0.00, so only one bill is returned.
            if (!(amt > 0)) continue
            result.add(addBill(amt, src.category, src.dateMillis, "$baseNote · 宠物${i + 1}/${petCount}分摊"))
        }
        return result
    }

    fun clearBillsInCurrentMonth() {
        val cal = Calendar.getInstance()
        val y = cal.get(Calendar.YEAR)
        val m = cal.get(Calendar.MONTH)
        // Keeps every bill outside the current calendar month, including bills dated in future
        // months.
        persistBills(getBills().filter { !isSameMonth(it.dateMillis, y, m) })
    }

    fun spentInMonth(year: Int, month: Int): Double =
        getBillsInMonth(year, month).sumOf { it.amount }

    fun spentInCurrentMonth(): Double {
        val cal = Calendar.getInstance()
        return spentInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    fun spentInCategoryInMonth(category: BudgetCategory, year: Int, month: Int): Double =
        getBillsInCategoryMonth(category, year, month).sumOf { it.amount }

    fun spentInCategoryThisMonth(category: BudgetCategory): Double {
        val cal = Calendar.getInstance()
        return spentInCategoryInMonth(category, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    /** 上个月消费 */
    fun spentInPreviousCalendarMonth(): Double {
        val cal = Calendar.getInstance()
        // Calendar.add rolls the year back too, so in January this reads December of the previous
        // year.
        cal.add(Calendar.MONTH, -1)
        return spentInMonth(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH))
    }

    /** 月内各分类占比（整数百分比，截断取整） */
    fun categorySharePercents(year: Int, month: Int): Map<BudgetCategory, Int> {
        val total = spentInMonth(year, month)
        // With no spending, every category reports 0, which also avoids dividing by zero.
        if (total <= 0) return BudgetCategory.ALL.associateWith { 0 }
        // Each share is truncated, so the total can fall below 100. Example: 100 of 300 gives 33
        // in each of three equal categories.
        return BudgetCategory.ALL.associateWith { cat ->
            ((spentInCategoryInMonth(cat, year, month) / total) * 100).toInt()
        }
    }

    private fun persistBills(bills: List<BudgetBill>) {
        MMKVStore.putString(KEY_BILLS, gson.toJson(bills))
    }

    // ---------- 重复账单 ----------

    private const val KEY_REPEATS = "ca_repeat_bills"
    /**
     * Holds a JSON map from "<repeatId>_<yyyyMM>" to true. Only paid months are stored as entries.
     */
    private const val KEY_REPEAT_PAID = "ca_repeat_paid"

    fun getRepeats(): List<BudgetRepeat> {
        val json = MMKVStore.getString(KEY_REPEATS)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<BudgetRepeat>>() {}.type
        val list = runCatching { gson.fromJson<List<BudgetRepeat>>(json, type) }.getOrNull() ?: emptyList()
        // Recurring bills are ordered by their day of the month, earliest first.
        return list.sortedBy { it.dayOfMonth }
    }

    /**
     * dayOfMonth and amount are stored as given, without range or sign checks.
     */
    fun addRepeat(title: String, dayOfMonth: Int, amount: Double, category: BudgetCategory): BudgetRepeat {
        val item = BudgetRepeat(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            dayOfMonth = dayOfMonth,
            amount = amount,
            category = category,
        )
        persistRepeats(getRepeats() + item)
        return item
    }

    fun updateRepeat(item: BudgetRepeat) {
        // The stored item is swapped for the given one by id, with title and other fields taken
        // exactly as passed in.
        persistRepeats(getRepeats().map { if (it.id == item.id) item else it })
    }

    fun deleteRepeat(id: String) {
        persistRepeats(getRepeats().filter { it.id != id })
        // 清理该重复项所有月份的已付标记
        val paid = getRepeatPaidMap().toMutableMap()
        // Paid keys are "<id>_<yyyyMM>", so this prefix match removes every month's flag for this
        // recurring bill.
        paid.keys.removeAll { it.startsWith("${id}_") }
        persistRepeatPaidMap(paid)
    }

    /**
     * A plain sum of all recurring amounts; it ignores dayOfMonth and paid state.
     */
    fun repeatsMonthlyTotal(): Double = getRepeats().sumOf { it.amount }

    private fun persistRepeats(items: List<BudgetRepeat>) {
        MMKVStore.putString(KEY_REPEATS, gson.toJson(items))
    }

    // ---------- 「已付」状态（按 重复ID + 年月 记录，每月独立） ----------

    fun yearMonthTag(year: Int, month: Int): String = String.format(Locale.CHINA, "%04d%02d", year, month + 1)

    /**
     * Example: id "r1", year Y, month 0 gives "r1_Y01", because the tag is 1-based and
     * zero-padded.
     */
    private fun repeatPaidKey(repeatId: String, year: Int, month: Int) = "${repeatId}_${yearMonthTag(year, month)}"

    private fun getRepeatPaidMap(): Map<String, Boolean> {
        val json = MMKVStore.getString(KEY_REPEAT_PAID)
        if (json.isBlank()) return emptyMap()
        val type = object : TypeToken<Map<String, Boolean>>() {}.type
        return runCatching { gson.fromJson<Map<String, Boolean>>(json, type) }.getOrNull() ?: emptyMap()
    }

    private fun persistRepeatPaidMap(map: Map<String, Boolean>) {
        MMKVStore.putString(KEY_REPEAT_PAID, gson.toJson(map))
    }

    /**
     * A missing key or a malformed map counts as unpaid.
     */
    fun isRepeatPaid(repeatId: String, year: Int, month: Int): Boolean =
        getRepeatPaidMap()[repeatPaidKey(repeatId, year, month)] == true

    fun setRepeatPaid(repeatId: String, year: Int, month: Int, paid: Boolean) {
        val map = getRepeatPaidMap().toMutableMap()
        val key = repeatPaidKey(repeatId, year, month)
        // Unpaid is stored by removing the key, never as a false entry, so the map only holds paid
        // months.
        if (paid) map[key] = true else map.remove(key)
        persistRepeatPaidMap(map)
    }

    /** 计划月支出 = 重复月合计 */
    fun repeatsPlannedTotal(): Double = repeatsMonthlyTotal()

    /** 指定月份待付（未标记「已付」）的重复合计 */
    fun repeatsUnpaidTotalInMonth(year: Int, month: Int): Double =
        getRepeats().filter { !isRepeatPaid(it.id, year, month) }.sumOf { it.amount }

    // ---------- 备用金 ----------

    private const val KEY_FUND_GOAL = "ca_fund_goal"
    private const val KEY_FUND_BALANCE = "ca_fund_balance"
    private const val KEY_FUND_TX = "ca_fund_tx"
    private const val DEFAULT_FUND_GOAL = 800.0

    /**
     * A stored value that doesn't parse as a number falls back to DEFAULT_FUND_GOAL.
     */
    fun getFundGoal(): Double =
        MMKVStore.getString(KEY_FUND_GOAL).toDoubleOrNull() ?: DEFAULT_FUND_GOAL

    fun setFundGoal(amount: Double) {
        require(amount > 0) { "fund goal must be positive" }
        MMKVStore.putString(KEY_FUND_GOAL, amount.toString())
    }

    /**
     * The balance is kept as its own value; it is not recomputed from the transaction log.
     */
    fun getFundBalance(): Double =
        MMKVStore.getString(KEY_FUND_BALANCE).toDoubleOrNull() ?: 0.0

    fun getFundTx(): List<FundTx> {
        val json = MMKVStore.getString(KEY_FUND_TX)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<FundTx>>() {}.type
        val list = runCatching { gson.fromJson<List<FundTx>>(json, type) }.getOrNull() ?: emptyList()
        // Transactions come out newest first by createdAt.
        return list.sortedByDescending { it.createdAt }
    }

    fun depositFund(amount: Double, note: String): FundTx {
        require(amount > 0)
        val tx = FundTx(
            id = UUID.randomUUID().toString(),
            type = FundTxType.DEPOSIT,
            amount = amount,
            note = note.trim(),
            createdAt = System.currentTimeMillis(),
        )
        // The balance is written before the log, and both use read-then-write on MMKVStore.
        MMKVStore.putString(KEY_FUND_BALANCE, (getFundBalance() + amount).toString())
        persistFundTx(getFundTx() + tx)
        return tx
    }

    /** 金额超过余额时返回 null；[recordAsMedBill] 为 true 时同时记一笔医疗支出 */
    fun withdrawFund(amount: Double, note: String, recordAsMedBill: Boolean = false): FundTx? {
        require(amount > 0)
        val balance = getFundBalance()
        // A withdrawal larger than the balance returns null before anything is written;
        // withdrawing the exact balance leaves it at zero.
        if (amount > balance) return null
        val tx = FundTx(
            id = UUID.randomUUID().toString(),
            type = FundTxType.WITHDRAW,
            amount = amount,
            note = note.trim(),
            createdAt = System.currentTimeMillis(),
        )
        MMKVStore.putString(KEY_FUND_BALANCE, (balance - amount).toString())
        persistFundTx(getFundTx() + tx)
        // Optionally mirrors the withdrawal as a MED bill dated now, with a fixed note when the
        // given note is blank.
        if (recordAsMedBill) {
            val billNote = note.trim().ifEmpty { "备用金取出" }
            addBill(amount, BudgetCategory.MED, System.currentTimeMillis(), billNote)
        }
        return tx
    }

    private fun persistFundTx(txs: List<FundTx>) {
        MMKVStore.putString(KEY_FUND_TX, gson.toJson(txs))
    }

    // ---------- 月份工具 ----------

    fun isSameMonth(millis: Long, year: Int, month: Int): Boolean {
        // The timestamp is read in the device's default time zone, so a bill near midnight can
        // fall in a different month if the zone changes.
        val cal = Calendar.getInstance()
        cal.timeInMillis = millis
        return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month
    }

    fun isCurrentMonth(year: Int, month: Int): Boolean {
        val cal = Calendar.getInstance()
        return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month
    }

    fun formatViewingMonth(year: Int, month: Int): String =
        String.format(Locale.CHINA, "%d年%d月", year, month + 1)

    /** delta = -1 上月，+1 下月 */
    fun shiftMonth(year: Int, month: Int, delta: Int): Pair<Int, Int> {
        val cal = Calendar.getInstance()
        // Pinning the day to the 1st at noon stops end-of-month overflow: January 31 plus one
        // month would otherwise roll into March.
        cal.set(year, month, 1, 12, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Crossing a year boundary is handled by Calendar. Example: month 11 with delta +1 gives
        // month 0 of the next year.
        cal.add(Calendar.MONTH, delta)
        return cal.get(Calendar.YEAR) to cal.get(Calendar.MONTH)
    }

    /** 月度周期分组：上/中/下旬（1–10 / 11–20 / 21–月末） */
    enum class MonthPeriod { EARLY, MID, LATE }

    /**
     * Example: day 10 is EARLY, day 11 is MID, and days 21 through 31 are LATE.
     */
    fun periodOfBill(bill: BudgetBill): MonthPeriod {
        val cal = Calendar.getInstance()
        cal.timeInMillis = bill.dateMillis
        val day = cal.get(Calendar.DAY_OF_MONTH)
        return when {
            day <= 10 -> MonthPeriod.EARLY
            day <= 20 -> MonthPeriod.MID
            else -> MonthPeriod.LATE
        }
    }

    /**
     * Periods with no bills are absent from the map, not mapped to empty lists.
     */
    fun billsGroupedByPeriod(year: Int, month: Int): Map<MonthPeriod, List<BudgetBill>> =
        getBillsInMonth(year, month).groupBy { periodOfBill(it) }

    // ---- 囤货 / 购物清单 ----

    data class InventoryItem(
        val id: String,
        val name: String,
        val packageAmount: Double, // 每包多少粒/g/ml
        val dailyUse: Double, // 每日消耗
        val openDate: Long,
    )

    /**
     * A bought item keeps its bill id so the purchase can be undone, and its inventory id so the
     * pack can be reopened.
     */
    data class ShoppingItem(
        val id: String,
        val title: String,
        val bought: Boolean = false,
        /** 购入时记的用品支出账单 ID */
        val billId: String? = null,
        /** 关联的囤货 ID，买回后可重置其开封日 */
        val fromInventoryId: String? = null,
    )

    /**
     * Inventory and shopping entries are stored newest first, because new items are inserted at
     * index 0.
     */
    private const val KEY_INVENTORY = "ca_stock_items"
    private const val KEY_SHOPPING = "ca_shopping_items"

    fun getInventory(): List<InventoryItem> = loadInventory()

    fun addInventory(
        name: String,
        packageAmount: Double,
        dailyUse: Double,
        openDate: Long = startOfDay(System.currentTimeMillis()),
    ): InventoryItem? {
        // A blank name or a non-positive package amount or daily use returns null and stores
        // nothing.
        if (name.isBlank() || packageAmount <= 0 || dailyUse <= 0) return null
        // The open date is truncated to local midnight, so days used count whole calendar days
        // from that start.
        val item = InventoryItem(UUID.randomUUID().toString(), name.trim(), packageAmount, dailyUse, startOfDay(openDate))
        val list = loadInventory().toMutableList().apply { add(0, item) }
        persistInventory(list)
        return item
    }

    fun remainDays(item: InventoryItem): Int {
        // Days used are whole days since opening, never negative, even for a future open date.
        val used = (((System.currentTimeMillis() - item.openDate) / DAY_MILLIS).toInt()).coerceAtLeast(0)
        // Example: package 100 at 3 a day, opened 10 days ago, gives 33.33 − 10 = 23 days left.
        return (item.packageAmount / item.dailyUse - used).toInt().coerceAtLeast(0)
    }

    fun remainAmount(item: InventoryItem): Double {
        val used = (((System.currentTimeMillis() - item.openDate) / DAY_MILLIS).toInt()).coerceAtLeast(0)
        // With the same item, 100 − 10·3 = 70 units are left, floored at zero.
        return (item.packageAmount - used * item.dailyUse).coerceAtLeast(0.0)
    }

    /**
     * The estimated run-out moment is now plus the remaining whole days.
     */
    fun expectedOutDateMillis(item: InventoryItem): Long =
        System.currentTimeMillis() + remainDays(item) * DAY_MILLIS

    /**
     * 购物补货回囤货：按 [inventoryId] 或标题匹配已有囤货并重置开封日，匹配不到则新建一条；
     * [expiryMillis] 大于 0 时记录保质期。
     */
    fun replenishInventoryFromShopping(
        inventoryId: String?,
        title: String,
        expiryMillis: Long? = null,
    ): InventoryItem? {
        val list = loadInventory().toMutableList()
        // With an id, only an exact id match counts. Without one, the first fuzzy match in stored
        // order wins: either the title contains the item's name, or the name contains the title's
        // text before " · ".
        val index = if (inventoryId != null) {
            list.indexOfFirst { it.id == inventoryId }
        } else {
            list.indexOfFirst {
                title.contains(it.name, ignoreCase = true) ||
                    it.name.contains(title.substringBefore(" · "), ignoreCase = true)
            }
        }
        val item: InventoryItem?
        if (index >= 0) {
            // A match gets its open date reset to today; its package size and daily use stay
            // unchanged.
            item = list[index].copy(openDate = startOfDay(System.currentTimeMillis()))
            list[index] = item
            persistInventory(list)
        } else {
            val baseName = title.substringBefore(" · ")
            // 新建囤货时使用的默认包装量与日耗
            item = addInventory(baseName.ifBlank { title }, 2000.0, 65.0)
        }
        // Expiry goes to CaStockpileStore only for a positive value and only when an item was
        // found or created.
        if (item != null && expiryMillis != null && expiryMillis > 0L) {
            CaStockpileStore.setInventoryExpiry(item.id, expiryMillis)
        }
        return item
    }

    /**
     * Pending items keep their stored order, which is newest added first.
     */
    fun getShoppingPending(): List<ShoppingItem> = loadShopping().filter { !it.bought }

    /**
     * Order comes from when items were added, not when they were bought, so these are the most
     * recently added bought items.
     */
    fun getShoppingBoughtRecent(limit: Int = 5): List<ShoppingItem> =
        loadShopping().filter { it.bought }.take(limit)

    fun addShopping(title: String): ShoppingItem? {
        if (title.isBlank()) return null
        val item = ShoppingItem(UUID.randomUUID().toString(), title.trim())
        val list = loadShopping().toMutableList().apply { add(0, item) }
        persistShopping(list)
        return item
    }

    /**
     * 标记购入：可同时记一笔用品支出；[openNewInventoryPack] 为 true 时重置对应囤货批次开封日。
     */
    fun markShoppingBought(
        id: String,
        amount: Double? = null,
        openNewInventoryPack: Boolean = false,
    ): BudgetBill? {
        val list = loadShopping().toMutableList()
        val index = list.indexOfFirst { it.id == id }
        if (index < 0) return null
        val item = list[index]
        // A bill is only created for a positive amount. It is filed as SUPPLY, dated now, and uses
        // the item title as its note.
        val bill = amount?.takeIf { it > 0 }?.let { amt ->
            addBill(amt, BudgetCategory.SUPPLY, System.currentTimeMillis(), item.title)
        }
        // Without a positive amount, billId is set to null, dropping any earlier bill link.
        list[index] = item.copy(bought = true, billId = bill?.id)
        persistShopping(list)
        // The inventory pack is reset only when asked and only if the item came from inventory.
        if (openNewInventoryPack && item.fromInventoryId != null) {
            resetInventoryOpenDate(item.fromInventoryId)
        }
        return bill
    }

    fun undoShoppingBought(id: String): Boolean {
        val list = loadShopping().toMutableList()
        val index = list.indexOfFirst { it.id == id }
        if (index < 0) return false
        val item = list[index]
        // Unknown ids and items not marked bought both return false, with nothing changed.
        if (!item.bought) return false
        // The linked bill is deleted first, so undoing a purchase also removes its spending.
        item.billId?.let { deleteBill(it) }
        list[index] = item.copy(bought = false, billId = null)
        persistShopping(list)
        return true
    }

    fun addShoppingFromInventory(inventoryId: String, title: String): ShoppingItem? {
        // addShopping has already stored the item, so the list is reloaded to attach the inventory
        // link in a second write.
        val item = addShopping(title) ?: return null
        val list = loadShopping().toMutableList()
        val index = list.indexOfFirst { it.id == item.id }
        if (index >= 0) {
            list[index] = list[index].copy(fromInventoryId = inventoryId)
            persistShopping(list)
            return list[index]
        }
        return item
    }

    fun addShoppingTemplate(titles: List<String>) {
        // Blank titles are skipped by addShopping, and each title is saved with its own write.
        titles.forEach { addShopping(it) }
    }

    /**
     * Uses the default time zone, giving local midnight of the day that contains time.
     */
    fun startOfDay(time: Long): Long =
        Calendar.getInstance().apply {
            timeInMillis = time
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** 重置囤货批次开封日 */
    fun resetInventoryOpenDate(inventoryId: String) {
        val list = loadInventory().toMutableList()
        val index = list.indexOfFirst { it.id == inventoryId }
        // An unknown id is ignored silently.
        if (index < 0) return
        list[index] = list[index].copy(openDate = startOfDay(System.currentTimeMillis()))
        persistInventory(list)
    }

    private fun loadInventory(): List<InventoryItem> {
        val json = MMKVStore.getString(KEY_INVENTORY)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<InventoryItem>>() {}.type
        // Blank or malformed JSON yields an empty list, just as the bill loader does.
        return runCatching { gson.fromJson<List<InventoryItem>>(json, type) }.getOrNull() ?: emptyList()
    }

    private fun persistInventory(list: List<InventoryItem>) {
        MMKVStore.putString(KEY_INVENTORY, gson.toJson(list))
    }

    private fun loadShopping(): List<ShoppingItem> {
        val json = MMKVStore.getString(KEY_SHOPPING)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<ShoppingItem>>() {}.type
        return runCatching { gson.fromJson<List<ShoppingItem>>(json, type) }.getOrNull() ?: emptyList()
    }

    private fun persistShopping(list: List<ShoppingItem>) {
        MMKVStore.putString(KEY_SHOPPING, gson.toJson(list))
    }

    /**
     * A fixed 24-hour day, used by the remaining-days and run-out calculations.
     */
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000
}
