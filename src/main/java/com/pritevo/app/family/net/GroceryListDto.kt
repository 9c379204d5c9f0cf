package com.pritevo.app.family.net

import kotlinx.serialization.Serializable

/// Mirror du modèle serveur GroceryList (wire JSON).
/// Items stockés comme liste de strings.
@Serializable
data class GroceryListDto(
    val id: String,
    val householdId: String,
    val memberId: String,
    /// Display name dénormalisé. Vide par défaut.
    val memberName: String = "",
    val items: List<String> = emptyList(),
    val sentAt: Long = 0L,
    /// "active" | "archived".
    val status: String = "active",
    val archivedAt: Long? = null,
)
