package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/**
 * key 為必填；since 預設 0，cause 預設 "unknown"。
 */
@Serializable
data class OffProtectionDto(val key: String, val since: Long = 0, val cause: String = "unknown")
