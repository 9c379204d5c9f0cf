package com.pritevo.app.grocery

/**
 * Builds the Dutch confirmation line read out before committing
 * recognized items to the list.
 */
object GroceryPhrasing {

    /**
     * Returns "Hoor ik goed dat ik …?" naming the items, or null when there are none.
     */
    fun confirmationQuestion(itemLabels: List<String>): String? {
        if (itemLabels.isEmpty()) return null
        // Joins the labels as "a, b en c", with no comma before "en".
        val naming = if (itemLabels.size == 1) {
            itemLabels.single()
        } else {
            itemLabels.dropLast(1).joinToString(", ") + " en " + itemLabels.last()
        }
        return "Hoor ik goed dat ik $naming op je boodschappenlijstje moet zetten?"
    }
}
