/*
 * Shows a bottom sheet with one of two fixed shopping templates, lets the user tick goods, and
 * writes the ticked goods into the shopping list through BudgetStore. show passes the template
 * type as an argument and keeps the callback. onCreateContent reads the type, picks the default
 * selection, builds the header, the quick buttons, a scrolling list and the add button, and then
 * calls renderGoods. selectedIds is the shared state: the quick buttons rebuild the rows from it,
 * each row's checkbox edits it in place, and updateSummaryAndColors works out the count, the total
 * and the button text from it. renderGoods runs last because it needs goodsList, tvStats,
 * tvSelectedTotal and btnAdd to be assigned.
 */
package com.lornera.petmemo.ui.budget

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.ledger.CaHealthFinanceUi
import com.lornera.petmemo.ui.widget.BaseBottomSheet
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.LedgerCalculator

/**
 * 采购模板单
 * 提供「新宠到家」和「本月刚需」两套常用采购清单模板
 */
class ShoppingTemplateSheet : BaseBottomSheet() {

    /**
     * One template entry. id is the key stored in selectedIds, so it must be unique within a list.
     * priority is compared with the literal "必备", and any other value is treated as optional.
     */
    data class TemplateGood(
        val id: String,
        val name: String,
        val spec: String,
        val refPrice: Double,
        val priority: String, // 必备 / 推荐
        val reason: String
    )

    /**
     * Overwritten in onCreateContent from the arguments; this default only matters before that
     * runs.
     */
    private var templateType: String = TYPE_NEW_PET
    /**
     * Assigned in onCreateContent before renderGoods or updateSummaryAndColors can run, because
     * both of them read it.
     */
    private lateinit var items: List<TemplateGood>
    /**
     * Holds ids, not goods. Selection is resolved by filtering items, so results follow the order
     * of items, and ids not present in items are ignored.
     */
    private val selectedIds = mutableSetOf<String>()

    /**
     * Kept only in memory, not in the arguments Bundle. When it is null, the add button skips the
     * call.
     */
    private var onAdded: (() -> Unit)? = null

    /**
     * These views are created in onCreateContent and read by renderGoods and
     * updateSummaryAndColors.
     */
    private lateinit var goodsList: LinearLayout
    private lateinit var tvStats: TextView
    private lateinit var tvSelectedTotal: TextView
    private lateinit var btnAdd: TextView

    companion object {
        private const val ARG_TYPE = "tpl_type"
        const val TYPE_NEW_PET = "new_pet"
        const val TYPE_MONTHLY = "monthly"

        /**
         * The sheet is attached to the host's parent fragment manager. The type travels in the
         * arguments, so it is read back when the content is built.
         */
        fun show(host: Fragment, type: String, onAdded: () -> Unit) {
            val sheet = ShoppingTemplateSheet()
            sheet.arguments = Bundle().apply { putString(ARG_TYPE, type) }
            sheet.onAdded = onAdded
            sheet.show(host.parentFragmentManager, "ShoppingTemplateSheet")
        }
    }

    override fun onCreateContent(inflater: LayoutInflater, container: ViewGroup): View {
        val context = requireContext()
        // A missing argument gives the new-pet template. Any string other than TYPE_NEW_PET takes
        // the monthly branches below.
        templateType = arguments?.getString(ARG_TYPE) ?: TYPE_NEW_PET
        items = getGoodsFor(templateType)
        // Cleared so that each content build starts again from the defaults. For example, the
        // new-pet list starts with np1 to np4 selected (4 of 6), and the monthly list starts with
        // mn1 to mn3 selected.
        selectedIds.clear()
        
        // 默认选中所有必备商品
        items.forEach { 
            if (it.priority == "必备") {
                selectedIds.add(it.id)
            }
        }
        // 如果压根没必备的，默认全选
        if (selectedIds.isEmpty()) {
            items.forEach { selectedIds.add(it.id) }
        }

        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val pad16 = CaHealthFinanceUi.dp(context, 16)
        layout.setPadding(pad16, CaHealthFinanceUi.dp(context, 10), pad16, pad16)

        // 固定顶部区
        val topCard = CaHealthFinanceUi.makeCard(context, true)
        val titleRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val tvTitle = TextView(context).apply {
            // Uses the same equality check as getGoodsFor, so the title always matches the list
            // that is shown.
            text = if (templateType == TYPE_NEW_PET) "新宠到家 · 安家采购清单" else "本月刚需 · 高频续购补给"
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.ca_ink))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        titleRow.addView(tvTitle)

        val rankBadge = CaHealthFinanceUi.makeBadge(
            context,
            if (templateType == TYPE_NEW_PET) "首月避坑版" else "周期精省版",
            0xFFFDF0E4.toInt(), // 淡橙背景
            0xFF7A42A8.toInt()  // 紫色文字
        )
        titleRow.addView(rankBadge)
        topCard.addView(titleRow)

        val intro = TextView(context).apply {
            text = if (templateType == TYPE_NEW_PET) {
                "贴心建议：幼宠前 2 个月先买 1.5kg 小袋装试吃适应，切勿盲目囤积大型奢华窝具与零食。"
            } else {
                "贴心建议：结合现有库存消耗速度补齐当月口粮、砂垫与定期驱虫，避免临期囤货浪费。"
            }
            textSize = 12f
            setTextColor(ContextCompat.getColor(context, R.color.ca_ink_soft))
            setPadding(0, CaHealthFinanceUi.dp(context, 6), 0, CaHealthFinanceUi.dp(context, 8))
        }
        topCard.addView(intro)

        val stRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // The text is filled in by updateSummaryAndColors. The weight of 1 pushes tvSelectedTotal
        // to the right edge.
        tvStats = TextView(context).apply {
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.brand_primary_dark))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        tvSelectedTotal = TextView(context).apply {
            textSize = 16f
            // setTypeface(typeface, BOLD) reads the monospace face set here, so the result is bold
            // monospace.
            typeface = Typeface.MONOSPACE
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.ca_ink))
        }
        stRow.addView(tvStats)
        stRow.addView(tvSelectedTotal)
        topCard.addView(stRow)

        layout.addView(topCard)

        // 快捷按钮条
        val quickRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { bottomMargin = CaHealthFinanceUi.dp(context, 8) }
        }
        val quickLabel = TextView(context).apply {
            text = "勾选需要加入采购的商品："
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.ca_ink_soft))
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        quickRow.addView(quickLabel)

        // Replaces the selection with only the must-have goods. If a template had none, nothing
        // would be selected. renderGoods is needed because the existing checkboxes do not watch
        // the set.
        val btnOnlyMust = CaHealthFinanceUi.makeOutlineBtn(context, "仅选必备") {
            selectedIds.clear()
            items.forEach { if (it.priority == "必备") selectedIds.add(it.id) }
            renderGoods()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginEnd = CaHealthFinanceUi.dp(context, 8) }
        }
        quickRow.addView(btnOnlyMust)

        // Selects every good, then rebuilds the rows so their checkboxes and backgrounds match.
        val btnSelectAll = CaHealthFinanceUi.makeOutlineBtn(context, "全选") {
            selectedIds.clear()
            items.forEach { selectedIds.add(it.id) }
            renderGoods()
        }
        quickRow.addView(btnSelectAll)
        layout.addView(quickRow)

        // 商品滚动列表
        val scroll = ScrollView(context).apply {
            // The fixed 300dp height keeps the header and the add button visible while the goods
            // scroll.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                CaHealthFinanceUi.dp(context, 300)
            )
        }
        goodsList = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(goodsList)
        layout.addView(scroll)

        // 一键加入清单主按钮
        btnAdd = CaHealthFinanceUi.makePrimaryBtn(context, "加入采购清单") {
            // An empty selection shows a toast and returns early, so the sheet stays open. The
            // button is dimmed in that state but can still be clicked.
            val selected = items.filter { it.id in selectedIds }
            if (selected.isEmpty()) {
                Toast.makeText(context, "请至少勾选一项商品", Toast.LENGTH_SHORT).show()
                return@makePrimaryBtn
            }
            // Each good becomes one entry. For example, np2 gives "幼宠全价过渡主粮（1.5kg 小袋试吃装）· 约¥88".
            // toInt drops the fraction, so 88.9 would show as 88.
            selected.forEach { good ->
                BudgetStore.addShopping("${good.name}（${good.spec}）· 约¥${good.refPrice.toInt()}")
            }
            Toast.makeText(context, "已添加 ${selected.size} 项到采购清单", Toast.LENGTH_SHORT).show()
            // Runs after every addShopping call and before dismiss, so the host sees the full set
            // of additions.
            onAdded?.invoke()
            dismiss()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = CaHealthFinanceUi.dp(context, 12) }
        }
        layout.addView(btnAdd)

        renderGoods()
        return layout
    }

    /**
     * Throws away all rows and builds them again from items and selectedIds. This is how the quick
     * buttons push a new selection into the checkboxes.
     */
    private fun renderGoods() {
        val context = requireContext()
        goodsList.removeAllViews()

        items.forEach { good ->
            val isSelected = good.id in selectedIds
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(
                    if (isSelected) R.drawable.ca_bg_ledger_cover else R.drawable.ca_bg_ledger_card
                )
                val pad12 = CaHealthFinanceUi.dp(context, 12)
                setPadding(pad12, pad12, pad12, pad12)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = CaHealthFinanceUi.dp(context, 8) }
            }

            val cb = CheckBox(context).apply {
                // Set before the listener is attached, so the initial state does not fire the
                // listener or change selectedIds.
                isChecked = isSelected
                // The listener updates the set, the row's background and the summary.
                setOnCheckedChangeListener { _, checked ->
                    if (checked) selectedIds.add(good.id) else selectedIds.remove(good.id)
                    // Only this row's background is updated, so a single tick does not rebuild the
                    // whole list.
                    row.setBackgroundResource(
                        if (checked) R.drawable.ca_bg_ledger_cover else R.drawable.ca_bg_ledger_card
                    )
                    updateSummaryAndColors()
                }
            }
            row.addView(cb)

            val descCol = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginStart = CaHealthFinanceUi.dp(context, 6) }
            }
            val nameRow = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            nameRow.addView(TextView(context).apply {
                text = good.name
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.ca_ink))
            })

            // Colors are chosen by priority. Any value other than "必备" gets the second style.
            val badgeBg = if (good.priority == "必备") 0xFFFCE9E7.toInt() else 0xFFE7F2EC.toInt()
            val badgeClr = if (good.priority == "必备") 0xFFC0392B.toInt() else 0xFF4E9070.toInt()
            val badge = CaHealthFinanceUi.makeBadge(context, good.priority, badgeBg, badgeClr).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = CaHealthFinanceUi.dp(context, 6) }
            }
            nameRow.addView(badge)
            descCol.addView(nameRow)

            descCol.addView(TextView(context).apply {
                text = "建议规格：${good.spec} · ${good.reason}"
                textSize = 11f
                setTextColor(ContextCompat.getColor(context, R.color.ca_ink_soft))
                setPadding(0, CaHealthFinanceUi.dp(context, 3), 0, 0)
            })
            row.addView(descCol)

            row.addView(TextView(context).apply {
                // The list shows the price through LedgerCalculator.formatAmount, while the added
                // entry uses the truncated integer.
                text = LedgerCalculator.formatAmount(good.refPrice)
                textSize = 14f
                typeface = Typeface.MONOSPACE
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.brand_primary_dark))
            })

            // A row tap toggles the checkbox, which fires its listener. Taps on the row and on the
            // box therefore update the set and the summary in the same way.
            row.setOnClickListener { cb.isChecked = !cb.isChecked }
            goodsList.addView(row)
        }
        // Refreshes the summary after a rebuild, so selections made with the quick buttons are
        // counted.
        updateSummaryAndColors()
    }

    /**
     * Works out the count and the total from the current selection. For example, the new-pet
     * defaults give 4 / 6 and 118+88+45+92 = 343. The monthly defaults give 168+86+78 = 332. An
     * empty selection only lowers the button's alpha to 0.5.
     */
    private fun updateSummaryAndColors() {
        val selected = items.filter { it.id in selectedIds }
        val sum = selected.sumOf { it.refPrice }
        tvStats.text = "已选 ${selected.size} / ${items.size} 项 · 预估参考总价"
        tvSelectedTotal.text = LedgerCalculator.formatAmount(sum)
        btnAdd.text = "一键加入采购清单（${selected.size} 项）"
        btnAdd.alpha = if (selected.isEmpty()) 0.5f else 1.0f
    }

    /**
     * Builds a new list on each call. Any type not equal to TYPE_NEW_PET gets the monthly list.
     * The id prefixes np and mn keep the two lists' ids apart.
     */
    private fun getGoodsFor(type: String): List<TemplateGood> {
        return if (type == TYPE_NEW_PET) {
            listOf(
                TemplateGood("np1", "标准航空箱/外出包", "M号透气硬壳", 118.0, "必备", "接宠回家及日后就医必备"),
                TemplateGood("np2", "幼宠全价过渡主粮", "1.5kg 小袋试吃装", 88.0, "必备", "按原粮 7 天过渡，避免软便"),
                TemplateGood("np3", "陶瓷双碗/高脚水碗", "食品级防黑下巴", 45.0, "必备", "比塑料碗更易清洗抑菌"),
                TemplateGood("np4", "封闭/大号猫砂盆+豆腐砂", "6L×2袋配铲", 92.0, "必备", "预留足够活动空间"),
                TemplateGood("np5", "吸水性隔尿垫 / 除臭喷雾", "60×90cm 50片", 39.0, "推荐", "应对新环境应激乱排泄"),
                TemplateGood("np6", "体内外驱虫首月装", "按体重滴剂+片剂", 76.0, "推荐", "到家稳定 7 天后安排首驱")
            )
        } else {
            listOf(
                TemplateGood("mn1", "日常主食粮补货", "2kg~4kg 家庭装", 168.0, "必备", "按当前日耗约可用 30~45 天"),
                TemplateGood("mn2", "猫砂 / 尿垫月耗品", "混合豆腐砂 4 袋", 86.0, "必备", "每日铲屎勤更换减少泌尿风险"),
                TemplateGood("mn3", "定期体内外驱虫", "1 支装/月度", 78.0, "必备", "保持 30 天周期按时防护"),
                TemplateGood("mn4", "主食罐头 / 补水餐包", "85g×12 罐组合", 112.0, "推荐", "每周 2~3 次补充水分预防尿闭"),
                TemplateGood("mn5", "化毛/益生菌调理", "30 条独立装", 54.0, "推荐", "换季掉毛或轻微软便备用"),
                TemplateGood("mn6", "冻干/洁牙奖励零食", "100g 冻干小桶", 38.0, "推荐", "用于剪指甲与配合护理奖励")
            )
        }
    }
}
