package com.lornera.petmemo.data

/**
 * 渠道比价 · 单条价格记录
 */
data class PriceRecord(
    val id: String,
    val name: String,
    val channel: String,
    val unitPrice: Double,     // 单价
    val qty: Int,              // 数量
    val date: Long             // 日期
)
