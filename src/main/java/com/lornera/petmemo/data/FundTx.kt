/*
 * Immutable record of one fund movement: its kind, amount, note and creation timestamp.
 */
package com.lornera.petmemo.data

data class FundTx(
    val id: String,
    val type: FundTxType,
    val amount: Double,
    val note: String,
    val createdAt: Long
)
