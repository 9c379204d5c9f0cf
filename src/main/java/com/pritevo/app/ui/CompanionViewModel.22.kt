package com.pritevo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.pritevo.app.R
import java.util.Locale

class CompanionViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    val ctx: android.app.Application = application

    private suspend fun removeGroceryItem(productName: String, quantity: Int? = null): Boolean {
        val dao = com.pritevo.app.agenda.NareaDatabase.get(ctx).groceryDao()
        // Without an active list nothing is removed and false is returned.
        val list = dao.getActiveList() ?: return false
        return com.pritevo.app.grocery.removeGroceryItem(dao, list.id, productName, quantity)
    }

    private suspend fun clearGroceryList() {
        val dao = com.pritevo.app.agenda.NareaDatabase.get(ctx).groceryDao()
        // Without an active list this silently does nothing.
        val list = dao.getActiveList() ?: return
        dao.clearItems(list.id)
    }

    private suspend fun updateGroceryItem(update: com.pritevo.app.companion.GroceryUpdateAction): Boolean {
        val dao = com.pritevo.app.agenda.NareaDatabase.get(ctx).groceryDao()
        // Without an active list the update is not applied and false is returned.
        val list = dao.getActiveList() ?: return false
        return com.pritevo.app.grocery.updateGroceryQuantity(
            dao, list.id, update.productName, update.quantity,
        )
    }

    /**
     * Builds a confirmation-style question from the stalled utterance. The grocery items are
     * parsed (a parse failure counts as no items) and their labels handed to the phrasing
     * helper; if that yields no question, the trimmed utterance is echoed back instead.
     */
    internal fun rephraseForStalling(utterance: String): String {
        // A parse failure counts as no items, so a stalled turn still gets a question or an echo
        // instead of an exception.
        val items = kotlin.runCatching {
            com.pritevo.app.grocery.GroceryViewModel.parseGroceryItems(utterance)
        }.getOrDefault(emptyList())
        return com.pritevo.app.grocery.GroceryPhrasing.confirmationQuestion(
            buildList<String> {
                for (item in items) {
                    add(item.itemLabel)
                }
            },
        ) ?: str(R.string.companion_stall_echo, utterance.trim())
    }

    /**
     * Recognises questions about what the companion is (e.g. whether it is a robot or a person)
     * and returns the canned identity answer; returns null for any other message.
     */
    private fun identityAnswerFor(message: String): String? {
        // Lowercasing with Locale.ROOT and trimming end punctuation and spaces lets "Ben je een
        // robot?" match the \b-bounded patterns below.
        val text = message.lowercase(Locale.ROOT).trim('.', '!', '?', ' ')
        val isIdentityQuestion = Regex("\\b(wat|wie)\\s+ben(t)?\\s+(je|jij|u)\\b").containsMatchIn(text) ||
            Regex("\\bben\\s+(je|jij|u)\\s+(een|geen)\\s+(robot|computer|ai|kunstmatige intelligentie|app|programma|mens|echt(e)?( persoon)?)\\b").containsMatchIn(text)
        if (!isIdentityQuestion) return null
        return str(R.string.companion_identity_answer)
    }

    private fun isShowGroceryListQuery(text: String): Boolean {
        val lower = text.lowercase()

        val hasShowVerb =
            lower.contains("weergeven") ||
                lower.contains("laten zien") ||
                lower.contains("tonen") ||
                lower.contains("voorlezen") ||
                lower.contains("lees") ||
                lower.contains("wat is") ||
                lower.contains("wat staat") ||
                lower.contains("wat zijn") ||
                lower.contains("wat zit") ||
                lower.contains("overzicht") ||
                lower.contains("wat heb ik")

        val hasList =
            lower.contains("boodschappenlijst") ||
                lower.contains("boodschappen") ||
                lower.contains("winkelwagen") ||
                lower.contains("winkelmand")

        // Both a show verb and a list word are needed. Matching is by substring, so each term also
        // fires inside longer words.
        return hasShowVerb && hasList
    }

    private suspend fun speakGroceryList() {
        val dao = com.pritevo.app.agenda.NareaDatabase.get(ctx).groceryDao()
        val list = dao.getActiveList()

        // No active list and an empty active list get different replies.
        if (list == null) {
            addAndSpeak(str(R.string.companion_grocery_list_empty_new))
            return
        }

        val items = dao.getItems(list.id)
        if (items.isEmpty()) {
            addAndSpeak(str(R.string.companion_grocery_list_empty))
            return
        }

        // Items named "melk" and "brood" become "melk, brood".
        val itemNames = items.joinToString(", ") { it.name }
        val response = str(R.string.companion_grocery_list_contents, itemNames)
        addAndSpeak(response)
    }

    private fun isSendGroceryListQuery(text: String): Boolean {
        val lower = text.lowercase()
        val hasSendVerb =
            lower.contains("stuur") ||
                lower.contains("verstuur") ||
                lower.contains("deel") ||
                lower.contains("doorsturen")
        val hasList =
            lower.contains("boodschappenlijst") ||
                lower.contains("boodschappen") ||
                lower.contains("winkelwagen") ||
                lower.contains("winkelmand")
        // Both a send verb and a list word are needed, as in isShowGroceryListQuery.
        return hasSendVerb && hasList
    }

}
