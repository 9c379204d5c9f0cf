package com.pritevo.app.companion

import kotlinx.serialization.Serializable

class CloudCompanionEngine : CompanionEngine {

    private companion object

    /**
     * Every field has a default, so absent keys decode as empty strings or zero.
     */
    @Serializable
    private data class HouseRuleWire(val action: String = "", val text: String = "")

    @Serializable
    private data class MedicationTakenAction(val name: String = "", val timeHhmm: String = "")

    @Serializable
    data class GroceryUpdateWire(val productName: String = "", val quantity: Int = 0)

}
