/*
 * Builds and shows the ledger's pop-up forms and confirmations: bills, inventory, shopping
 * entries, category caps, the monthly budget, fixed monthly entries, and moves into and out of the
 * emergency fund. Each form inflates a layout or creates a single EditText and pre-fills it from
 * an existing record or from BudgetStore. It then hands the view to CaDialog.showForm with a
 * lambda that validates the input, writes to BudgetStore, calls the caller's callback and returns
 * true. On bad input the lambda shows a toast and returns false. Chip and date listeners update
 * captured local variables, which the save lambda reads when it runs. Confirm dialogs call
 * BudgetStore and then the callback, with no validation step.
 */
package com.lornera.petmemo.ui.budget

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetBill
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.data.BudgetRepeat
import com.lornera.petmemo.ui.widget.CaDialog
import com.lornera.petmemo.util.BudgetStore
import java.util.Calendar

/** 账本各弹窗：记一笔 / 备货 / 仓库 / 提现记医疗账等。 */
internal object BudgetDialogs {

    // ---- 账单 ----

    fun showAddBill(fragment: Fragment, onSaved: () -> Unit) = showBillEditor(fragment, null, onSaved)

    fun showEditBill(fragment: Fragment, existing: BudgetBill, onSaved: () -> Unit) =
        showBillEditor(fragment, existing, onSaved)

    /**
     * A null existing means add, otherwise edit. The add/edit choice decides both the dialog title
     * and whether the save calls addBill or updateBill.
     */
    private fun showBillEditor(fragment: Fragment, existing: BudgetBill?, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_budget_bill, null, false)
        val etAmount: EditText = view.findViewById(R.id.et_amount)
        val etDate: EditText = view.findViewById(R.id.et_date)
        val etNote: EditText = view.findViewById(R.id.et_note)
        val chips = listOf<TextView>(
            view.findViewById(R.id.chip_bill_food),
            view.findViewById(R.id.chip_bill_med),
            view.findViewById(R.id.chip_bill_supply),
            view.findViewById(R.id.chip_bill_other),
        )

        // Holds the selected chip position, which is used directly as an index into
        // BudgetCategory.ALL when saving. A new bill starts on position 0. An edited bill starts
        // at the position of its stored category.
        var category = existing?.let { BudgetCategory.ALL.indexOf(it.category) } ?: 0
        // The callback stores each newly selected position, so the save lambda always sees the
        // latest chip choice rather than the initial one.
        BudgetLedgerUi.wireExclusiveChips(chips, category) { category = it }

        // cal only seeds the date picker's initial year, month and day. The value that gets saved
        // is dateMillis, which defaults to the current moment for a new bill.
        val cal = Calendar.getInstance()
        var dateMillis = existing?.dateMillis ?: cal.timeInMillis
        if (existing != null) {
            // Moves cal to the stored date so the picker opens on the bill's own day instead of
            // today.
            cal.timeInMillis = existing.dateMillis
            etAmount.setText(existing.amount.toString())
            etNote.setText(existing.note)
        }
        etDate.setText(BudgetUi.formatDate(dateMillis))
        etDate.setOnClickListener {
            DatePickerDialog(
                ctx,
                { _, year, month, day ->
                    cal.set(year, month, day, 12, 0, 0)
                    // The picked day is pinned to 12:00:00.000 local time, so picking 5 March
                    // saves noon on 5 March. Calendar.set with year to second leaves the
                    // millisecond field untouched, so it must be cleared separately. The month
                    // index from DatePickerDialog is zero-based, the same as Calendar's, so it is
                    // passed through unchanged.
                    cal.set(Calendar.MILLISECOND, 0)
                    dateMillis = cal.timeInMillis
                    etDate.setText(BudgetUi.formatDate(dateMillis))
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
            ).show()
        }

        CaDialog.showForm(
            ctx,
            if (existing == null) R.string.budget_add_bill_title else R.string.budget_edit_bill_title,
            view,
        ) {
            // A blank or non-numeric entry parses to null and fails the amount check. For example,
            // " 12.5 " becomes 12.5 after trimming.
            val amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull()
            val note = etNote.text?.toString()?.trim().orEmpty()
            val cat = BudgetCategory.ALL[category]
            // Checks run in order, amount then note, so only the first failing field is reported.
            // Nothing is written to BudgetStore unless both pass.
            when {
                amount == null || amount <= 0 -> { toast(ctx, R.string.budget_error_amount); false }
                note.isEmpty() -> { toast(ctx, R.string.budget_error_note); false }
                existing == null -> {
                    BudgetStore.addBill(amount, cat, dateMillis, note)
                    onSaved()
                    true
                }
                else -> {
                    // copy keeps the bill's id and any fields not listed, so updateBill replaces
                    // the same record.
                    BudgetStore.updateBill(existing.copy(amount = amount, category = cat, dateMillis = dateMillis, note = note))
                    onSaved()
                    true
                }
            }
        }
    }

    // ---- 仓库 ----

    fun showAddInventory(fragment: Fragment, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_budget_inventory, null, false)
        val etName: EditText = view.findViewById(R.id.et_inv_name)
        val etPkg: EditText = view.findViewById(R.id.et_inv_pkg)
        val etDaily: EditText = view.findViewById(R.id.et_inv_daily)
        val etOpen: EditText = view.findViewById(R.id.et_inv_open)
        val chips = listOf<TextView>(
            view.findViewById(R.id.chip_unit_g),
            view.findViewById(R.id.chip_unit_ml),
            view.findViewById(R.id.chip_unit_piece),
            view.findViewById(R.id.chip_unit_count),
        )
        // Labels in the same order as the unit chips, so unitIndex selects the matching text.
        val units = listOf(
            ctx.getString(R.string.budget_unit_g),
            ctx.getString(R.string.budget_unit_ml),
            ctx.getString(R.string.budget_unit_piece),
            ctx.getString(R.string.budget_unit_count),
        )
        var unitIndex = 0
        BudgetLedgerUi.wireExclusiveChips(chips, 0) { unitIndex = it }

        val cal = Calendar.getInstance()
        // A new item's open date starts at the start of today. Dates picked later are pinned to
        // noon instead.
        var openMillis = BudgetStore.startOfDay(System.currentTimeMillis())
        etOpen.setText(BudgetUi.formatDate(openMillis))
        etOpen.setOnClickListener {
            // cal is re-synced on every tap, so the picker reopens on the last chosen date.
            cal.timeInMillis = openMillis
            DatePickerDialog(
                ctx,
                { _, year, month, day ->
                    cal.set(year, month, day, 12, 0, 0)
                    cal.set(Calendar.MILLISECOND, 0)
                    openMillis = cal.timeInMillis
                    etOpen.setText(BudgetUi.formatDate(openMillis))
                },
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH),
            ).show()
        }

        CaDialog.showForm(ctx, R.string.budget_inv_add_title, view,
            R.string.budget_save) {
            val name = etName.text?.toString()?.trim().orEmpty()
            if (name.isEmpty()) {
                toast(ctx, R.string.budget_error_inv_name)
                return@showForm false
            }
            val pkg = etPkg.text?.toString()?.trim()?.toDoubleOrNull()
            val daily = etDaily.text?.toString()?.trim()?.toDoubleOrNull()
            // Package size and daily use must both be positive numbers. Either failing shows the
            // same single message.
            if (pkg == null || pkg <= 0 || daily == null || daily <= 0) {
                toast(ctx, R.string.budget_error_inv_pkg)
                return@showForm false
            }
            // The unit is stored only inside the name text. For example, name "Kibble" with the
            // unit label "g" is stored as "Kibble · g".
            BudgetStore.addInventory("$name · ${units[unitIndex]}", pkg, daily, openMillis)
            onSaved()
            true
        }
    }

    // ---- 拉清单 ----

    fun showAddShopping(fragment: Fragment, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_budget_shopping, null, false)
        val etTitle: EditText = view.findViewById(R.id.et_shop_title)
        val etEst: EditText = view.findViewById(R.id.et_shop_est)
        val etNote: EditText = view.findViewById(R.id.et_shop_note)
        val chips = listOf<TextView>(
            view.findViewById(R.id.chip_shop_food),
            view.findViewById(R.id.chip_shop_med),
            view.findViewById(R.id.chip_shop_other),
        )
        val labels = listOf(
            ctx.getString(R.string.budget_shop_cat_food),
            ctx.getString(R.string.budget_shop_cat_med),
            ctx.getString(R.string.budget_shop_cat_other),
        )
        var category = 0
        BudgetLedgerUi.wireExclusiveChips(chips, 0) { category = it }

        CaDialog.showForm(ctx, R.string.budget_shop_add_title, view, R.string.budget_save) {
            val title = etTitle.text?.toString()?.trim().orEmpty()
            if (title.isEmpty()) {
                // An empty title reuses the fixed-entry title error message.
                toast(ctx, R.string.budget_error_repeat_title)
                return@showForm false
            }
            val est = etEst.text?.toString()?.trim().orEmpty()
            val note = etNote.text?.toString()?.trim().orEmpty()
            // The entry is saved as one joined string, not as separate fields.
            val parts = mutableListOf(title, labels[category])
            // A numeric estimate is shown through formatMoney after "约 ". Any other text is kept
            // as typed after "约 ¥". For example, "30" goes through formatMoney(30.0), while
            // "30ish" becomes "约 ¥30ish".
            if (est.isNotEmpty()) parts.add(est.toDoubleOrNull()?.let { "约 ${BudgetUi.formatMoney(it)}" } ?: "约 ¥$est")
            if (note.isNotEmpty()) parts.add(note)
            // For example, title "Litter", the third category label and the note "big bag" are
            // joined with " · " into a single line.
            BudgetStore.addShopping(parts.joinToString(" · "))
            onSaved()
            true
        }
    }

    // ---- 删账单 ----

    fun confirmDeleteBill(fragment: Fragment, bill: BudgetBill, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        CaDialog.showConfirm(
            ctx, R.string.budget_delete_bill_title,
            R.string.budget_delete_bill_message,
        ) {
            // Runs only as the confirm action. It deletes by id and then lets the caller refresh.
            BudgetStore.deleteBill(bill.id)
            onSaved()
        }
    }

    // ---- 封顶编辑 ----

    fun showEditCap(fragment: Fragment, category: BudgetCategory, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        // Pre-filled with the current cap's Double text, so 300.0 shows as "300.0". Select-all on
        // focus makes typing replace it.
        val input = EditText(ctx).apply {
            setHint(R.string.budget_cap_hint)
            setText(BudgetStore.getCap(category).toString())
            setSelectAllOnFocus(true)
        }
        // Horizontal padding is the full page padding and vertical padding is half of it. For
        // example, 32px gives 32, 16, 32, 16.
        val pad = ctx.resources.getDimensionPixelSize(R.dimen.page_padding)
        input.setPadding(pad, pad / 2, pad, pad / 2)
        // The title is formatted with the category's label through the local getString helper.
        CaDialog.showForm(
            ctx,
            getString(ctx, R.string.budget_edit_cap_title, BudgetUi.categoryLabel(ctx, category)),
            input,
        ) {
            // Zero, negative or unparsable values are rejected with the amount error. Only a
            // positive cap reaches setCap.
            val value = input.text?.toString()?.trim()?.toDoubleOrNull()
            if (value == null || value <= 0) {
                toast(ctx, R.string.budget_error_amount)
                false
            } else {
                BudgetStore.setCap(category, value)
                onSaved()
                true
            }
        }
    }

    // ---- 整月预算 ----

    fun showEditMonthBudget(fragment: Fragment, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        // Same single-field pattern as the cap editor, pre-filled with the current month budget.
        val input = EditText(ctx).apply {
            setHint(R.string.budget_month_budget_hint)
            setText(BudgetStore.getMonthBudget().toString())
            setSelectAllOnFocus(true)
        }
        val pad = ctx.resources.getDimensionPixelSize(R.dimen.page_padding)
        input.setPadding(pad, pad / 2, pad, pad / 2)
        CaDialog.showForm(ctx, R.string.budget_edit_month_budget_title, input) {
            val value = input.text?.toString()?.trim()?.toDoubleOrNull()
            if (value == null || value <= 0) {
                toast(ctx, R.string.budget_error_amount)
                false
            } else {
                BudgetStore.setMonthBudget(value)
                onSaved()
                true
            }
        }
    }

    // ---- 固定账新增/编辑 ----

    fun showRepeatEditor(fragment: Fragment, existing: BudgetRepeat?, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_budget_repeat, null, false)
        val etTitle: EditText = view.findViewById(R.id.et_title)
        val etDay: EditText = view.findViewById(R.id.et_day)
        val etAmount: EditText = view.findViewById(R.id.et_amount)
        val spCategory: Spinner = view.findViewById(R.id.sp_category)

        val categories = BudgetCategory.ALL
        // Spinner items are built from BudgetCategory.ALL in order, so selectedItemPosition
        // indexes categories directly.
        spCategory.adapter = ArrayAdapter(
            ctx,
            android.R.layout.simple_spinner_dropdown_item,
            categories.map { BudgetUi.categoryLabel(ctx, it) },
        )

        if (existing != null) {
            etTitle.setText(existing.title)
            etDay.setText(existing.dayOfMonth.toString())
            etAmount.setText(existing.amount.toString())
            // Preselects the stored category for editing. A new entry keeps the spinner's default
            // position.
            spCategory.setSelection(categories.indexOf(existing.category))
        }

        CaDialog.showForm(
            ctx,
            if (existing == null) R.string.budget_repeat_add_title else R.string.budget_repeat_edit_title,
            view,
        ) {
            val title = etTitle.text?.toString()?.trim().orEmpty()
            val day = etDay.text?.toString()?.trim()?.toIntOrNull()
            val amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull()
            // Read before validation, but only used once all three checks pass.
            val cat = categories[spCategory.selectedItemPosition]
            when {
                title.isEmpty() -> { toast(ctx, R.string.budget_error_repeat_title); false }
                // The day must be within 1..28, a range that every month contains. For example, 31
                // or an empty field is rejected.
                day == null || day !in 1..28 -> { toast(ctx, R.string.budget_error_repeat_day); false }
                amount == null || amount <= 0 -> { toast(ctx, R.string.budget_error_amount); false }
                existing == null -> {
                    BudgetStore.addRepeat(title, day, amount, cat)
                    onSaved()
                    true
                }
                else -> {
                    // copy keeps the id, so updateRepeat targets the existing entry.
                    BudgetStore.updateRepeat(existing.copy(title = title, dayOfMonth = day, amount = amount, category = cat))
                    onSaved()
                    true
                }
            }
        }
    }

    fun confirmDeleteRepeat(fragment: Fragment, item: BudgetRepeat, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        CaDialog.showConfirm(
            ctx, R.string.budget_repeat_delete_title,
            R.string.budget_repeat_delete_message,
        ) {
            BudgetStore.deleteRepeat(item.id)
            onSaved()
        }
    }

    // ---- 急救药金 存入/提现 ----

    fun showFundMove(fragment: Fragment, deposit: Boolean, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        val view = LayoutInflater.from(ctx).inflate(R.layout.dialog_budget_fund, null, false)
        val etAmount: EditText = view.findViewById(R.id.et_amount)
        val etNote: EditText = view.findViewById(R.id.et_note)
        val cbMed: CheckBox = view.findViewById(R.id.cb_record_med_bill)
        // The medical-bill checkbox applies only to withdrawals. It is hidden for deposits and
        // reset to unchecked each time a withdrawal form opens.
        if (deposit) {
            cbMed.visibility = View.GONE
        } else {
            cbMed.visibility = View.VISIBLE
            cbMed.isChecked = false
        }

        CaDialog.showForm(
            ctx,
            if (deposit) R.string.budget_fund_deposit_title else R.string.budget_fund_withdraw_title,
            view,
        ) {
            val amount = etAmount.text?.toString()?.trim()?.toDoubleOrNull()
            val note = etNote.text?.toString()?.trim().orEmpty()
            // Always false for deposits, whatever the hidden checkbox state.
            val alsoMed = !deposit && cbMed.isChecked
            when {
                amount == null || amount <= 0 -> { toast(ctx, R.string.budget_error_amount); false }
                note.isEmpty() -> { toast(ctx, R.string.budget_error_note); false }
                deposit -> {
                    BudgetStore.depositFund(amount, note)
                    onSaved()
                    true
                }
                else -> {
                    // A null result is treated as a refused withdrawal and shown as the
                    // insufficient-funds message. Any non-null result counts as success.
                    val ok = BudgetStore.withdrawFund(amount, note, alsoMed)
                    if (ok == null) {
                        toast(ctx, R.string.budget_fund_insufficient)
                        false
                    } else {
                        onSaved()
                        true
                    }
                }
            }
        }
    }

    fun showEditFundGoal(fragment: Fragment, onSaved: () -> Unit) {
        val ctx = fragment.requireContext()
        // Pre-fills the current fund goal. Only a positive value is saved.
        val input = EditText(ctx).apply {
            setHint(R.string.budget_fund_goal_hint)
            setText(BudgetStore.getFundGoal().toString())
            setSelectAllOnFocus(true)
        }
        val pad = ctx.resources.getDimensionPixelSize(R.dimen.page_padding)
        input.setPadding(pad, pad / 2, pad, pad / 2)
        CaDialog.showForm(ctx, R.string.budget_fund_edit_goal_title, input) {
            val value = input.text?.toString()?.trim()?.toDoubleOrNull()
            if (value == null || value <= 0) {
                toast(ctx, R.string.budget_error_amount)
                false
            } else {
                BudgetStore.setFundGoal(value)
                onSaved()
                true
            }
        }
    }

    fun confirmClearMonthBills(fragment: Fragment, onCleared: () -> Unit) {
        val ctx = fragment.requireContext()
        CaDialog.showConfirm(
            ctx, R.string.budget_clear_month_title,
            R.string.budget_clear_month_message,
        ) {
            // Clears only the current month's bills, then notifies the caller through onCleared.
            BudgetStore.clearBillsInCurrentMonth()
            onCleared()
        }
    }

    /**
     * Every validation message is shown as a short toast from a string resource.
     */
    private fun toast(ctx: Context, resId: Int) {
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * Formats a resource string with exactly one argument. It is used here for the cap dialog
     * title.
     */
    private fun getString(ctx: Context, resId: Int, arg: String): String = ctx.getString(resId, arg)
}
