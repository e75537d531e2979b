package com.lornera.petmemo.ui.login

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity()
