package com.lornera.petmemo.ui.budget.ledger

import androidx.appcompat.app.AppCompatActivity

class FundTargetActivity : AppCompatActivity()
