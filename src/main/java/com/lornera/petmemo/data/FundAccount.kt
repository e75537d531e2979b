/*
 * Immutable value pairing a fund's savings goal and balance with its transaction list.
 */
package com.lornera.petmemo.data

data class FundAccount(
    val goal: Double,
    val balance: Double,
    val txns: List<FundTx>
)
