package com.lornera.petmemo.data

import com.google.gson.annotations.SerializedName

/**
 * 一条记录
 */
data class RecordItem(
    @SerializedName("id")         val id: String,
    @SerializedName("content")    val content: String,
    @SerializedName("created_at") val createdAt: Long
)
