/*
 * Immutable expense record; the pet link, subcategory and receipt path are optional and default to
 * null.
 */
package com.lornera.petmemo.data

data class LedgerBill(
    val id: String,
    val petId: String? = null,
    val amount: Double,
    val category: String,
    val subCategory: String? = null,
    val note: String,
    val receiptPath: String? = null,
    val date: Long
)
