/*
 * Keeps the pet name and the record list in MMKVStore. The records are one Gson JSON array that
 * getRecords() parses again on every call.
 */
package com.lornera.petmemo.util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lornera.petmemo.data.RecordItem
import java.util.Calendar

/**
 * 宠物名与记录（JSON 存于 MMKV）。
 */
object PetMemoStore {

    private const val KEY_PET_NAME = "pet_name"
    private const val KEY_RECORDS = "pet_records"
    private val gson = Gson()

    val petName: String get() = MMKVStore.getString(KEY_PET_NAME)

    /** 空白名字不保存，返回 false。 */
    fun savePetName(name: String): Boolean {
        if (name.isBlank()) return false
        MMKVStore.putString(KEY_PET_NAME, name.trim())
        return true
    }

    fun getRecords(): List<RecordItem> {
        val json = MMKVStore.getString(KEY_RECORDS)
        if (json.isBlank()) return emptyList()
        val type = object : TypeToken<List<RecordItem>>() {}.type
        // Malformed JSON, or a literal null, is read as an empty list.
        return runCatching { gson.fromJson<List<RecordItem>>(json, type) }.getOrNull() ?: emptyList()
    }

    /** 截至今天、每天都有记录的连续天数；今天没有记录时为 0。 */
    val continuousDays: Int
        get() {
            // Each record is reduced to its day start. The loop steps back one calendar day at a
            // time and stops at the first day missing from the set: records today and yesterday,
            // but not the day before, give 2. A day counts only when its value equals a startOfDay
            // value exactly.
            val days = getRecords().map { BudgetStore.startOfDay(it.createdAt) }.toSet()
            val cal = Calendar.getInstance().apply { timeInMillis = BudgetStore.startOfDay(System.currentTimeMillis()) }
            var count = 0
            while (cal.timeInMillis in days) {
                count++
                cal.add(Calendar.DAY_OF_MONTH, -1)
            }
            return count
        }
}
