package com.lornera.petmemo.ui.webview

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, url: String, title: String) {
        }
    }
}
