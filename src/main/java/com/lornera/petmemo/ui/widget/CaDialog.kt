/*
 * Builds every app dialog the same way: inflate a shell layout, fill in the title and content,
 * wrap it in a Dialog using Theme_Petmemo with a transparent window background, wire the buttons,
 * then show it. The variants differ in how their buttons close the dialog. In showForm the
 * positive callback can keep the dialog open, while showFormDual, showConfirm and showMessageForm
 * always run the callback and then dismiss.
 */
package com.lornera.petmemo.ui.widget

import android.app.Dialog
import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import com.lornera.petmemo.R

/**
 * 集中创建 [Dialog]：传标题 + 内容 View，统一透明窗口背景与 Theme.Petmemo。
 */
object CaDialog {

    fun showForm(
        context: Context,
        @StringRes titleRes: Int,
        content: View,
        @StringRes positiveRes: Int = R.string.common_confirm,
        onPositive: () -> Boolean
    ) {
        // Resolves the title string and delegates, so both overloads behave the same.
        showForm(context, context.getString(titleRes), content, positiveRes, onPositive)
    }

    fun showForm(
        context: Context,
        title: CharSequence,
        content: View,
        @StringRes positiveRes: Int = R.string.common_confirm,
        onPositive: () -> Boolean
    ) {
        val shell = LayoutInflater.from(context).inflate(R.layout.dialog_ca_form_shell, null, false)
        shell.findViewById<TextView>(R.id.tv_form_title).text = title
        // The content view must not already have a parent, or addView throws; after dismissal it
        // stays attached to this shell, so it cannot be passed to another dialog without first
        // being detached.
        shell.findViewById<FrameLayout>(R.id.form_content).addView(content)

        val dialog = Dialog(context, R.style.Theme_Petmemo)
        dialog.setContentView(shell)
        // The transparent window background keeps the theme's window background from showing
        // around the shell's own background.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        shell.findViewById<View>(R.id.btn_form_cancel).setOnClickListener { dialog.dismiss() }
        val okBtn = shell.findViewById<TextView>(R.id.btn_form_ok)
        okBtn.setText(positiveRes)
        // Returning false keeps the dialog open, for example when form input fails validation;
        // returning true dismisses it.
        okBtn.setOnClickListener { if (onPositive()) dialog.dismiss() }
        dialog.show()
    }

    fun showFormDual(
        context: Context,
        @StringRes titleRes: Int,
        content: View,
        @StringRes positiveRes: Int,
        @StringRes negativeRes: Int,
        onPositive: () -> Unit,
        onNegative: () -> Unit
    ) {
        val shell = LayoutInflater.from(context).inflate(R.layout.dialog_ca_form_shell, null, false)
        shell.findViewById<TextView>(R.id.tv_form_title).setText(titleRes)
        shell.findViewById<FrameLayout>(R.id.form_content).addView(content)

        val dialog = Dialog(context, R.style.Theme_Petmemo)
        dialog.setContentView(shell)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Unlike showForm, here the cancel button gets a custom label and its own callback.
        shell.findViewById<TextView>(R.id.btn_form_cancel).apply {
            setText(negativeRes)
            setOnClickListener {
                // The callback runs before dismiss, so the dialog is still showing while it runs,
                // and it closes once the callback returns.
                onNegative()
                dialog.dismiss()
            }
        }
        shell.findViewById<TextView>(R.id.btn_form_ok).apply {
            setText(positiveRes)
            setOnClickListener {
                onPositive()
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    fun showConfirm(
        context: Context,
        @StringRes titleRes: Int,
        @StringRes messageRes: Int,
        onConfirm: () -> Unit
    ) {
        // Uses a separate confirm layout with its own title and message ids; its cancel button
        // only dismisses.
        val shell = LayoutInflater.from(context).inflate(R.layout.dialog_ca_confirm, null, false)
        shell.findViewById<TextView>(R.id.tv_confirm_title).setText(titleRes)
        shell.findViewById<TextView>(R.id.tv_confirm_message).setText(messageRes)

        val dialog = Dialog(context, R.style.Theme_Petmemo)
        dialog.setContentView(shell)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        shell.findViewById<View>(R.id.btn_confirm_cancel).setOnClickListener { dialog.dismiss() }
        shell.findViewById<View>(R.id.btn_confirm_ok).setOnClickListener {
            onConfirm()
            dialog.dismiss()
        }
        dialog.show()
    }

    fun showMessageForm(
        context: Context,
        title: CharSequence,
        message: CharSequence,
        @StringRes positiveRes: Int,
        @StringRes negativeRes: Int,
        onPositive: () -> Unit,
        onNegative: (() -> Unit)? = null
    ) {
        val shell = LayoutInflater.from(context).inflate(R.layout.dialog_ca_form_shell, null, false)
        shell.findViewById<TextView>(R.id.tv_form_title).text = title
        // The message goes into a plain TextView in the secondary text color at 14 sp, placed
        // where showForm puts custom content.
        val msg = TextView(context).apply {
            text = message
            setTextColor(context.getColor(R.color.text_secondary))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        shell.findViewById<FrameLayout>(R.id.form_content).addView(msg)

        val dialog = Dialog(context, R.style.Theme_Petmemo)
        dialog.setContentView(shell)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        shell.findViewById<TextView>(R.id.btn_form_cancel).apply {
            setText(negativeRes)
            setOnClickListener {
                // onNegative is optional; when it is null, the cancel button just dismisses.
                onNegative?.invoke()
                dialog.dismiss()
            }
        }
        shell.findViewById<TextView>(R.id.btn_form_ok).apply {
            setText(positiveRes)
            setOnClickListener {
                onPositive()
                dialog.dismiss()
            }
        }
        dialog.show()
    }
}
