/*
 * Shows a list of budget bills in a RecyclerView, each row with the formatted amount, a
 * category-and-date line and the note. The edit and delete callbacks are optional. When one is
 * omitted its button is hidden. A click passes that row's bill to the matching callback.
 */
package com.lornera.petmemo.ui.budget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetBill

class BudgetBillAdapter(
    private val onEdit: ((BudgetBill) -> Unit)? = null,
    private val onDelete: ((BudgetBill) -> Unit)? = null
) : RecyclerView.Adapter<BudgetBillAdapter.Holder>() {

    private val items = mutableListOf<BudgetBill>()

    /**
     * Replaces the whole list and redraws every row, so callers pass the full current list each
     * time.
     */
    fun submit(list: List<BudgetBill>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_budget_bill, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Inner so that rows can reach the adapter's onEdit and onDelete callbacks.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val amount: TextView = itemView.findViewById(R.id.tv_amount)
        private val meta: TextView = itemView.findViewById(R.id.tv_meta)
        private val note: TextView = itemView.findViewById(R.id.tv_note)
        /**
         * Nullable so that layouts without these buttons still bind; the safe calls below then
         * skip them.
         */
        private val edit: View? = itemView.findViewById(R.id.btn_edit)
        private val delete: View? = itemView.findViewById(R.id.btn_delete)

        fun bind(item: BudgetBill) {
            val ctx = itemView.context
            amount.text = BudgetUi.formatMoney(item.amount)
            meta.text = ctx.getString(
                R.string.budget_bill_meta,
                BudgetUi.categoryLabel(ctx, item.category),
                BudgetUi.formatDate(item.dateMillis)
            )
            note.text = item.note
            // Listeners are set again on every bind, because a recycled holder would otherwise
            // keep a previous row's bill.
            edit?.setOnClickListener { onEdit?.invoke(item) }
            edit?.isVisible = onEdit != null
            delete?.setOnClickListener { onDelete?.invoke(item) }
            delete?.isVisible = onDelete != null
        }
    }
}
