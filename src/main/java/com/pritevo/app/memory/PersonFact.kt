package com.pritevo.app.memory

/**
 * Eén persoonsfeit uit de relatie-extractie: naam van de persoon, de relatie
 * tot de gebruiker als woorden ("mijn zus"), een korte context-aantekening
 * waaraan de persoon herkenbaar is, en eventueel een vrij feit dat niet over
 * zo'n persoon-met-relatie gaat. Elk stuk kan ontbreken. [previousName] wordt
 * gevuld als de gebruiker zegt dat iemand nu anders heet.
 */
data class PersonFact(
    val name: String?,
    val relation: String?,
    val note: String?,
    val fact: String?,
    val previousName: String? = null,
) {
    /** True als er een persoon-met-relatie (naam èn relatie) of een vrij feit is. */
    val isUsable: Boolean
        get() = (!name.isNullOrBlank() && !relation.isNullOrBlank()) || !fact.isNullOrBlank()
}
