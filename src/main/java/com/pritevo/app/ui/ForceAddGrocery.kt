package com.pritevo.app.ui

import com.pritevo.app.R
import com.pritevo.app.companion.CompanionMessage
import com.pritevo.app.companion.CompanionTurn

/**
 * Reenvia o item à IA pedindo que seja registrado na lista de compras, aplica as ações
 * de compras da resposta e fala o resultado. Se outra geração de resposta já começou,
 * a resposta é descartada.
 */
internal suspend fun CompanionViewModel.forceAddGrocery(item: String, myGen: Int) {
    try {
        // Only the last 10 non-display-only messages go as context, and the item is added as the
        // final user turn.
        val ctx = messages.filter { !it.displayOnly }.takeLast(10)
            .map { CompanionMessage(it.fromUser, it.text) }
        val turn = CompanionTurn(
            userText = item,
            turns = ctx + CompanionMessage(fromUser = true, text = item),
            forceAdd = true,
            forceAddItem = item,
        )
        val reply = engine.reply(turn)
        // A newer generation began while waiting, so this reply is dropped; finally still calls
        // finishResponse.
        if (generationId.get() != myGen) return
        val groceryOutcome = applyGroceryActions(reply, item)
        messages.add(ChatMessage(fromUser = false, text = groceryOutcome ?: reply.displayText))
        saveMessages()
        // Check the text actually spoken: the grocery outcome when present, otherwise the reply.
        lastSpokenContainsQuestion = SpokenQuestion.containsQuestion(groceryOutcome ?: reply.text)
        if (groceryOutcome != null) {
            tts.speak(groceryOutcome)
        } else {
            speakPipelined(reply.text)
        }
    } catch (e: Exception) {
        addAndSpeak(str(R.string.companion_grocery_force_add_failed))
    } finally {
        finishResponse(myGen)
    }
}
