/*
 * Keeps the login screen's state in one StateFlow and turns input into checked calls to
 * AuthRepository. The update methods clean each field and clear any error. sendCode and login
 * check the current state first, then launch a coroutine that sets isLoading, calls the repository
 * and writes back either success or the exception message. A successful send starts a countdown
 * that blocks more sends until it reaches zero.
 */
package com.lornera.petmemo.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lornera.petmemo.util.UserPrefs
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel : ViewModel() {
    private companion object {
        const val ERR_PHONE_INVALID = "请输入正确的手机号"
        const val ERR_PASSWORD_INVALID = "密码至少 6 位"
        const val ERR_CODE_INVALID = "请输入 4-6 位验证码"
        const val ERR_SEND_FAILED = "发送失败"
        const val ERR_LOGIN_FAILED = "登录失败"
    }

    private val authRepo = AuthRepository()

    /**
     * Every write goes through update, which applies each read-modify-write atomically even when
     * coroutines overlap.
     */
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /** 手机号输入：只允许数字，自动截断到 11 位。 */
    fun updatePhone(phone: String) {
        _uiState.update {
            // Example: "138-0013-80001234" keeps its 15 digits "138001380001234", and take(11)
            // leaves "13800138000".
            it.copy(phone = phone.filter { char -> char.isDigit() }.take(11), error = null)
        }
    }

    /** 验证码输入：只允许数字，自动截断到 6 位。 */
    fun updateCode(code: String) {
        _uiState.update {
            it.copy(code = code.filter { char -> char.isDigit() }.take(6), error = null)
        }
    }

    fun updatePassword(password: String) {
        _uiState.update {
            // Unlike phone and code, the password keeps all characters and is only cut to 32.
            it.copy(password = password.take(32), error = null)
        }
    }

    // ---- 核心操作 ----

    /**
     * 发送验证码。
     * countdown > 0 时直接返回（防重复点击）。
     */
    fun sendCode() {
        val phone = _uiState.value.phone
        if (!isValidPhone(phone)) {
            _uiState.update { it.copy(error = ERR_PHONE_INVALID) }
            return
        }
        // This check comes after phone validation, so a bad phone still shows its error during the
        // countdown.
        if (_uiState.value.countdown > 0) return

        viewModelScope.launch {
            // 展示发送中状态。
            _uiState.update { it.copy(isLoading = true, error = null) }

            // On failure no countdown starts, so the user can retry at once.
            authRepo.sendCode(phone)
                .onSuccess {
                    _uiState.update { it.copy(isLoading = false, error = null, sendCodeSuccess = true) }
                    startCountdown()
                }
                .onFailure { e ->
                    // 失败时把后端/网络异常转换成页面可展示的错误。
                    _uiState.update { it.copy(isLoading = false, error = e.message ?: ERR_SEND_FAILED) }
                }
        }
    }

    /**
     * 登录。
     * 成功后保存 token/user，并把 loginSuccess 置为 true。
     */
    fun login() {
        val phone = _uiState.value.phone
        val password = _uiState.value.password
        val enteredCode = _uiState.value.code
        if (!isValidPhone(phone)) {
            _uiState.update { it.copy(error = ERR_PHONE_INVALID) }
            return
        }

        // 密码模式：取密码中数字的前 6 位作为验证码，没有数字时用 123456；验证码模式：需 4-6 位验证码。
        val code = if (password.isNotBlank()) {
            if (password.length < 6) {
                _uiState.update { it.copy(error = ERR_PASSWORD_INVALID) }
                return
            }
            password.filter { it.isDigit() }.take(6).ifBlank { "123456" }
        } else {
            // updateCode already caps the code at 6 digits, so in practice this rejects only 0 to
            // 3 digits.
            if (enteredCode.length !in 4..6) {
                _uiState.update { it.copy(error = ERR_CODE_INVALID) }
                return
            }
            enteredCode
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, error = null) }

            authRepo.login(phone, code)
                .onSuccess { loginData ->
                    // 登录成功后持久化 token 和用户信息。
                    UserPrefs.saveLogin(
                        token = loginData.accessToken.orEmpty(),
                        tokenType = loginData.tokenType,
                        userDto = loginData.user
                    )
                    // The token is saved before loginSuccess is set, so anything reacting to the
                    // flag finds it stored.
                    _uiState.update { it.copy(isLoading = false, error = null, loginSuccess = true) }
                }
                .onFailure { e ->
                    // 登录失败时展示错误信息。
                    _uiState.update { it.copy(isLoading = false, error = e.message ?: ERR_LOGIN_FAILED) }
                }
        }
    }

    /** 清除错误提示。 */
    fun clearError() {
        _uiState.update { it.copy(error = null) }
    }

    // ---- 内部辅助 ----

    /**
     * 倒计时协程：每秒减 1，减到 0 停止。
     * 使用 _uiState 的 update 保证原子操作。
     */
    private fun startCountdown() {
        viewModelScope.launch {
            // This emits 61 values, 60 down to 0, about a second apart. The final 0 makes sendCode
            // accept a new send. The job belongs to viewModelScope and ends when the ViewModel is
            // cleared.
            for (i in 60 downTo 0) {
                _uiState.update { it.copy(countdown = i) }
                delay(1000)
            }
        }
    }

    /** 手机号校验（11 位数字）。 */
    private fun isValidPhone(phone: String) =
        phone.length == 11 && phone.all { it.isDigit() }
}
