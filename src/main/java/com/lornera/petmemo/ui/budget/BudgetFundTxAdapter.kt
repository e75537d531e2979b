/*
 * Lists fund deposits and withdrawals in a RecyclerView, capped at the first 20 entries of
 * whatever list is submitted. Each row shows a signed amount, a type-and-date line and the note.
 */
package com.lornera.petmemo.ui.budget

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lornera.petmemo.R
import com.lornera.petmemo.data.FundTx
import com.lornera.petmemo.data.FundTxType

class BudgetFundTxAdapter : RecyclerView.Adapter<BudgetFundTxAdapter.Holder>() {

    private val items = mutableListOf<FundTx>()

    fun submit(list: List<FundTx>) {
        items.clear()
        // Only the first 20 in the caller's order are kept; the rest are dropped, not paged.
        items.addAll(list.take(20))
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_budget_fund_tx, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Nested rather than inner, since binding needs no adapter state.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val amount: TextView = itemView.findViewById(R.id.tv_amount)
        private val meta: TextView = itemView.findViewById(R.id.tv_meta)
        private val note: TextView = itemView.findViewById(R.id.tv_note)

        fun bind(item: FundTx) {
            val ctx = itemView.context
            // Any type other than DEPOSIT is shown as a withdrawal, both in the sign and in the
            // label below. For example, a deposit of 500 shows "+ " followed by the formatted 500.
            val sign = if (item.type == FundTxType.DEPOSIT) "+" else "-"
            amount.text = "$sign ${BudgetUi.formatMoney(item.amount)}"
            val typeLabel = if (item.type == FundTxType.DEPOSIT) {
                ctx.getString(R.string.budget_fund_deposit)
            } else {
                ctx.getString(R.string.budget_fund_withdraw)
            }
            meta.text = ctx.getString(
                R.string.budget_fund_tx_meta,
                typeLabel,
                BudgetUi.formatDate(item.createdAt)
            )
            note.text = item.note
        }
    }
}
