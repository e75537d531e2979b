package com.lornera.petmemo.ui.budget.ledger

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lornera.petmemo.R

/** 账簿工具页宿主（activity_ledger_host）：标题 + 返回 + 承载一个 Fragment */
abstract class LedgerHostActivity(
    private val titleRes: Int,
    private val factory: () -> Fragment,
) : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ledger_host)
        findViewById<TextView>(R.id.tv_title).setText(titleRes)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        // On recreation the fragment manager restores the fragment, so it is added only once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.host, factory()).commit()
        }
    }
}
