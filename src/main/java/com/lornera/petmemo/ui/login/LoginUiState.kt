/*
 * Immutable login screen state: entered fields, countdown, loading flag, error text and success
 * flags.
 */
package com.lornera.petmemo.ui.login

data class LoginUiState(
    val phone: String = "",
    val code: String = "",
    val password: String = "",
    val countdown: Int = 0,
    val isLoading: Boolean = false,
    val error: String? = null,
    val sendCodeSuccess: Boolean = false,
    val loginSuccess: Boolean = false,
)
