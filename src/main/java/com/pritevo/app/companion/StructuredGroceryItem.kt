package com.pritevo.app.companion

/** Structured grocery item; quantity may be fractional. */
data class StructuredGroceryItem(
    val itemLabel: String,
    val productName: String,
    val quantity: Double = 1.0,
    val unit: String? = null
) {
    /**
     * Whole quantities print without a decimal: 2.0 gives "2", while 1.5 stays "1.5".
     */
    fun quantityString(): String =
        if (quantity == Math.floor(quantity)) quantity.toInt().toString() else quantity.toString()
}
