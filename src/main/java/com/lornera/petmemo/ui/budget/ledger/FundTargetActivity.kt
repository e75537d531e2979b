package com.lornera.petmemo.ui.budget.ledger

import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.FundTargetFragment

/** 急救金：承载 FundTargetFragment */
class FundTargetActivity : LedgerHostActivity(R.string.ca_fund_target, { FundTargetFragment() })
