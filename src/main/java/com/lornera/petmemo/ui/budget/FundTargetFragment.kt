/*
 * Shows the savings fund: its balance, its goal, a progress bar toward the goal and the
 * transaction list, all read from BudgetStore. Views are bound once in onViewCreated. After that,
 * refresh rereads the store on every resume and after each deposit, withdrawal or goal-edit dialog
 * invokes its callback.
 */
package com.lornera.petmemo.ui.budget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lornera.petmemo.R
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.LedgerCalculator

class FundTargetFragment : Fragment() {

    private lateinit var balanceView: TextView
    private lateinit var goalView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var txAdapter: BudgetFundTxAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_budget_fund, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        balanceView = view.findViewById(R.id.tv_fund_balance)
        goalView = view.findViewById(R.id.tv_fund_goal)
        progressBar = view.findViewById(R.id.pb_fund)
        val rv = view.findViewById<RecyclerView>(R.id.rv_fund_tx)
        txAdapter = BudgetFundTxAdapter()
        rv.layoutManager = LinearLayoutManager(requireContext())
        rv.adapter = txAdapter
        // The list does not scroll on its own; it moves with its parent container instead.
        rv.isNestedScrollingEnabled = false

        // Deposit and withdrawal share one dialog and differ only in the deposit flag.
        view.findViewById<View>(R.id.btn_deposit).setOnClickListener {
            BudgetDialogs.showFundMove(this, deposit = true) { refresh() }
        }
        view.findViewById<View>(R.id.btn_withdraw).setOnClickListener {
            BudgetDialogs.showFundMove(this, deposit = false) { refresh() }
        }
        view.findViewById<View>(R.id.btn_edit_fund_goal).setOnClickListener {
            BudgetDialogs.showEditFundGoal(this) { refresh() }
        }
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    /**
     * Uses the lateinit views, so it must run only after onViewCreated; onResume and the dialog
     * callbacks both come after that point.
     */
    fun refresh() {
        val balance = BudgetStore.getFundBalance()
        val goal = BudgetStore.getFundGoal()
        balanceView.text = LedgerCalculator.formatAmount(balance)
        goalView.text = LedgerCalculator.formatAmount(goal)
        // A balance of 300 against a goal of 1200 gives 25. A balance above the goal is capped at
        // 100, and a zero or negative goal shows 0.
        val pct = if (goal <= 0) 0 else ((balance / goal).coerceIn(0.0, 1.0) * 100).toInt()
        progressBar.progress = pct
        txAdapter.submit(BudgetStore.getFundTx())
    }
}
