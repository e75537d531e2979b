/*
 * Wires the login layout to LoginViewModel. Text fields push every edit into the view model,
 * buttons call sendCode() and login(), and each state collected from uiState is redrawn. render()
 * compares each state with the previous one, so the code-sent and success toasts fire once per
 * change. Errors are shown and then cleared in the view model.
 */
package com.lornera.petmemo.ui.login

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.lornera.petmemo.R

/**
 * 手机号登录：验证码 / 密码两种方式，须勾选隐私协议；成功后 [LoginViewModel] 已保存登录态，页面关闭。
 */
class LoginActivity : AppCompatActivity() {

    private val viewModel by lazy { ViewModelProvider(this).get(LoginViewModel::class.java) }
    /**
     * Holds the previously rendered state, used to detect when a one-time flag flips from false to
     * true.
     */
    private var last = LoginUiState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val codeRow = findViewById<View>(R.id.til_code)
        val password = findViewById<EditText>(R.id.et_password)
        val codeTab = findViewById<TextView>(R.id.tab_login_code)
        val passwordTab = findViewById<TextView>(R.id.tab_login_password)
        // 切换方式：密码非空即走密码登录，所以回到验证码页时清空密码。
        fun selectTab(byCode: Boolean) {
            codeTab.isSelected = byCode
            passwordTab.isSelected = !byCode
            codeRow.visibility = if (byCode) View.VISIBLE else View.GONE
            password.visibility = if (byCode) View.GONE else View.VISIBLE
            // setText("") also fires the password doAfterTextChanged listener, which pushes the
            // empty value to the view model. The exception is the first call below, which runs
            // before that listener is attached.
            if (byCode) password.setText("")
        }
        codeTab.setOnClickListener { selectTab(true) }
        passwordTab.setOnClickListener { selectTab(false) }
        selectTab(true)

        findViewById<EditText>(R.id.et_phone).doAfterTextChanged { viewModel.updatePhone(it.toString()) }
        findViewById<EditText>(R.id.et_code).doAfterTextChanged { viewModel.updateCode(it.toString()) }
        password.doAfterTextChanged { viewModel.updatePassword(it.toString()) }

        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_send_code).setOnClickListener { viewModel.sendCode() }
        val privacy = findViewById<CheckBox>(R.id.cb_privacy)
        findViewById<View>(R.id.btn_login).setOnClickListener {
            // The privacy box is checked only here, so login() is never reached while it is
            // unticked.
            if (!privacy.isChecked) {
                Toast.makeText(this, R.string.login_privacy_required, Toast.LENGTH_SHORT).show()
            } else {
                viewModel.login()
            }
        }

        // Collection runs only while the activity is at least started.
        lifecycleScope.launchWhenStarted { viewModel.uiState.collect { render(it) } }
    }

    private fun render(state: LoginUiState) {
        val prev = last
        last = state
        val sendCode = findViewById<TextView>(R.id.btn_send_code)
        // The send button stays disabled during a countdown or a loading request, and its label
        // shows the remaining seconds.
        sendCode.isEnabled = state.countdown == 0 && !state.isLoading
        sendCode.text = if (state.countdown > 0) getString(R.string.login_countdown, state.countdown) else getString(R.string.login_send_code)
        findViewById<View>(R.id.btn_login).isEnabled = !state.isLoading
        findViewById<View>(R.id.progress_bar).visibility = if (state.isLoading) View.VISIBLE else View.GONE
        if (state.sendCodeSuccess && !prev.sendCodeSuccess) toast(getString(R.string.login_code_sent))
        state.error?.let {
            toast(it)
            // Clearing the error after the toast keeps a later state from showing the same error
            // again.
            viewModel.clearError()
        }
        if (state.loginSuccess && !prev.loginSuccess) {
            toast(getString(R.string.login_success_toast))
            finish()
        }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
