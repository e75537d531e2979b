/*
 * Builds the pet insurance screen in code inside a page shell and keeps every shown value in
 * CaInsuranceStore. render() empties contentRoot and rebuilds, in order, the policy chips, the
 * current policy card, a claim pre-review form and the claim list. Each action (picking a
 * template, switching a chip, submitting, advancing a status, depositing a payout) writes to the
 * store or BudgetStore first and then calls render(). Views therefore hold no state of their own,
 * and half-filled form input is dropped on the next rebuild. Submission waits on CaMockLedgerApi
 * for a receipt whose txRef becomes the claim's trace number.
 */
package com.lornera.petmemo.ui.budget.ledger

import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.lornera.petmemo.R
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaInsuranceStore
import com.lornera.petmemo.util.CaPetAssetStore
import com.lornera.petmemo.util.LedgerCalculator

import kotlinx.coroutines.launch

/**
 * 宠物保险：当前保单与剩余保额、理赔预审（报销预估 + 材料清单）、理赔进度与赔付款入备用金。
 */
class PetInsuranceActivity : AppCompatActivity() {

    /**
     * Cleared and refilled by render(). It is assigned in onCreate before the first render(),
     * which would throw if it ran earlier.
     */
    private lateinit var contentRoot: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // buildPageShell returns the outer root and the inner content container as a pair. Its
        // action button opens the template picker.
        val (root, content) = CaHealthFinanceUi.buildPageShell(
            this,
            getString(R.string.ca_insurance_title),
            actionLabel = "+ 添加保单",
            onExit = { finish() },
            onAction = { openTemplateDialog() },
        )
        contentRoot = content
        setContentView(root)
        render()
    }

    private fun color(id: Int) = ContextCompat.getColor(this, id)

    /**
     * Every line of text on the page comes from here. The 4dp top padding spaces stacked labels
     * apart, and colorId is a color resource resolved through color().
     */
    private fun label(text: String, size: Float, colorId: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = size
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setTextColor(color(colorId))
        setPadding(0, CaHealthFinanceUi.dp(this@PetInsuranceActivity, 4), 0, 0)
    }

    /** 从预设模板新增保单，并设为当前保单。 */
    private fun openTemplateDialog() {
        // The dialog's which index points back into this same list, so the item labels must be
        // built from it in the same order.
        val templates = CaInsuranceStore.presetTemplates()
        AlertDialog.Builder(this)
            .setTitle("选择保障方案")
            .setItems(templates.map { "${it.policyName}\n${it.waitingPeriodNote}" }.toTypedArray()) { _, which ->
                val policy = templates[which].copy(
                    id = CaInsuranceStore.newId(),
                    petName = CaPetAssetStore.ensureDefaultAsset().name,
                )
                // The template is copied with a fresh id, so choosing the same plan twice stores
                // two separate policies. The pet name comes from ensureDefaultAsset(), not from
                // the template.
                CaInsuranceStore.savePolicy(policy)
                // The policy is saved and made active before render(), which rebuilds the chips
                // from getPolicies() and the card from ensureDefaultPolicy().
                CaInsuranceStore.setActivePolicyId(policy.id)
                render()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun render() {
        // Every section below appends, so without this clear each render() would stack another
        // copy of the page.
        contentRoot.removeAllViews()
        // This is resolved once per render and handed to renderClaimForm, so the preview and the
        // submitted claim both use this policy.
        val policy = CaInsuranceStore.ensureDefaultPolicy()

        // 保单切换行
        val policyRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // There is one chip per stored policy, selected when its id equals the current policy's.
        // Tapping one makes it active and rebuilds the whole page.
        CaInsuranceStore.getPolicies().forEach { p ->
            policyRow.addView(CaHealthFinanceUi.makeChip(this, p.policyName, p.id == policy.id) {
                CaInsuranceStore.setActivePolicyId(p.id); render()
            })
        }
        contentRoot.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = CaHealthFinanceUi.dp(this@PetInsuranceActivity, 12) }
            addView(policyRow)
        })

        // 保单卡
        contentRoot.addView(CaHealthFinanceUi.makeCard(this, true).apply {
            addView(label("${policy.policyName} · ${policy.petName}", 17f, R.color.ca_ink, bold = true))
            // The rate is a fraction shown as a whole percent by truncation: 0.8 shows 80%, and
            // 0.755 shows 75%.
            addView(label(
                "年保费 ${LedgerCalculator.formatAmount(policy.annualPremium)} · 免赔额 " +
                    "${LedgerCalculator.formatAmount(policy.deductible)} · 报销 ${(policy.reimburseRate * 100).toInt()}%",
                12f, R.color.ca_ink_soft,
            ))
            addView(label(
                "剩余保额 ${LedgerCalculator.formatAmount(policy.remainCap)} / ${LedgerCalculator.formatAmount(policy.annualCap)}",
                15f, R.color.ca_ink, bold = true,
            ))
            addView(label(policy.waitingPeriodNote, 11f, R.color.brand_primary_dark))
        })

        renderClaimForm(policy)
        renderClaims()
    }

    private fun renderClaimForm(policy: CaInsuranceStore.CaInsurancePolicy) {
        val card = CaHealthFinanceUi.makeCard(this)
        card.addView(label("发起理赔预审", 14f, R.color.ca_ink, bold = true))
        val amountType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        val hospitalInput = CaHealthFinanceUi.makeInput(this, "就诊医院名称", "")
        val totalInput = CaHealthFinanceUi.makeInput(this, "医疗总费用（必填）", "", amountType)
        val nonCoveredInput = CaHealthFinanceUi.makeInput(this, "其中不在保障范围的费用（如营养品）", "", amountType)
        val preview = label("填写费用后自动预估可报销金额", 12f, R.color.brand_primary_dark)
        // 每次输入金额都按当前保单重算预估
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // One watcher serves both amount fields and rereads both, whichever one changed. Blank
            // or unparsable text counts as 0.0, so a cleared field gives a zero preview instead of
            // an error.
            override fun afterTextChanged(s: Editable?) {
                val total = totalInput.text.toString().toDoubleOrNull() ?: 0.0
                val nonCov = nonCoveredInput.text.toString().toDoubleOrNull() ?: 0.0
                val p = CaInsuranceStore.previewReimburse(policy, total, nonCov)
                // The text lists the preview's eligible base, deductible used, payout, self-pay
                // and effective rate. A note is appended when the payout was capped by the
                // remaining annual limit.
                preview.text = "可报基数 ${LedgerCalculator.formatAmount(p.eligibleBase)} · 免赔 " +
                    "${LedgerCalculator.formatAmount(p.deductibleUsed)} · 预计赔付 ${LedgerCalculator.formatAmount(p.reimbursable)}" +
                    " · 自付 ${LedgerCalculator.formatAmount(p.selfPay)} · 实际报销率 ${p.effectiveRatePercent}%" +
                    (if (p.cappedByAnnualLimit) "（已达剩余保额上限）" else "")
            }
        }
        totalInput.addTextChangedListener(watcher)
        nonCoveredInput.addTextChangedListener(watcher)
        card.addView(hospitalInput)
        card.addView(totalInput)
        card.addView(nonCoveredInput)
        card.addView(preview)

        card.addView(label("理赔材料清单", 13f, R.color.ca_ink, bold = true))
        // One checkbox is made per REQUIRED_DOCS entry. The list is kept so that submission can
        // record the texts of the ticked boxes.
        val docBoxes = CaInsuranceStore.REQUIRED_DOCS.map { doc ->
            CheckBox(this).apply { text = doc; textSize = 13f }.also { card.addView(it) }
        }

        card.addView(CaHealthFinanceUi.makePrimaryBtn(this, "提交理赔预审") {
            // The total must parse and be above zero, so blank, 0 and negative values get a toast.
            // The non-covered field instead falls back to 0.0.
            val total = totalInput.text.toString().toDoubleOrNull()
            if (total == null || total <= 0) {
                Toast.makeText(this, "请填写医疗总费用", Toast.LENGTH_SHORT).show()
                return@makePrimaryBtn
            }
            val nonCov = nonCoveredInput.text.toString().toDoubleOrNull() ?: 0.0
            // The payout is recomputed from the fields rather than read from the preview label.
            val p = CaInsuranceStore.previewReimburse(policy, total, nonCov)
            // This runs in lifecycleScope, so if the activity is destroyed before the receipt
            // arrives, the coroutine is cancelled and no claim is saved.
            lifecycleScope.launch {
                val receipt = CaMockLedgerApi.evaluateInsuranceClaim(policy.policyName, p.reimbursable)
                // The stored non-covered cost is total minus eligible base, not the typed value: a
                // total of 1000 with an eligible base of 800 is saved as 200. A blank hospital
                // gets a default name, and every new claim starts in PREPARING.
                CaInsuranceStore.saveClaim(
                    CaInsuranceStore.CaInsuranceClaim(
                        id = CaInsuranceStore.newId(),
                        policyId = policy.id,
                        policyName = policy.policyName,
                        hospital = hospitalInput.text.toString().trim().ifEmpty { "附近宠物医院" },
                        totalCost = total,
                        nonCoveredCost = total - p.eligibleBase,
                        deductibleApplied = p.deductibleUsed,
                        reimbursableAmount = p.reimbursable,
                        selfPayAmount = p.selfPay,
                        status = CaInsuranceStore.ClaimStatus.PREPARING,
                        docsChecked = docBoxes.filter { it.isChecked }.map { it.text.toString() },
                        traceNo = receipt.txRef,
                    )
                )
                Toast.makeText(this@PetInsuranceActivity, "理赔预审已提交（${receipt.txRef}）", Toast.LENGTH_SHORT).show()
                // Rebuilding shows the new claim and empties the form fields.
                render()
            }
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = CaHealthFinanceUi.dp(this@PetInsuranceActivity, 10) }
        })
        contentRoot.addView(card)
    }

    private fun renderClaims() {
        val claims = CaInsuranceStore.getClaims()
        contentRoot.addView(label("理赔进度 (${claims.size})", 14f, R.color.ca_ink, bold = true).apply {
            setPadding(0, 0, 0, CaHealthFinanceUi.dp(this@PetInsuranceActivity, 8))
        })
        claims.forEach { claim ->
            val card = CaHealthFinanceUi.makeCard(this)
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            // Zero width with weight 1 lets the title take the leftover space, so the status badge
            // sits at the right end.
            row.addView(label("${claim.hospital} · ${claim.policyName}", 14f, R.color.ca_ink, bold = true).apply {
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            // The badge colors only tell PAID apart from every other status.
            val paid = claim.status == CaInsuranceStore.ClaimStatus.PAID
            row.addView(CaHealthFinanceUi.makeBadge(
                this, claim.status.label,
                if (paid) 0xFFE7F2EC.toInt() else 0xFFFDF0E4.toInt(),
                if (paid) 0xFF4E9070.toInt() else 0xFFB86E1E.toInt(),
            ))
            card.addView(row)
            card.addView(label(
                "总费用 ${LedgerCalculator.formatAmount(claim.totalCost)} · 预计赔付 " +
                    "${LedgerCalculator.formatAmount(claim.reimbursableAmount)} · 自付 ${LedgerCalculator.formatAmount(claim.selfPayAmount)}",
                12f, R.color.ca_ink,
            ))
            card.addView(label(
                "材料 ${claim.docsChecked.size}/${CaInsuranceStore.REQUIRED_DOCS.size} · 回执 ${claim.traceNo}",
                11f, R.color.ca_ink_soft,
            ))
            // The next status is the enum constant right after the current one: ordinal 1 offers
            // values()[2]. getOrNull returns null at the last constant.
            val next = CaInsuranceStore.ClaimStatus.values().getOrNull(claim.status.ordinal + 1)
            // While a next status exists, only the advance button shows. At the last status, an
            // unsynced claim with a positive payout gets the deposit button and a synced one gets
            // the badge. An unsynced zero payout gets nothing.
            when {
                next != null -> card.addView(CaHealthFinanceUi.makeOutlineBtn(this, "推进到：${next.label}") {
                    CaInsuranceStore.advanceClaimStatus(claim.id); render()
                })
                // 赔付款只入备用金一次；0 元赔付无可存入
                !claim.syncedToFund && claim.reimbursableAmount > 0 ->
                    card.addView(CaHealthFinanceUi.makePrimaryBtn(this, "赔付款存入医疗备用金") {
                        // The amount is deposited in BudgetStore first, then the claim is flagged
                        // synced. The render() that follows replaces this button with the badge.
                        BudgetStore.depositFund(claim.reimbursableAmount, "保险赔付·${claim.hospital}")
                        CaInsuranceStore.markClaimSyncedToFund(claim.id)
                        Toast.makeText(
                            this, "已存入备用金 ${LedgerCalculator.formatAmount(claim.reimbursableAmount)}", Toast.LENGTH_SHORT
                        ).show()
                        render()
                    })
                claim.syncedToFund -> card.addView(CaHealthFinanceUi.makeBadge(
                    this, "✓ 已存入备用金", 0xFFE7F2EC.toInt(), 0xFF4E9070.toInt(),
                ))
            }
            contentRoot.addView(card)
        }
    }
}
