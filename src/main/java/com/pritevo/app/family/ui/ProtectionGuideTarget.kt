package com.pritevo.app.family.ui

/**
 * Welke host de leidraad betreft en om welke beschermingen het gaat.
 */
data class ProtectionGuideTarget(val hostName: String, val protections: List<String>)
