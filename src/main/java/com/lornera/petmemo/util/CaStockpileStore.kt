/*
 * Stores stockpile purchase history and per-inventory expiry dates as JSON strings in MMKVStore,
 * and hands a calculator draft to CaMockLedgerApi under one fixed key. Each history write rereads
 * the whole list, puts the new record first, keeps at most 40 and also logs a per-kilogram price
 * through LedgerStore. Reads turn parse failures into an empty list or map, so corrupt stored JSON
 * behaves like no data. historyStatsFor derives average and lowest per-gram prices from that same
 * stored list.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.PriceRecord
import com.lornera.petmemo.data.mock.CaMockLedgerApi
import java.util.UUID

object CaStockpileStore {
    private const val KEY_STOCKPILE_HISTORY = "ca_stockpile_history"
    private const val KEY_INVENTORY_EXPIRY = "ca_inventory_expiry_map"
    private const val DRAFT_KEY_STOCKPILE = "stockpile_calc"
    private val gson = Gson()

    data class StockpileHistory(
        val id: String,
        val itemName: String,
        val specGrams: Double,
        val buyQty: Int,
        val actualPayTotal: Double,
        val giftGrams: Double,
        val realPricePerGram: Double,
        val expiryMillis: Long,
        val safeQty: Int,
        val txRef: String,
        val createdAt: Long
    )

    /**
     * Keeps the form's raw text values so a half-filled calculation can be restored; expiry
     * defaults to 180 days after the draft object is built.
     */
    data class StockpileDraft(
        val itemName: String = "",
        val specGrams: String = "",
        val buyQty: String = "1",
        val listPrice: String = "",
        val actualPayTotal: String = "",
        val giftGrams: String = "0",
        val currentRemainGrams: String = "0",
        val dailyUseGrams: String = "",
        val expiryMillis: Long = System.currentTimeMillis() + 180L * 24 * 60 * 60 * 1000
    )

    fun getHistory(): List<StockpileHistory> {
        val jsonStr = MMKVStore.getString(KEY_STOCKPILE_HISTORY)
        if (jsonStr.isBlank()) return emptyList()
        // Malformed JSON, or a null result from Gson, falls back to an empty list.
        return runCatching {
            val type = object : TypeToken<List<StockpileHistory>>() {}.type
            gson.fromJson<List<StockpileHistory>>(jsonStr, type)
        }.getOrNull() ?: emptyList()
    }

    fun addHistoryAndPrice(record: StockpileHistory) {
        val current = getHistory().toMutableList()
        // Newest goes first, so take(40) drops the oldest: with 40 stored, the next add evicts the
        // last one. The price entry multiplies by 1000, so 0.05 per gram becomes 50 per kg, and
        // the label truncates grams, so 1500.7 shows as 1500g.
        current.add(0, record)
        // 仅保留最近 40 条
        MMKVStore.putString(KEY_STOCKPILE_HISTORY, gson.toJson(current.take(40)))
        // 同步写入一条价格记录（按千克折算）
        LedgerStore.addPrice(
            PriceRecord(
                UUID.randomUUID().toString(),
                record.itemName,
                "大促精算 (${record.specGrams.toInt()}g×${record.buyQty})",
                record.realPricePerGram * 1000,
                record.buyQty,
                System.currentTimeMillis()
            )
        )
    }

    /**
     * Matches by case-insensitive substring in either direction and returns average then minimum
     * realPricePerGram, or two nulls for a blank name or no match; stored prices 0.04 and 0.06
     * give (0.05, 0.04).
     */
    fun historyStatsFor(itemName: String): Pair<Double?, Double?> {
        val name = itemName.trim()
        if (name.isEmpty()) return null to null
        val matches = getHistory().filter {
            it.itemName.contains(name, ignoreCase = true) || name.contains(it.itemName, ignoreCase = true)
        }
        if (matches.isEmpty()) return null to null
        val avg = matches.sumOf { it.realPricePerGram } / matches.size
        val min = matches.minOf { it.realPricePerGram }
        return avg to min
    }

    /**
     * Rewrites the whole map on each call, replacing any earlier expiry for the same id.
     */
    fun setInventoryExpiry(inventoryId: String, expiryMillis: Long) {
        val map = loadExpiryMap().toMutableMap()
        map[inventoryId] = expiryMillis
        MMKVStore.putString(KEY_INVENTORY_EXPIRY, gson.toJson(map))
    }

    /**
     * Returns null when the id has no stored expiry or the stored map cannot be parsed.
     */
    fun getInventoryExpiry(inventoryId: String): Long? {
        return loadExpiryMap()[inventoryId]
    }

    private fun loadExpiryMap(): Map<String, Long> {
        val jsonStr = MMKVStore.getString(KEY_INVENTORY_EXPIRY)
        if (jsonStr.isBlank()) return emptyMap()
        return runCatching {
            val type = object : TypeToken<Map<String, Long>>() {}.type
            gson.fromJson<Map<String, Long>>(jsonStr, type)
        }.getOrNull() ?: emptyMap()
    }

    /**
     * Every draft call uses DRAFT_KEY_STOCKPILE, so a new save replaces the single stored
     * stockpile draft.
     */
    fun saveDraft(draft: StockpileDraft) {
        CaMockLedgerApi.saveDraft(DRAFT_KEY_STOCKPILE, draft)
    }

    fun loadDraft(): StockpileDraft? {
        return CaMockLedgerApi.loadDraft(DRAFT_KEY_STOCKPILE, StockpileDraft::class.java)
    }

    fun hasDraft(): Boolean {
        return CaMockLedgerApi.hasDraft(DRAFT_KEY_STOCKPILE)
    }

    fun clearDraft() {
        CaMockLedgerApi.clearDraft(DRAFT_KEY_STOCKPILE)
    }
}
