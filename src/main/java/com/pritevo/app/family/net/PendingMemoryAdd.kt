package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * 一筆待補登的資料：id 必填，其餘欄位皆可省略。
 */
@Serializable
data class PendingMemoryAdd(
    val id: String,
    val type: String? = null,
    val text: String? = null,
    val personName: String? = null,
    val relation: String? = null,
    val monthDay: String? = null,
    val requestedBy: String = "",
)
