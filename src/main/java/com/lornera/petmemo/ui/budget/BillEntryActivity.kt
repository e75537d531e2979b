/*
 * Collects a new bill's amount, category and note, and saves it through BudgetStore. A text
 * watcher keeps the amount field as digits regrouped by thousands. Four chips set which entry of
 * BudgetCategory.ALL is chosen. The save button parses the digits back, rejects zero, stores the
 * bill stamped with the current time, and finishes with RESULT_OK.
 */
package com.lornera.petmemo.ui.budget

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lornera.petmemo.R
import com.lornera.petmemo.data.BudgetCategory
import com.lornera.petmemo.util.BudgetStore
import com.lornera.petmemo.util.LedgerCalculator
import com.lornera.petmemo.util.SystemBars

import java.text.DecimalFormat

class BillEntryActivity : AppCompatActivity() {

    private val categories = BudgetCategory.ALL
    /**
     * Position of the selected chip, used directly as the index into categories; it starts at 0 to
     * match the first chip being preselected below.
     */
    private var categoryIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_bill_entry)

        val etAmount = findViewById<EditText>(R.id.et_amount)
        // Keep only digits and regroup them with thousands separators while typing
        etAmount.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Calling setText re-enters this method, but the second pass produces the same
            // formatted text, so the inequality check ends the loop. For example, typing "12345"
            // becomes "12,345" under a comma-grouping locale, and re-entry then finds nothing to
            // change.
            override fun afterTextChanged(s: Editable?) {
                val raw = s?.toString()?.filter { it.isDigit() } ?: ""
                if (raw.isEmpty()) return
                val value = raw.toDoubleOrNull() ?: return
                val format = DecimalFormat("#,###")
                val formatted = format.format(value.toLong())
                if (s.toString() != formatted) {
                    etAmount.setText(formatted)
                    // Replacing the text moves the cursor, so it is put back at the end where
                    // typing continues.
                    etAmount.setSelection(formatted.length)
                }
            }
        })
        val chips = listOf(
            findViewById<TextView>(R.id.chip_food),
            findViewById<TextView>(R.id.chip_med),
            findViewById<TextView>(R.id.chip_supply),
            findViewById<TextView>(R.id.chip_other)
        )
        // Chip order has to follow the order of categories, since the clicked position is stored
        // as categoryIndex.
        chips.forEachIndexed { index, chip ->
            chip.setOnClickListener {
                categoryIndex = index
                chips.forEach { it.isSelected = false }
                chip.isSelected = true
            }
        }
        chips[0].isSelected = true

        // Closing sets no result, so the caller sees the default canceled result.
        findViewById<TextView>(R.id.iv_close).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_save).setOnClickListener {
            // Grouping separators of any locale are stripped, as the watcher above keeps only
            // digits, so "1,234" or "1.234" parses. Empty text becomes 0.0 and is rejected below.
            val amount = etAmount.text.toString().filter { it.isDigit() }.toDoubleOrNull() ?: 0.0
            if (amount <= 0) {
                Toast.makeText(this, R.string.budget_amount_hint, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val note = findViewById<EditText>(R.id.et_note).text.toString()
            BudgetStore.addBill(
                amount = amount,
                category = categories[categoryIndex],
                dateMillis = System.currentTimeMillis(),
                note = note
            )
            Toast.makeText(
                this,
                LedgerCalculator.formatAmount(amount),
                Toast.LENGTH_SHORT
            ).show()
            // RESULT_OK tells the launching screen that a bill was stored.
            setResult(RESULT_OK)
            finish()
        }
    }
}
