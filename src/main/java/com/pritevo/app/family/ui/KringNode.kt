package com.pritevo.app.family.ui

/** Een knoop op de familiekring. */
data class KringNode(
    val name: String,
    /** Getoond onder [name]. */
    val caption: String,
    /** Of de knoop familie is. */
    val family: Boolean,
    val isMe: Boolean,
)
