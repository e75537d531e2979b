package com.lornera.petmemo.data

/**
 * 单条囤货项
 */
data class StockItem(
    val id: String,
    val name: String,
    val spec: String,
    val amount: Float,        // 当前可用量（以 unit 为单位）
    val unit: String,
    val dailyUse: Float,      // 日均消耗
    val linkedShoppingId: String? = null,
    val updatedAt: Long
)
