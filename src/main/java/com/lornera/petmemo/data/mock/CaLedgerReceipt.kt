package com.lornera.petmemo.data.mock

/** CA 账本回执 */
data class CaLedgerReceipt(
    val txRef: String,
    val serverTime: Long,
    val verified: Boolean,
)
