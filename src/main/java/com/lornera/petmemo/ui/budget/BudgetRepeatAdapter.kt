/*
 * Shows recurring budget entries in a RecyclerView, one row each with title, a detail line built
 * from day of month and category label, formatted amount, a paid checkbox and edit and delete
 * buttons. The adapter holds only the list: submit replaces it, and each user action goes back
 * through the constructor lambdas.
 */
package com.lornera.petmemo.ui.budget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetRepeat

/**
 * The paid state is not stored here. isPaid is asked on every bind, so a row shows a change only
 * when it is bound again.
 */
class BudgetRepeatAdapter(
    private val onEdit: (BudgetRepeat) -> Unit,
    private val onDelete: (BudgetRepeat) -> Unit,
    private val onPaidToggle: (BudgetRepeat, Boolean) -> Unit,
    private val isPaid: (BudgetRepeat) -> Boolean
) : RecyclerView.Adapter<BudgetRepeatAdapter.Holder>() {

    private val items = mutableListOf<BudgetRepeat>()

    /**
     * Copies the elements into items, so later changes to the caller's list are not seen until
     * submit is called again.
     */
    fun submit(list: List<BudgetRepeat>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.tv_title)
        private val detail: TextView = itemView.findViewById(R.id.tv_detail)
        private val amount: TextView = itemView.findViewById(R.id.tv_amount)
        private val paid: CheckBox = itemView.findViewById(R.id.cb_paid_month)
        private val edit: View = itemView.findViewById(R.id.btn_edit)
        private val delete: View = itemView.findViewById(R.id.btn_delete)

        /**
         * Listeners are reset on each bind because holders are reused, and each closure captures
         * this row's item.
         */
        fun bind(item: BudgetRepeat) {
            val ctx = itemView.context
            title.text = item.title
            detail.text = ctx.getString(
                R.string.budget_repeat_item_detail,
                item.dayOfMonth,
                BudgetUi.categoryLabel(ctx, item.category)
            )
            amount.text = BudgetUi.formatMoney(item.amount)
            edit.setOnClickListener { onEdit(item) }
            delete.setOnClickListener { onDelete(item) }
            // Detach the listener so restoring the recycled state doesn't report a toggle
            paid.setOnCheckedChangeListener(null)
            paid.isChecked = isPaid(item)
            // Attached only after isChecked is set, so only user taps reach onPaidToggle.
            paid.setOnCheckedChangeListener { _, checked -> onPaidToggle(item, checked) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_budget_repeat, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size
}
