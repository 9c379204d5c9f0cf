/*
 * Holds one memory record as a kotlinx-serializable data class, with six required text and tag
 * fields plus optional triple, embedding, section, display text and date fields.
 */
package com.pritevo.app.net

import kotlinx.serialization.Serializable

/**
 * Property names are used as the serialized keys unchanged, so the snake_case spelling is the key.
 * Each nullable field defaults to null, so decoding succeeds when its key is absent.
 */
@Serializable
data class SyncMemoryBody(
    val device_memory_id: String,
    val summary: String,
    val tags: List<String>,
    val memory_type: String,
    val status: String,
    val sensitivity: String,
    val subject: String? = null,
    val predicate: String? = null,
    val object_value: String? = null,
    val embedding: List<Float>? = null,
    /** 所属 Section 键（可空）。 */
    val section: String? = null,
    /** 展示用文本（可空）。 */
    val display_text: String? = null,
    /** app 端保存时刻（可空）。 */
    val saved_at: Long? = null,
    /** 记忆所指事件日期（可空）。 */
    val event_date: String? = null,
    /** 年度重复记忆锚点 "MM-DD"（可空），与 event_date 的具体事件日期区分。 */
    val month_day: String? = null,
)
