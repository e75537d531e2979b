/*
 * Shows a vet price-check screen whose whole body is rebuilt inside `contentRoot` by `render()`
 * after every state change. The state lives in the fields `mode`, `selectedSceneIdx`,
 * `selectedCity`, `selectedItemIds`, `actualInputs` and `hospitalNameDraft`. In pre-visit mode,
 * the ranges of the ticked items of the chosen scene are scaled by city tier, summed, shown, and
 * can be copied as text. In audit mode, each amount the user paid is compared with its scaled
 * range through `CaVetQuoteStore.verdictFor`. The audit is then submitted through
 * `CaMockLedgerApi` in a coroutine and saved. Saved audits are listed below, and each one can be
 * written once into `BudgetStore` as a medical bill.
 */
package com.lornera.petmemo.ui.budget.ledger

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.CaVetQuoteStore
import com.lornera.petmemo.util.LedgerCalculator

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * 周边小动物医院“复制核价单”入口。
 *
 * 模式：
 *  - 看病前：选病场景 → 复制核价单（含合理区间 + 防坑要点）
 *  - 看病后：录入实付 → 自动比价 → 生成「我的周边医院收费核验口碑本」条目
 *
 * 可选城市档（系数自动乘到每项区间上）。
 */
class VetQuoteCheckActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the first render; every render empties it and fills it again, so
     * nothing added elsewhere survives a rebuild.
     */
    private lateinit var contentRoot: LinearLayout
    /**
     * Only 0 selects the pre-visit path in render; any other value falls through to the audit
     * path.
     */
    private var mode: Int = 0  // 0=看病前, 1=看病后

    /**
     * Index into `CaVetQuoteStore.SCENES`, read directly without bounds checks, so `SCENES` must
     * hold at least one scene or onCreate fails at the first lookup.
     */
    private var selectedSceneIdx: Int = 0
    /**
     * The tier whose factor `scaledRange` applies to every item range in both modes and in the
     * copied text.
     */
    private var selectedCity: CaVetQuoteStore.CityTier = CaVetQuoteStore.CityTier.NEW_TIER1
    /** 选中的项目 id 集合（看病前模式）。 */
    private val selectedItemIds = mutableSetOf<String>()
    /** 实付金额输入框（看病后模式）。 */
    private val actualInputs = mutableMapOf<String, EditText>()
    /** Hospital name draft. */
    private var hospitalNameDraft: String = ""

    /**
     * The order matters here: the shell is built and `contentRoot` is set before
     * `resetSceneDefaults` and `render`. This is because `render` writes into `contentRoot`, and
     * it needs the selection to exist so the first screen shows every item ticked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The header action always copies the pre-visit list, even while the audit mode is on
        // screen, because it does not look at `mode`.
        val (root, content) = CaHealthFinanceUi.buildPageShell(
            this,
            getString(R.string.ca_vet_quote_title),
            actionLabel = "复制核价清单",
            onExit = { finish() },
            onAction = { copyPreVisitList() },
        )
        contentRoot = content
        setContentView(root)
        resetSceneDefaults()
        render()
    }

    /**
     * Selects every item of the current scene; the clear comes first so that ids left from a
     * previously chosen scene cannot stay in the set.
     */
    private fun resetSceneDefaults() {
        selectedItemIds.clear()
        val scene = CaVetQuoteStore.SCENES[selectedSceneIdx]
        scene.items.forEach { selectedItemIds += it.id }
    }

    /**
     * Builds the same totals as `renderPreVisitMode`, from the same ticked items and tier, so the
     * copied figures match the card on screen. With nothing ticked, the total reads as two zero
     * amounts and no item lines.
     */
    private fun copyPreVisitList() {
        val scene = CaVetQuoteStore.SCENES[selectedSceneIdx]
        val chosen = scene.items.filter { selectedItemIds.contains(it.id) }
        // Folds lower and upper bounds separately: items scaled to 100~200 and 50~80 give a total
        // of 150~280.
        val (lo, hi) = chosen.fold(0.0 to 0.0) { acc, it ->
            val (a, b) = CaVetQuoteStore.scaledRange(it, selectedCity)
            (acc.first + a) to (acc.second + b)
        }
        val text = buildString {
            append("【${scene.name} · 就医前核价清单（${selectedCity.label}）】")
            append('\n')
            append("预估合理总价：${LedgerCalculator.formatAmount(lo)} ~ ${LedgerCalculator.formatAmount(hi)}")
            append('\n')
            chosen.forEach {
                val (a, b) = CaVetQuoteStore.scaledRange(it, selectedCity)
                append("• ${it.name}：${LedgerCalculator.formatAmount(a)}~${LedgerCalculator.formatAmount(b)}（${it.tip}）")
                append('\n')
            }
            append("必问医生防坑要点：")
            append('\n')
            scene.pitfalls.forEach { append("- $it"); append('\n') }
        }.trim()
        // The text is handed to `CaHealthFinanceUi.copyText` under the label `vet_quote`.
        CaHealthFinanceUi.copyText(this, "vet_quote", text)
    }

    /**
     * Every chip, checkbox and button changes a field and then calls this, so no view state
     * carries over. Amounts typed in audit mode are replaced by fresh midpoint guesses on each
     * rebuild.
     */
    private fun render() {
        contentRoot.removeAllViews()
        val scene = CaVetQuoteStore.SCENES[selectedSceneIdx]

        // 1) 模式切换
        val modeRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 10) }
        }
        // Chip selection is derived from `mode`, so after each re-render exactly one of the two
        // mode chips shows as selected.
        modeRow.addView(CaHealthFinanceUi.makeChip(this, "看病前 · 估价与话术", mode == 0) {
            mode = 0; render()
        })
        modeRow.addView(CaHealthFinanceUi.makeChip(this, "看病后 · 收费核验本", mode == 1) {
            mode = 1; render()
        })
        contentRoot.addView(modeRow)

        // 2) 城市档系数选择（影响两种模式）
        val cityRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 10) }
        }
        // One chip per `CityTier` value, in declaration order.
        CaVetQuoteStore.CityTier.values().forEach { tier ->
            cityRow.addView(
                CaHealthFinanceUi.makeChip(this, tier.label.substringBefore("（"), selectedCity == tier) {
                    selectedCity = tier; render()
                },
            )
        }
        contentRoot.addView(cityRow)

        // 3) 病种选择
        val scroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 12) }
        }
        val sceneRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Chips are matched to scenes by list position, so `selectedSceneIdx` always holds an
        // index taken from `SCENES` itself.
        CaVetQuoteStore.SCENES.forEachIndexed { idx, s ->
            sceneRow.addView(
                CaHealthFinanceUi.makeChip(this, s.name, selectedSceneIdx == idx) {
                    // Changing scene ticks all of the new scene's items and drops the input map,
                    // whose keys are item ids of the old scene.
                    selectedSceneIdx = idx
                    resetSceneDefaults()
                    actualInputs.clear()
                    render()
                },
            )
        }
        scroll.addView(sceneRow)
        contentRoot.addView(scroll)

        // Shared rows are drawn first, then the body for the current mode.
        if (mode == 0) renderPreVisitMode(scene) else renderAuditMode(scene)
    }

    /**
     * Draws the total card, the pitfall card and the item checklist. The total counts only the ids
     * in `selectedItemIds`, each scaled by `selectedCity`.
     */
    private fun renderPreVisitMode(scene: CaVetQuoteStore.VetSceneTemplate) {
        val chosen = scene.items.filter { selectedItemIds.contains(it.id) }
        val (lo, hi) = chosen.fold(0.0 to 0.0) { acc, it ->
            val (a, b) = CaVetQuoteStore.scaledRange(it, selectedCity)
            (acc.first + a) to (acc.second + b)
        }

        // 总价面板
        val totalCard = CaHealthFinanceUi.makeCard(this, inverse = true).apply {
            addView(TextView(this@VetQuoteCheckActivity).apply {
                text = "${scene.name} · 合理参考总价"
                textSize = 13f
                setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink_soft))
            })
            addView(TextView(this@VetQuoteCheckActivity).apply {
                text = "${LedgerCalculator.formatAmount(lo)} ~ ${LedgerCalculator.formatAmount(hi)}"
                textSize = 24f
                typeface = Typeface.MONOSPACE
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink))
                setPadding(0, CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 6), 0, 0)
            })
            addView(TextView(this@VetQuoteCheckActivity).apply {
                // Example: ticking 3 of a scene's 5 items shows 3/5 followed by the tier label.
                text = "已选 ${chosen.size}/${scene.items.size} 个项目 · 按${selectedCity.label}系数测算"
                textSize = 12f
                setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.brand_primary_dark))
                setPadding(0, CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 4), 0, 0)
            })
        }
        contentRoot.addView(totalCard)

        // 防坑要点
        val pitCard = CaHealthFinanceUi.makeCard(this).apply {
            addView(TextView(this@VetQuoteCheckActivity).apply {
                text = "看病必问防坑话术"
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink))
            })
            scene.pitfalls.forEach { pit ->
                addView(TextView(this@VetQuoteCheckActivity).apply {
                    text = "• $pit"
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink_soft))
                    setPadding(0, CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 6), 0, 0)
                })
            }
        }
        contentRoot.addView(pitCard)

        // 检查 + 治疗项勾选
        val itemsCard = CaHealthFinanceUi.makeCard(this).apply {
            addView(TextView(this@VetQuoteCheckActivity).apply {
                text = "勾选本次预计检查与治疗项"
                textSize = 14f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink))
            })
            scene.items.forEach { item ->
                val (a, b) = CaVetQuoteStore.scaledRange(item, selectedCity)
                val cb = CheckBox(this@VetQuoteCheckActivity).apply {
                    text = "${item.name}（${LedgerCalculator.formatAmount(a)}~${LedgerCalculator.formatAmount(b)}）"
                    // `isChecked` is assigned before the listener is attached, so setting the
                    // initial state does not fire the callback and start a render loop.
                    isChecked = selectedItemIds.contains(item.id)
                    textSize = 13f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink))
                    // Each toggle updates the id set and rebuilds the page, so the total card
                    // reflects the new selection at once.
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) selectedItemIds.add(item.id) else selectedItemIds.remove(item.id)
                        render()
                    }
                }
                addView(cb)
                addView(TextView(this@VetQuoteCheckActivity).apply {
                    text = "说明：${item.tip}"
                    textSize = 11f
                    setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink_soft))
                    setPadding(CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 32), 0, 0, 6)
                })
            }
            // Switches to audit mode and keeps the scene and tier. The audit form lists all of the
            // scene's items, whatever is ticked here.
            addView(CaHealthFinanceUi.makePrimaryBtn(this@VetQuoteCheckActivity, "拿着账单去核验 ›") {
                mode = 1; render()
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 10) }
            })
        }
        contentRoot.addView(itemsCard)
    }

    /**
     * Draws the entry form with one amount input per scene item, then the saved audits from
     * `CaVetQuoteStore.getAudits()`, newest order as the store returns them.
     */
    private fun renderAuditMode(scene: CaVetQuoteStore.VetSceneTemplate) {
        val entry = CaHealthFinanceUi.makeCard(this).apply {
            addView(TextView(this@VetQuoteCheckActivity).apply {
                text = "录入医院实付收费单（${scene.name}）"
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink))
            })
            // Prefilled from `hospitalNameDraft`, which changes only on submit; a name typed but
            // not submitted is lost on the next render.
            val nameInput = CaHealthFinanceUi.makeInput(
                this@VetQuoteCheckActivity,
                "就诊医院名称（如 某某中心动物医院）", hospitalNameDraft,
            )
            addView(nameInput)

            // Cleared so the map points only at the inputs created in this rebuild, which the
            // submit handler reads by item id.
            actualInputs.clear()
            scene.items.forEach { item ->
                val (a, b) = CaVetQuoteStore.scaledRange(item, selectedCity)
                // Preset is the midpoint truncated to a whole number: a range of 120~185 gives
                // 152.5, shown as 152.
                val presetGuess = ((a + b) / 2.0).toInt().toString()
                addView(TextView(this@VetQuoteCheckActivity).apply {
                    text = "${item.name} · 参考区间 ${LedgerCalculator.formatAmount(a)}~${LedgerCalculator.formatAmount(b)}"
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink_soft))
                    setPadding(0, CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 10), 0, 0)
                })
                val input = CaHealthFinanceUi.makeInput(
                    this@VetQuoteCheckActivity,
                    "实付金额 (0 表示未做)", presetGuess,
                    android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL,
                )
                actualInputs[item.id] = input
                addView(input)
            }

            addView(CaHealthFinanceUi.makePrimaryBtn(this@VetQuoteCheckActivity, "提交核验并记入医院口碑本") {
                // A blank name falls back to a fixed default label, so saved audits never have an
                // empty hospital name.
                val hosName = nameInput.text.toString().trim().ifEmpty { "附近宠物医院" }
                hospitalNameDraft = hosName
                val lines = scene.items.map { item ->
                    val (a, b) = CaVetQuoteStore.scaledRange(item, selectedCity)
                    // Empty or non-numeric text counts as 0.0, which the hint describes as "not
                    // done".
                    val paid = actualInputs[item.id]?.text?.toString()?.toDoubleOrNull() ?: 0.0
                    // The verdict string comes from the store, comparing the paid amount with the
                    // scaled bounds.
                    val verdict = CaVetQuoteStore.verdictFor(paid, a, b)
                    CaVetQuoteStore.QuoteItemAudit(
                        name = item.name, refMin = a, refMax = b,
                        actualPaid = paid, verdict = verdict,
                    )
                }
                // The actual total counts every item. The reference midpoint sums only items with
                // a positive payment. Example: paying 150 for an item with range 100~200 while
                // leaving another item at 0 gives a total of 150 against a midpoint of 150.
                val total = lines.sumOf { it.actualPaid }
                val totalRefMid = lines.filter { it.actualPaid > 0 }
                    .sumOf { (it.refMin + it.refMax) / 2.0 }
                // Rejects submissions whose total is zero or below, and nothing is sent or saved
                // in that case.
                if (total <= 0) {
                    android.widget.Toast.makeText(
                        this@VetQuoteCheckActivity,
                        "请至少填写一项实际收费金额", android.widget.Toast.LENGTH_SHORT,
                    ).show()
                    return@makePrimaryBtn
                }
                // The city is taken now, as the ranges above were worked out for it.
                val cityLabel = selectedCity.label
                // The launch runs on `lifecycleScope`, so it is cancelled if the activity is
                // destroyed before the mock API returns; the scene, lines and name it uses are the
                // values captured at click time.
                lifecycleScope.launch {
                    val receipt = CaMockLedgerApi.submitVetQuoteAudit(hosName, total)
                    // Only lines with a positive payment are stored. The receipt's `txRef` is kept
                    // as the trace number and also shown in the toast.
                    CaVetQuoteStore.saveAudit(
                        CaVetQuoteStore.CaVetQuoteAudit(
                            id = CaVetQuoteStore.newId(),
                            hospitalName = hosName,
                            cityTierLabel = cityLabel,
                            sceneName = scene.name,
                            totalRefMid = totalRefMid,
                            totalActual = total,
                            items = lines.filter { it.actualPaid > 0 },
                            traceNo = receipt.txRef,
                        ),
                    )
                    android.widget.Toast.makeText(
                        this@VetQuoteCheckActivity,
                        "核验完成（${receipt.txRef}）",
                        android.widget.Toast.LENGTH_SHORT,
                    ).show()
                    // Rebuilds so the new audit appears in the history list; this also resets the
                    // amount inputs to their midpoint guesses.
                    render()
                }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 12) }
            })
        }
        contentRoot.addView(entry)

        // 口碑本（历史核验）
        val audits = CaVetQuoteStore.getAudits()
        val historyHeader = TextView(this).apply {
            text = "我的周边医院收费核验口碑本 (${audits.size})"
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink))
            setPadding(0, CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 4), 0, CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 8))
        }
        contentRoot.addView(historyHeader)

        if (audits.isEmpty()) {
            contentRoot.addView(
                CaHealthFinanceUi.makeCard(this).apply {
                    addView(TextView(this@VetQuoteCheckActivity).apply {
                        text = "暂无医院核验档案。提交上面收费单后，会自动判定溢价项目并沉淀医院实付参考。"
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink_soft))
                    })
                },
            )
            // With no audits there is nothing more to draw, so the method ends after the
            // placeholder card.
            return
        }

        // The date shown is `createdAt` formatted as year-month-day.
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        audits.forEach { audit ->
            val card = CaHealthFinanceUi.makeCard(this).apply {
                // 头部：医院 + badge
                val row = LinearLayout(this@VetQuoteCheckActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = android.view.Gravity.CENTER_VERTICAL
                }
                row.addView(TextView(this@VetQuoteCheckActivity).apply {
                    text = "${audit.hospitalName} · ${audit.sceneName}"
                    textSize = 14f
                    setTypeface(typeface, Typeface.BOLD)
                    setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink))
                    layoutParams = LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
                    )
                })
                // Counts items whose verdict text contains the over-price marker; this relies on
                // the wording `verdictFor` produces.
                val overCount = audit.items.count { it.verdict.contains("偏高") }
                // Any over-price item switches the badge to the warning colours with the count;
                // otherwise the badge reports fair charges.
                val (badgeBg, badgeFg, badgeText) = when {
                    overCount > 0 -> Triple(0xFFFCE9E7.toInt(), 0xFFC0392B.toInt(), "$overCount 项偏高")
                    else -> Triple(0xFFE7F2EC.toInt(), 0xFF4E9070.toInt(), "收费合理")
                }
                row.addView(CaHealthFinanceUi.makeBadge(this@VetQuoteCheckActivity, badgeText, badgeBg, badgeFg))
                addView(row)

                // Percentage deviation from the reference midpoint, truncated toward zero. An
                // actual of 660 against a midpoint of 600 gives 10, and a result of -3.7 gives -3.
                // A zero midpoint shows 0.
                val deviation = if (audit.totalRefMid > 0)
                    (((audit.totalActual - audit.totalRefMid) / audit.totalRefMid) * 100).toInt()
                else 0
                // Only non-negative values get an explicit plus sign, since negative numbers
                // already carry their minus.
                val deltaText = if (deviation >= 0) "较均价 +$deviation%" else "较均价 $deviation%"
                addView(TextView(this@VetQuoteCheckActivity).apply {
                    text = "实付 ${LedgerCalculator.formatAmount(audit.totalActual)} · 参考均值 " +
                        "${LedgerCalculator.formatAmount(audit.totalRefMid)}（$deltaText）· " +
                        df.format(java.util.Date(audit.createdAt))
                    textSize = 12f
                    typeface = Typeface.MONOSPACE
                    setTextColor(ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink))
                    setPadding(0, CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 6), 0, 0)
                })

                // Each stored line is listed with its verdict, and over-price lines are drawn in
                // the warning colour.
                audit.items.forEach { line ->
                    addView(TextView(this@VetQuoteCheckActivity).apply {
                        text = "  • ${line.name}：${LedgerCalculator.formatAmount(line.actualPaid)} [${line.verdict}]"
                        textSize = 11f
                        setTextColor(
                            if (line.verdict.contains("偏高")) 0xFFC0392B.toInt()
                            else ContextCompat.getColor(this@VetQuoteCheckActivity, R.color.ca_ink_soft),
                        )
                        setPadding(0, CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 2), 0, 0)
                    })
                }

                // 一键同步到医疗账本
                val actionRow = LinearLayout(this@VetQuoteCheckActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { topMargin = CaHealthFinanceUi.dp(this@VetQuoteCheckActivity, 10) }
                }
                // The button appears only while the audit has no `syncedBillId`. After
                // `markAuditSyncedBill` stores one, the next render shows the badge instead, so an
                // audit is written to the ledger once through this screen.
                if (audit.syncedBillId == null) {
                    actionRow.addView(
                        CaHealthFinanceUi.makePrimaryBtn(this@VetQuoteCheckActivity, "将本次实付写入本月医疗账单") {
                            // The bill is dated at the audit's `createdAt`, not the time of the
                            // tap, so it lands in the month the audit was made.
                            val bill = BudgetStore.addBill(
                                amount = audit.totalActual,
                                category = BudgetCategory.MED,
                                dateMillis = audit.createdAt,
                                note = "${audit.hospitalName}·${audit.sceneName}",
                            )
                            // This must follow `addBill`, because it records the id of the bill
                            // that was just created.
                            CaVetQuoteStore.markAuditSyncedBill(audit.id, bill.id)
                            android.widget.Toast.makeText(
                                this@VetQuoteCheckActivity,
                                "已记入医疗账单 ${LedgerCalculator.formatAmount(audit.totalActual)}",
                                android.widget.Toast.LENGTH_SHORT,
                            ).show()
                            // Re-renders so this card swaps its button for the synced badge.
                            render()
                        },
                    )
                } else {
                    actionRow.addView(
                        CaHealthFinanceUi.makeBadge(
                            this@VetQuoteCheckActivity, "✓ 已计入医疗账单",
                            0xFFE7F2EC.toInt(), 0xFF4E9070.toInt(),
                        ),
                    )
                }
                addView(actionRow)
            }
            contentRoot.addView(card)
        }
    }
}
