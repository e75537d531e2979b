package com.lornera.petmemo.ui.budget.ledger

import com.lornera.petmemo.R
import com.lornera.petmemo.ui.budget.TierCompareFragment

/** 花费档位对比：承载 TierCompareFragment */
class TierCompareActivity : LedgerHostActivity(R.string.ca_tier_compare, { TierCompareFragment() })
