/*
 * Checks the bill and repeat rules of BudgetStore by calling it directly and reading results back
 * through its query methods: splitting a bill across pets, ten-day periods, per-month paid marks
 * on repeats, month shifting, category shares and duplication. Assertions such as getBills()
 * equalling a single bill expect each test to start with no stored bills. Dates come from day(),
 * which uses a zero-based month.
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.BudgetCategory.FOOD
import com.lornera.petmemo.data.BudgetCategory.MED
import com.lornera.petmemo.data.BudgetCategory.SUPPLY
import com.lornera.petmemo.util.BudgetStore.MonthPeriod.EARLY
import com.lornera.petmemo.util.BudgetStore.MonthPeriod.LATE
import com.lornera.petmemo.util.BudgetStore.MonthPeriod.MID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** 账簿 Tab 所依的 BudgetStore 规则：分摊余数、旬界、按月已付、跨年翻月、占比、复制。 */
@RunWith(RobolectricTestRunner::class)
class BudgetStoreOverviewRulesTest {

    /**
     * Month is zero-based as Calendar.set takes it, so day(2025, 2, 5) is 5 March 2025 at noon;
     * milliseconds are left from the current time because set does not clear them.
     */
    private fun day(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { set(y, m, d, 12, 0, 0) }.timeInMillis

    @Test
    fun splitGivesRemainderToFirstAndKeepsSourceWhenRefused() {
        val src = BudgetStore.addBill(100.0, FOOD, day(2025, 2, 5), "粮")
        // Splitting into one part is refused with an empty list, and the source must then still be
        // the only stored bill.
        assertTrue(BudgetStore.splitBillForPets(src.id, 1).isEmpty())
        assertEquals(listOf(src), BudgetStore.getBills())

        val parts = BudgetStore.splitBillForPets(src.id, 3)
        // 100 over three is 33.33 each with 0.01 left over; the remainder goes to the first part,
        // so 33.34 + 33.33 + 33.33 = 100.00.
        assertEquals(listOf(33.34, 33.33, 33.33), parts.map { it.amount })
        assertEquals("粮 · 宠物1/3分摊", parts[0].note)
        assertTrue(parts.all { it.category == FOOD && it.dateMillis == src.dateMillis })
        // The stored ids are exactly the parts' ids, so a successful split removes the source
        // bill.
        assertEquals(parts.map { it.id }.toSet(), BudgetStore.getBills().map { it.id }.toSet())

        // 分到 0 的份被略过
        val tiny = BudgetStore.addBill(0.01, MED, day(2025, 2, 5), "")
        // 0.01 over three gives 0.01 to the first part and 0.00 to the other two, so one part is
        // returned.
        assertEquals(listOf(0.01), BudgetStore.splitBillForPets(tiny.id, 3).map { it.amount })
    }

    @Test
    fun periodBoundariesAndMonthFilter() {
        // Days 1, 10, 11, 20, 21 and 31 sit on both sides of each bound, so EARLY ends on day 10
        // and MID on day 20.
        val byDay = listOf(1, 10, 11, 20, 21, 31).associateWith { BudgetStore.addBill(1.0, FOOD, day(2025, 0, it), "") }
        assertEquals(listOf(EARLY, EARLY, MID, MID, LATE, LATE), byDay.values.map { BudgetStore.periodOfBill(it) })
        // A February bill that January's grouping must leave out, so each January period holds
        // exactly two bills.
        BudgetStore.addBill(1.0, FOOD, day(2025, 1, 1), "")
        val groups = BudgetStore.billsGroupedByPeriod(2025, 0)
        assertEquals(listOf(2, 2, 2), listOf(EARLY, MID, LATE).map { groups.getValue(it).size })
    }

    @Test
    fun repeatPaidIsPerMonthAndClearedOnDelete() {
        val a = BudgetStore.addRepeat("驱虫", 5, 30.0, MED)
        BudgetStore.addRepeat("保险", 10, 50.0, MED)
        // Month 11 is December 2024; the paid mark holds for that year and month only, so January
        // 2025 still reads unpaid.
        BudgetStore.setRepeatPaid(a.id, 2024, 11, true)
        assertTrue(BudgetStore.isRepeatPaid(a.id, 2024, 11))
        assertFalse(BudgetStore.isRepeatPaid(a.id, 2025, 0))
        // With 驱虫 paid in December only 保险 is unpaid, 50; in January both count, 30 + 50 = 80.
        assertEquals(50.0, BudgetStore.repeatsUnpaidTotalInMonth(2024, 11), 0.0)
        assertEquals(80.0, BudgetStore.repeatsUnpaidTotalInMonth(2025, 0), 0.0)
        BudgetStore.setRepeatPaid(a.id, 2024, 11, false)
        assertFalse(BudgetStore.isRepeatPaid(a.id, 2024, 11))

        // The repeat is marked paid just before deletion, so the next check shows deleteRepeat
        // also clears its paid marks.
        BudgetStore.setRepeatPaid(a.id, 2024, 11, true)
        BudgetStore.deleteRepeat(a.id)
        val again = BudgetStore.getRepeats().single()
        assertFalse(BudgetStore.isRepeatPaid(a.id, 2024, 11))
        assertEquals("保险", again.title)
    }

    @Test
    fun shiftMonthCrossesYearAndFormats() {
        // Shifting December 2024 forward rolls the year to January 2025 (month 0), and shifting
        // back rolls it down again.
        assertEquals(2025 to 0, BudgetStore.shiftMonth(2024, 11, 1))
        assertEquals(2024 to 11, BudgetStore.shiftMonth(2025, 0, -1))
        assertEquals("2025年1月", BudgetStore.formatViewingMonth(2025, 0))
    }

    @Test
    fun sharePercentsTruncateAndDuplicateIsDatedNow() {
        // With no April bills, each category's share is 0.
        assertEquals(setOf(0), BudgetStore.categorySharePercents(2025, 3).values.toSet())
        listOf(FOOD, MED, SUPPLY).forEach { BudgetStore.addBill(10.0, it, day(2025, 3, 2), "a") }
        // Three equal bills give 33.33% each, truncated to 33, so the shares sum to 99; the fourth
        // entry, a category without bills, is 0.
        assertEquals(listOf(33, 33, 33, 0), BudgetStore.categorySharePercents(2025, 3).values.toList())

        val src = BudgetStore.getBills().first()
        // The copy's note gains a suffix, and the copy is dated in the current month, not on the
        // source's April 2025 date.
        val copy = BudgetStore.duplicateBill(src.id)!!
        assertEquals("a (复制)", copy.note)
        val now = Calendar.getInstance()
        assertTrue(BudgetStore.isSameMonth(copy.dateMillis, now.get(Calendar.YEAR), now.get(Calendar.MONTH)))
        // An unknown id gives null, not an exception.
        assertNull(BudgetStore.duplicateBill("none"))
    }
}
