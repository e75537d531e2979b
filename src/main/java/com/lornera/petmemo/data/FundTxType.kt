/*
 * Names the two kinds a FundTx can have: deposit or withdrawal.
 */
package com.lornera.petmemo.data

enum class FundTxType {
    DEPOSIT,
    WITHDRAW
}
