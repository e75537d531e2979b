/*
 * Builds a pet health asset screen with four parts: a pet switcher, a profile card showing annual
 * health cost estimates, a checklist of recommended yearly items, and a card that syncs the
 * estimate into the budget. Every user action writes to CaPetAssetStore or BudgetStore and then
 * calls render. render clears contentRoot and rebuilds every view from the stores, so the screen
 * never holds state of its own. The form dialog creates or edits a pet and can park an unfinished
 * new pet as a draft under draftKey. The sync action runs in lifecycleScope and updates the fund
 * goal, a monthly repeat and the pet's lastSyncedGoal.
 */
package com.lornera.petmemo.ui.budget.ledger

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaPetAssetStore
import com.lornera.petmemo.util.LedgerCalculator

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * 宠物健康资产档案与年度健康预算规划界面
 */
class PetHealthAssetActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first render; any render call before that would throw
     * because the property is lateinit.
     */
    private lateinit var contentRoot: LinearLayout
    /**
     * A single key is shared by loadDraft, saveDraft and clearDraft, so at most one new-pet draft
     * exists at a time.
     */
    private val draftKey = "pet_health_asset"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The shell's back action finishes the activity, and its action button opens the form with
        // null, meaning a new pet.
        val (shellRoot, content) = CaHealthFinanceUi.buildPageShell(
            this,
            getString(R.string.ca_health_asset_title),
            "+ 新增爱宠",
            { finish() },
            { openPetFormDialog(null) }
        )
        contentRoot = content
        setContentView(shellRoot)
        render()
    }

    private fun render() {
        // render runs again after every change, so the old views must be cleared or the cards
        // would stack up.
        contentRoot.removeAllViews()
        val pets = CaPetAssetStore.getAssets()
        // This asset drives every card below, and the chip whose id matches it is drawn as
        // selected.
        val asset = CaPetAssetStore.ensureDefaultAsset()

        // 宠物切换行
        val petScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 12) }
        }
        val petRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Each chip stores its pet as current and rerenders, so the whole page switches to that
        // pet.
        pets.forEach { p ->
            petRow.addView(CaHealthFinanceUi.makeChip(
                this, "${p.name}（${p.species}）", p.id == asset.id
            ) { CaPetAssetStore.setCurrentPetId(p.id); render() })
        }
        petRow.addView(CaHealthFinanceUi.makeOutlineBtn(this, "+ 添加") { openPetFormDialog(null) })
        petScroll.addView(petRow)
        contentRoot.addView(petScroll)

        // 档案卡
        val recs = CaPetAssetStore.recommendAnnualChecklist(asset)
        val selectedItems = recs.filter { it.selected }
        val minTotal = selectedItems.sumOf { it.minCost }
        val maxTotal = selectedItems.sumOf { it.maxCost }
        val defaultMid = selectedItems.sumOf { it.midCost }
        // Rounds to whole units. For example, 1500 / 12 gives 125.0, and 1000 / 12 = 83.33 gives
        // 83.0.
        val monthlyBuffer = (defaultMid / 12.0).roundToInt().toDouble()

        val assetCard = CaHealthFinanceUi.makeCard(this, true)
        // 头部行
        val headerRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        headerRow.addView(TextView(this).apply {
            // A blank breed falls back to the species, so the header never ends with an empty
            // field.
            text = "${asset.name} · ${asset.breed.ifBlank { asset.species }}"
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        headerRow.addView(CaHealthFinanceUi.makeOutlineBtn(this, "编辑档案") { openPetFormDialog(asset) })
        assetCard.addView(headerRow)

        assetCard.addView(TextView(this).apply {
            text = "${asset.ageMonths} 月龄 · ${asset.weightKg} kg · " +
                    "${if (asset.neutered) "已绝育" else "未绝育"} · ${CaPetAssetStore.lifeStageLabel(asset.ageMonths)}"
            textSize = 12f
            setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink_soft))
            setPadding(0, CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 6), 0, 0)
        })
        if (asset.chronicTags.isNotEmpty()) {
            assetCard.addView(TextView(this).apply {
                text = "体质关注：${asset.chronicTags.joinToString(" / ")}"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.brand_primary_dark))
                setPadding(0, CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 4), 0, 0)
            })
        }
        assetCard.addView(TextView(this).apply {
            text = "年度刚性健康预估：${LedgerCalculator.formatAmount(defaultMid)}" +
                    "（区间 ${LedgerCalculator.formatAmount(minTotal)} ~ ${LedgerCalculator.formatAmount(maxTotal)}）"
            textSize = 15f
            // MONOSPACE is set first so that the next line's setTypeface uses it as the base,
            // giving bold monospace; reversing the two lines would lose the bold.
            typeface = Typeface.MONOSPACE
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink))
            setPadding(0, CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 10), 0, 0)
        })
        assetCard.addView(TextView(this).apply {
            text = "折合每月建议预留健康专款：${LedgerCalculator.formatAmount(monthlyBuffer)} / 月 · " +
                    "当前医疗备用金目标 ${LedgerCalculator.formatAmount(BudgetStore.getFundGoal())}"
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink_soft))
            setPadding(0, CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 4), 0, 0)
        })
        contentRoot.addView(assetCard)

        // 年度健康项目多选卡
        val checkCard = CaHealthFinanceUi.makeCard(this)
        checkCard.addView(TextView(this).apply {
            text = "年度必做健康项目与预算拆解（勾选需纳入规划的项目）"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink))
        })
        recs.forEach { item ->
            val itemRow = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 10),
                    0, CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 6))
            }
            val cb = CheckBox(this).apply {
                text = "${item.title}（约 ${LedgerCalculator.formatAmount(item.minCost)}~${LedgerCalculator.formatAmount(item.maxCost)}）"
                // isChecked is set before the listener is attached, so the initial state does not
                // trigger a save and rerender.
                isChecked = item.selected
                textSize = 13f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink))
                setOnCheckedChangeListener { _, checked ->
                    val newSet = recs.filter { it.selected }.map { it.id }.toMutableSet()
                    if (checked) newSet.add(item.id) else newSet.remove(item.id)
                    CaPetAssetStore.saveAsset(asset.copy(selectedPlanIds = newSet))
                    // Rerendering rebuilds recs from the saved asset, so the totals and the
                    // closures of later listeners see the new selection.
                    render()
                }
            }
            itemRow.addView(cb)
            itemRow.addView(TextView(this).apply {
                text = "依据：${item.reason}"
                textSize = 11f
                setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink_soft))
                setPadding(CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 32), 0, 0, 0)
            })
            checkCard.addView(itemRow)
        }
        contentRoot.addView(checkCard)

        // 一键同步备用金卡
        val syncCard = CaHealthFinanceUi.makeCard(this)
        syncCard.addView(TextView(this).apply {
            text = "一键落地到账本与备用金"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink))
        })
        syncCard.addView(TextView(this).apply {
            text = "同步后将把医疗备用金目标设为年度健康预算（不低于 ¥800），" +
                    "并可同时生成一条每月健康预提固定计划，让预算真正护航健康。"
            textSize = 12f
            setTextColor(ContextCompat.getColor(this@PetHealthAssetActivity, R.color.ca_ink_soft))
            setPadding(0, CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 4), 0,
                CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 10))
        })
        syncCard.addView(CaHealthFinanceUi.makePrimaryBtn(
            this, "同步为医疗备用金目标并加入月度预提"
        ) {
            // A defaultMid of zero or less, for example when nothing is selected, stops the sync
            // before any store is touched.
            if (defaultMid <= 0) {
                Toast.makeText(this, "请至少勾选一项年度健康项目", Toast.LENGTH_SHORT).show()
                return@makePrimaryBtn
            }
            // The coroutine is tied to the activity lifecycle. asset, defaultMid and monthlyBuffer
            // are the values captured by the render that created this button.
            lifecycleScope.launch {
                val receipt = CaMockLedgerApi.syncHealthAssetPlan(asset.name, defaultMid)
                // The goal has a floor of 800. A mid of 600 syncs as 800, while 1200 stays 1200.
                val fundGoal = defaultMid.coerceAtLeast(800.0)
                BudgetStore.setFundGoal(fundGoal)
                // 添加月度健康预提（避免重复）
                val reserveTitle = "${asset.name}健康金预提"
                // Duplicates are detected only by title, and the title comes from the pet's name,
                // so each name gets at most one monthly reserve repeat.
                val alreadyExists = BudgetStore.getRepeats().any { it.title == reserveTitle }
                if (!alreadyExists) {
                    // The monthly amount has a floor of 50. A mid of 300 gives a buffer of 25,
                    // which is stored as 50.
                    BudgetStore.addRepeat(reserveTitle, 10, monthlyBuffer.coerceAtLeast(50.0), BudgetCategory.MED)
                }
                // 更新档案备用金目标
                CaPetAssetStore.saveAsset(asset.copy(lastSyncedGoal = fundGoal))
                // The toast shows the receipt's txRef so the user can match it with the mock API's
                // record.
                Toast.makeText(
                    this@PetHealthAssetActivity,
                    "已同步备用金目标 ${LedgerCalculator.formatAmount(fundGoal)}（回执 ${receipt.txRef}）",
                    Toast.LENGTH_LONG
                ).show()
                // Rerenders so the profile card shows the new fund goal.
                render()
            }
        })
        contentRoot.addView(syncCard)
    }

    /**
     * A null editing value means a new pet. When editing, the form is prefilled from that asset
     * and drafts are neither loaded nor saved.
     */
    private fun openPetFormDialog(editing: CaPetAssetStore.CaPetAsset?) {
        // 新建时尝试加载草稿
        val draft = editing ?: CaMockLedgerApi.loadDraft(draftKey, CaPetAssetStore.CaPetAsset::class.java)
        val pad = CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 18)
        val dialogLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                pad,
                pad / 2,
                pad,
                pad / 2
            )
        }
        // With no source asset, the fields start at an empty name, species 猫, age 18 and weight
        // 4.5.
        val nameInput = CaHealthFinanceUi.makeInput(this, "爱宠昵称（如 团子 / 豆包）", draft?.name ?: "")
        val speciesInput = CaHealthFinanceUi.makeInput(this, "物种（猫 / 狗）", draft?.species ?: "猫")
        val breedInput = CaHealthFinanceUi.makeInput(this, "品种（如 英短 / 柯基）", draft?.breed ?: "")
        val ageInput = CaHealthFinanceUi.makeInput(this, "月龄（数字，如 24）",
            draft?.ageMonths?.toString() ?: "18",
            android.text.InputType.TYPE_CLASS_NUMBER)
        val weightInput = CaHealthFinanceUi.makeInput(this, "体重 kg（如 4.5）",
            draft?.weightKg?.toString() ?: "4.5",
            android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL)
        val neuteredBox = CheckBox(this).apply {
            text = "已完成绝育手术"
            isChecked = draft?.neutered ?: false
        }
        dialogLayout.addView(nameInput)
        dialogLayout.addView(speciesInput)
        dialogLayout.addView(breedInput)
        dialogLayout.addView(ageInput)
        dialogLayout.addView(weightInput)
        dialogLayout.addView(neuteredBox)
        dialogLayout.addView(TextView(this).apply {
            text = "体质与慢病关注标签（多选）："
            textSize = 12f
            setPadding(0, CaHealthFinanceUi.dp(this@PetHealthAssetActivity, 8), 0, 4)
        })
        // One checkbox is created per entry in CHRONIC_TAGS and added to the layout. The list is
        // kept so the save handlers can read the checked tags later.
        val chronicCheckboxes = CaPetAssetStore.CHRONIC_TAGS.map { tag ->
            CheckBox(this).apply {
                text = tag
                isChecked = draft?.chronicTags?.contains(tag) == true
            }.also { dialogLayout.addView(it) }
        }

        // The negative button saves a draft only for a new pet with a non-blank name. Cancelling
        // an edit discards the input, and each saved draft gets a fresh id.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (editing == null) "新增爱宠健康资产档案" else "编辑 ${editing.name} 档案")
            .setView(ScrollView(this).apply { addView(dialogLayout) })
            .setNegativeButton("存草稿/取消") { _, _ ->
                if (editing == null && nameInput.text.isNotBlank()) {
                    // Unparsable numbers fall back to age 12 and weight 4.0 without clamping,
                    // unlike the positive path.
                    val draftAsset = CaPetAssetStore.CaPetAsset(
                        id = CaPetAssetStore.newId(),
                        name = nameInput.text.toString(),
                        species = speciesInput.text.toString(),
                        breed = breedInput.text.toString(),
                        ageMonths = ageInput.text.toString().toIntOrNull() ?: 12,
                        weightKg = weightInput.text.toString().toFloatOrNull() ?: 4.0f,
                        neutered = neuteredBox.isChecked,
                        chronicTags = chronicCheckboxes.filter { it.isChecked }.map { it.text.toString() }
                    )
                    CaMockLedgerApi.saveDraft(draftKey, draftAsset)
                    Toast.makeText(this, "已暂存爱宠建档草稿", Toast.LENGTH_SHORT).show()
                }
            }
            .setPositiveButton("保存并生成评估", null)
            .create()

        // The positive listener is attached after show because getButton is available only once
        // the dialog is shown. Replacing the listener also keeps the dialog open when validation
        // fails.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // The name is trimmed, so an all-space name is rejected and the dialog stays open.
            val name = nameInput.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, "请填写爱宠昵称", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Reusing the editing id lets saveAsset replace the existing record. Age is clamped to
            // at least 1, and "abc" becomes 12. Weight is clamped to at least 0.5, so "0.2"
            // becomes 0.5. A blank species becomes 猫.
            val savedAsset = CaPetAssetStore.CaPetAsset(
                id = editing?.id ?: CaPetAssetStore.newId(),
                name = name,
                species = speciesInput.text.toString().trim().ifEmpty { "猫" },
                breed = breedInput.text.toString().trim(),
                ageMonths = ageInput.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 12,
                weightKg = weightInput.text.toString().toFloatOrNull()?.coerceAtLeast(0.5f) ?: 4.0f,
                neutered = neuteredBox.isChecked,
                chronicTags = chronicCheckboxes.filter { it.isChecked }.map { it.text.toString() },
                selectedPlanIds = editing?.selectedPlanIds ?: emptySet()
            )
            // 未选择任何项目时默认选中全部推荐项目
            val initSelected = if (savedAsset.selectedPlanIds.isEmpty())
                // The recommendations are computed from savedAsset, so the new age, weight and
                // tags decide which items start selected.
                CaPetAssetStore.recommendAnnualChecklist(savedAsset).map { it.id }.toSet() else savedAsset.selectedPlanIds
            val final = savedAsset.copy(selectedPlanIds = initSelected)
            CaPetAssetStore.saveAsset(final)
            // Making the saved pet current ensures the following render shows it.
            CaPetAssetStore.setCurrentPetId(final.id)
            // The draft is cleared only when a new pet is saved; editing an existing pet leaves
            // any draft in place.
            if (editing == null) CaMockLedgerApi.clearDraft(draftKey)
            dialog.dismiss()
            render()
        }
    }
}
