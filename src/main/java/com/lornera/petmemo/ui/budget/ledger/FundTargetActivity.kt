package com.lornera.petmemo.ui.budget.ledger

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.FundTargetFragment

/** 急救金：承载 FundTargetFragment */
class FundTargetActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ledger_host)
        findViewById<TextView>(R.id.tv_title).setText(R.string.ca_fund_target)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // On recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.host, FundTargetFragment()).commit()
        }
    }
}
