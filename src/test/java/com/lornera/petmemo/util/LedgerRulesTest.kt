/*
 * Checks the rules behind LedgerStore's monthly reports and medical attribution,
 * LedgerCalculator's arithmetic and formatting, CaMockLedgerApi's annual plan commit and
 * BudgetStore's reserve fund. Reports and attribution are derived from bills added through
 * BudgetStore, so each test seeds bills first and then reads the derived values. A built report is
 * stored under its month key and read back through monthlyReport. Dates come from at() with a
 * zero-based month, so the key "2023-05" matches at(2023, 4, d).
 */
package com.lornera.petmemo.util

import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.mock.AnnualPlanCommitRequest
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The rules the setting tab's screens rest on. */
@RunWith(RobolectricTestRunner::class)
class LedgerRulesTest {

    /**
     * at(2023, 4, 10) is 10 May 2023 at noon, since m0 counts January as 0.
     */
    private fun at(y: Int, m0: Int, d: Int) = Calendar.getInstance().apply { set(y, m0, d, 12, 0, 0) }.timeInMillis

    @Test
    fun monthlyReportNeedsSpendingKeepsTopThreeAndKeepsTheCacheWhenEmptied() {
        // A month without spending and a key that does not parse both give null, and exporting a
        // month without a report gives the empty string.
        assertNull(LedgerStore.buildMonthlyReport("2023-05"))
        assertNull(LedgerStore.buildMonthlyReport("bad"))
        assertEquals("", LedgerStore.exportMonthlyReport("2023-05"))

        BudgetStore.addBill(250.0, BudgetCategory.FOOD, at(2023, 3, 20), "四月")
        // The four May supply bills total 550; the April food bill of 250 only serves as the
        // previous month.
        listOf(50.0, 300.0, 120.0, 80.0).forEach { BudgetStore.addBill(it, BudgetCategory.SUPPLY, at(2023, 4, 10), "五月") }
        val r = LedgerStore.buildMonthlyReport("2023-05")!!
        assertEquals(550.0, r.total, 0.0)
        // Top items are the three largest in descending order, so the 50.0 bill is dropped.
        assertEquals(listOf(300.0, 120.0, 80.0), r.topItems.map { it.amount })
        // (550 - 250) / 250 = 1.2, this month against the previous one.
        assertEquals(1.2, r.momDelta, 1e-9)
        assertEquals(mapOf("FOOD" to 0.0, "MED" to 0.0, "SUPPLY" to 550.0, "OTHER" to 0.0), r.categoryBreakdown)
        assertEquals(r.id, LedgerStore.monthlyReport("2023-05")!!.id)

        // After every May bill is deleted, a rebuild gives null while the report stored earlier
        // stays readable under the same id.
        BudgetStore.getBillsInMonth(2023, 4).forEach { BudgetStore.deleteBill(it.id) }
        assertNull(LedgerStore.buildMonthlyReport("2023-05"))
        assertEquals(r.id, LedgerStore.monthlyReport("2023-05")!!.id)
    }

    @Test
    fun attributionTakesMedicalBillsSinceTheDateForAnyPet() {
        val since = at(2024, 0, 1)
        BudgetStore.addBill(80.0, BudgetCategory.MED, at(2024, 1, 3), "疫苗")
        BudgetStore.addBill(40.0, BudgetCategory.MED, at(2024, 2, 3), "驱虫")
        BudgetStore.addBill(500.0, BudgetCategory.MED, at(2023, 11, 30), "旧")
        BudgetStore.addBill(90.0, BudgetCategory.FOOD, at(2024, 1, 3), "粮")
        // Only MED bills after since count: the December 2023 bill is too early, and the food bill
        // has another category.
        assertEquals(setOf("疫苗", "驱虫"), LedgerStore.medicalCosts("pet_a", since).map { it.note }.toSet())
        // The pet id does not narrow the result here: pet_b and an empty id both get the 80 + 40 =
        // 120 of medical bills, all under 其他.
        assertEquals(mapOf("其他" to 120.0), LedgerStore.attribution("pet_b", since))
        assertEquals(mapOf("其他" to 120.0), LedgerStore.attribution("", since))
    }

    @Test
    fun calculatorRules() {
        // (90 - 100) / 100 = -0.1; a previous month of zero gives 0.0 instead of a division by
        // zero.
        assertEquals(-0.1, LedgerCalculator.momDelta(90.0, 100.0), 1e-9)
        assertEquals(0.0, LedgerCalculator.momDelta(50.0, 0.0), 0.0)
        // 1200 / 2 pets / 12 months = 50; 730 / 2 pets / 365 days = 1.0; a pet count of zero gives
        // an empty map.
        assertEquals(mapOf("perPetMonth" to 50.0), LedgerCalculator.unitCostByPetCount(1200.0, 2))
        assertEquals(mapOf("perPetDay" to 1.0), LedgerCalculator.unitCostByDay(730.0, 2))
        assertTrue(LedgerCalculator.unitCostByPetCount(1200.0, 0).isEmpty())
        assertTrue(LedgerCalculator.unitCostByDay(1200.0, 0).isEmpty())
        // With 38.0 and 2.0, perKg stays 38 and monthly is 38 × 2 = 76.
        assertEquals(mapOf("perKg" to 38.0, "monthly" to 76.0), LedgerCalculator.unitCostByWeight(38.0, 2.0))
        // Amounts get the ¥ sign, thousands separators and two decimals; withSymbol = false drops
        // the sign but keeps the minus.
        assertEquals("¥1,234.50", LedgerCalculator.formatAmount(1234.5))
        assertEquals("-8.00", LedgerCalculator.formatAmount(-8.0, withSymbol = false))
    }

    @Test
    fun annualPlanCommitMath() = runBlocking {
        val caps = mapOf(BudgetCategory.FOOD to 600.0, BudgetCategory.MED to 400.0, BudgetCategory.SUPPLY to 300.0, BudgetCategory.OTHER to 200.0)
        val r = CaMockLedgerApi.commitAnnualPlan(AnnualPlanCommitRequest("基准", 0, caps, 99.0, 100.0, 300.0, 14))
        // Monthly budget is the sum of the caps, 600 + 400 + 300 + 200 = 1500; the annual figure
        // fits 1500 × 12 + 100 × 12 + 300 = 19500, as the second case spells out with 500.
        assertEquals(1500.0, r.monthlyBudgetTotal, 0.0)
        assertEquals(19500.0, r.annualProjectedTotal, 0.0)
        // A pet count of 0 divides as one pet, so the daily cost is 19500 / 365.
        assertEquals(19500.0 / 365, r.perPetDailyCost, 1e-9)
        // The out-of-range 14 gives 12月 and -3 gives 1月; the peak of 1900 fits 1500 + 100 + 300.
        assertEquals("12月", r.peakMonthLabel)
        assertEquals(1900.0, r.peakMonthAmount, 0.0)
        assertEquals(2250.0, r.recommendedFundGoal, 0.0)
        assertTrue(r.receipt.txRef.startsWith("ANN-") && r.receipt.verified)

        val two = CaMockLedgerApi.commitAnnualPlan(AnnualPlanCommitRequest("基准", 2, caps, 0.0, 500.0, 300.0, -3))
        assertEquals((18000.0 + 300 + 6000) / 2 / 365, two.perPetDailyCost, 1e-9)
        assertEquals("1月", two.peakMonthLabel)
        assertEquals(3000.0, two.recommendedFundGoal, 0.0)
    }

    @Test
    fun fundWithdrawsUpToTheBalanceAndCanRecordAMedicalBill() {
        BudgetStore.depositFund(100.0, "工资")
        val before = BudgetStore.getFundBalance()
        // Asking for 0.01 more than the balance gives null and leaves the balance unchanged.
        assertNull(BudgetStore.withdrawFund(before + 0.01, "多取"))
        assertEquals(before, BudgetStore.getFundBalance(), 0.0)
        // Withdrawing exactly the balance empties the fund; with recordAsMedBill the amount is
        // also stored as a MED bill, and the blank reason yields the note 备用金取出.
        BudgetStore.withdrawFund(before, "  ", recordAsMedBill = true)!!
        assertEquals(0.0, BudgetStore.getFundBalance(), 0.0)
        val bill = BudgetStore.getBills().single()
        assertEquals(BudgetCategory.MED to "备用金取出", bill.category to bill.note)
        assertEquals(before, bill.amount, 0.0)
        // A zero deposit is rejected with IllegalArgumentException.
        assertTrue(runCatching { BudgetStore.depositFund(0.0, "零") }.exceptionOrNull() is IllegalArgumentException)
    }
}
