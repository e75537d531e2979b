/*
 * Checks the store rules behind the insurance, vet-quote and health-checklist pages by calling the
 * store functions directly, without driving any screen. Each test builds policies, claims or pet
 * assets by hand and compares exact amounts, statuses, labels and ids, so a change to a cap, a
 * rounding step or a boundary in those stores fails here. The insurance tests share the policy
 * field. Within the claim test the store keeps state from one call to the next.
 */
package com.lornera.petmemo.ui.budget.ledger

import com.lornera.petmemo.util.CaInsuranceStore
import com.lornera.petmemo.util.CaInsuranceStore.ClaimStatus
import com.lornera.petmemo.util.CaPetAssetStore
import com.lornera.petmemo.util.CaVetQuoteStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store rules the health and finance pages rest on, beyond the paths the page tests take. */
@RunWith(RobolectricTestRunner::class)
class HealthFinanceRulesTest {

    /**
     * Fixture policy with 800 of cover already used. Against a limit of 1000 that leaves 200 of
     * cover, and the preview test relies on that cap.
     */
    private val policy = CaInsuranceStore.CaInsurancePolicy("p", "P", "团子", 0.0, 0.0, 0.8, 1000.0, usedAmount = 800.0)

    @Test
    fun previewIsCappedByRemainingCoverAndClampsNonCovered() {
        // With nothing excluded, 1000 of cost would pay out more than the 200 still available. The
        // payout is cut to 200, the other 800 is self-pay, and the effective rate is 200 / 1000 =
        // 20 percent.
        val capped = CaInsuranceStore.previewReimburse(policy, 1000.0, 0.0)
        assertEquals(listOf(200.0, 800.0), listOf(capped.reimbursable, capped.selfPay))
        assertTrue(capped.cappedByAnnualLimit)
        assertEquals(20, capped.effectiveRatePercent)
        // With 900 excluded from a 500 bill, the eligible base is held at 0 instead of going
        // negative. Nothing is deducted or paid, and self-pay is the whole 500.
        val allOut = CaInsuranceStore.previewReimburse(policy.copy(deductible = 300.0), 500.0, 900.0)
        assertEquals(listOf(0.0, 0.0, 0.0, 500.0), listOf(allOut.eligibleBase, allOut.deductibleUsed, allOut.reimbursable, allOut.selfPay))
        // A zero bill is expected to give an effective rate of 0.
        assertEquals(0, CaInsuranceStore.previewReimburse(policy, 0.0, 0.0).effectiveRatePercent)
    }

    @Test
    fun paidClaimCountsOnceAndUnknownClaimsAreIgnored() {
        // The policy is saved first so that paying the claim has a stored policy whose used amount
        // can grow.
        CaInsuranceStore.savePolicy(policy)
        val claim = CaInsuranceStore.CaInsuranceClaim("c", "p", "P", "H", 300.0, 0.0, 0.0, 150.0, 150.0,
            ClaimStatus.REVIEWING, emptyList(), "INS-1")
        CaInsuranceStore.saveClaim(claim)
        // This copy points at a policy id that was never saved, so paying it must leave every
        // stored policy unchanged.
        CaInsuranceStore.saveClaim(claim.copy(id = "orphan", policyId = "gone"))
        // The first advance takes the reviewing claim to paid. The second leaves it paid and must
        // not add its 150 again.
        assertEquals(ClaimStatus.PAID, CaInsuranceStore.advanceClaimStatus("c")!!.status)
        assertEquals(ClaimStatus.PAID, CaInsuranceStore.advanceClaimStatus("c")!!.status)
        assertEquals(ClaimStatus.PAID, CaInsuranceStore.advanceClaimStatus("orphan")!!.status)
        // 800 already used plus the 150 of claim c, counted once, gives 950.
        assertEquals(950.0, CaInsuranceStore.getPolicies().single().usedAmount, 0.0)
        assertNull(CaInsuranceStore.advanceClaimStatus("none"))
        CaInsuranceStore.markClaimSyncedToFund("c")
        // Sorting by id puts c before orphan, so only the marked claim reads true.
        assertEquals(listOf(true, false), CaInsuranceStore.getClaims().sortedBy { it.id }.map { it.syncedToFund })
    }

    @Test
    fun verdictBoundsAndTierScaling() {
        // With a range of 50 to 100: 0 means the item was not done, 105 still counts as
        // reasonable, 130 is still only slightly high, and 131 is already markedly high.
        assertEquals(listOf("未产生", "价格合理", "略偏高", "显著偏高"),
            listOf(0.0, 105.0, 130.0, 131.0).map { CaVetQuoteStore.verdictFor(it, 50.0, 100.0) })
        val q1 = CaVetQuoteStore.SCENES[0].items[0]
        // Both ends are rounded to one decimal before comparing, so floating-point noise in the
        // scaling cannot break the equality.
        assertEquals(24.6 to 65.6, CaVetQuoteStore.scaledRange(q1, CaVetQuoteStore.CityTier.OTHER).let {
            Math.round(it.first * 10) / 10.0 to Math.round(it.second * 10) / 10.0 })
    }

    @Test
    fun checklistFollowsLifeStageTagsAndSavedSelection() {
        val senior = CaPetAssetStore.CaPetAsset("s", "老白", "猫", "", 85, 5f, true,
            chronicTags = listOf("关节养护", "无关标签"), selectedPlanIds = setOf("hl_senior_dew"))
        val items = CaPetAssetStore.recommendAnnualChecklist(senior)
        // The senior items come first and the item for the known joint tag comes last. The
        // unrelated tag adds no item.
        assertEquals(listOf("hl_senior_heart_kidney", "hl_senior_half_exam", "hl_senior_dew", "hl_tag_joint"), items.map { it.id })
        assertEquals(listOf("hl_senior_dew"), items.filter { it.selected }.map { it.id })
        // 85 months is the first age labelled senior; 84 is still adult.
        assertEquals("老年期（高频慢病筛查）", CaPetAssetStore.lifeStageLabel(85))
        assertEquals("成年期（稳定养护与年度防病）", CaPetAssetStore.lifeStageLabel(84))
        val youngCat = CaPetAssetStore.recommendAnnualChecklist(senior.copy(ageMonths = 11, neutered = false, weightKg = 20f,
            chronicTags = emptyList(), selectedPlanIds = emptySet()))
        // With no saved choices, every recommended item comes back selected.
        assertFalse(youngCat.any { !it.selected })
        assertEquals(680.0 to 1400.0, youngCat.first { it.id == "hl_neuter" }.let { it.minCost to it.maxCost })
    }
}
