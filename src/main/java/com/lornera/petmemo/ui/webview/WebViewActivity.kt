/*
 * Shows a page in a WebView under a title bar. Callers open it through start(), which puts the URL
 * and title into the intent extras that onCreate reads.
 */
package com.lornera.petmemo.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lornera.petmemo.R

/**
 * 协议等网页：标题栏 + 返回，页面在 web_view 内打开（链接也留在本页）。
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // A missing title extra falls back to the default title string, and a missing URL is
        // loaded as an empty string.
        findViewById<TextView>(R.id.tv_title).text =
            intent.getStringExtra(EXTRA_TITLE) ?: getString(R.string.webview_default_title)
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<WebView>(R.id.web_view).apply {
            // Without a WebViewClient, tapped links would be handed to another app instead of
            // loading here.
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
        }
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"

        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE, title)
            )
        }
    }
}
