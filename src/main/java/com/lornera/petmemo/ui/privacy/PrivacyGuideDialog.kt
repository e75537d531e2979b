/*
 * Shows a consent dialog built from a custom layout. The two link texts open the privacy policy
 * and the user agreement in WebViewActivity, and the checkbox controls whether the agree button is
 * enabled. Each of the two buttons dismisses the dialog and then calls its own callback. Because
 * the dialog cannot be cancelled, the back key and outside touches do not close it, so the caller
 * learns the outcome only through onAgreed or onDisagreed.
 */
package com.lornera.petmemo.ui.privacy

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lornera.petmemo.R
import com.lornera.petmemo.ui.webview.WebViewActivity

/**
 * 隐私政策与用户协议确认弹窗，用户勾选同意后才可点击同意按钮。
 */
object PrivacyGuideDialog {

    fun show(activity: Activity, onAgreed: () -> Unit, onDisagreed: () -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_guide, null)

        view.findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            val title = activity.getString(R.string.privacy_policy_title)
            WebViewActivity.start(activity, "https://agreements.example/agreement/APP_ID_PLACEHOLDER/privacy", title)
        }
        view.findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            val title = activity.getString(R.string.user_agreement_title)
            WebViewActivity.start(activity, "https://agreements.example/agreement/APP_ID_PLACEHOLDER/user", title)
        }

        val cbAgree = view.findViewById<CheckBox>(R.id.cb_agree)
        val btnAgree = view.findViewById<Button>(R.id.btn_agree)
        // This listener fires only when the checkbox changes, so the agree button starts in
        // whatever state the layout gives it. Checking the box enables the button and unchecking
        // disables it again.
        cbAgree.setOnCheckedChangeListener { _, checked -> btnAgree.isEnabled = checked }

        val dialog = MaterialAlertDialogBuilder(activity)
            .setView(view)
            .setCancelable(false)
            .create()

        // The button handlers are attached after create() because they need the dialog reference
        // in order to dismiss it.
        btnAgree.setOnClickListener {
            dialog.dismiss()
            onAgreed()
        }
        view.findViewById<View>(R.id.btn_disagree).setOnClickListener {
            dialog.dismiss()
            onDisagreed()
        }

        dialog.show()
    }
}
