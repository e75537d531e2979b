/*
 * Immutable shopping-list entry with unit price, quantity, a checked flag and creation time.
 */
package com.lornera.petmemo.data

data class LedgerShoppingItem(
    val id: String,
    val name: String,
    val spec: String,
    val unitPrice: Double,
    val qty: Int,
    val checked: Boolean,
    val note: String,
    val createdAt: Long
)
