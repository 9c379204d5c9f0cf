package com.pritevo.app.companion

import kotlinx.serialization.Serializable

class CloudCompanionEngine : CompanionEngine {

    private companion object {
    }

    /** A grocery list action: `items` adds items; `remove` names an item
     *  to remove, with an optional `removeQuantity`; `update` corrects a
     *  past item; `clear` empties the whole list. */
    @Serializable
    data class GroceryAction(
        val items: List<GroceryItemWire> = emptyList(),
        val remove: String? = null,
        val removeQuantity: Int? = null,
        val update: GroceryUpdateWire? = null,
        val clear: Boolean = false,
    )
    /**
     * Quantity defaults to null, so an item sent with only a name still decodes; name has no
     * default and is required.
     */
    @Serializable
    private data class GroceryItemNowWire(val name: String, val quantity: String? = null)

}
