package com.pritevo.app.companion

import com.pritevo.app.memory.PersonFact
import com.pritevo.app.proactive.DayCheckShift
import com.pritevo.app.proactive.HouseRulesLocal

/**
 * Every field but text has a default, so a plain spoken reply needs only text; null or empty
 * values leave that action untouched. displayText copies text only when the constructor is called
 * without it: copy(text = newText) keeps the old displayText, so set both when rewriting the
 * wording. Since this is a data class, equality compares every field, including the lists, and
 * checkAnswered has three states, where null means no check-in was resolved.
 */
data class CompanionReply(
    val text: String,
    val displayText: String = text,
    val isConstructiveChallenge: Boolean = false,
    val dayCheckShift: DayCheckShift.Request? = null,
    val houseRule: HouseRulesLocal.Request? = null,
    val houseRules: List<String>? = null,
    val rememberPerson: PersonFact?   = null,
    val callTarget: String?           = null,
    val emergencyDial: String?        = null,
    val callChannel: String?          = null,
    val voiceMessageFrom: String?     = null,
    val voiceSituation: String?       = null,
    val familyAlert: String?          = null,
    val familyMessage: String?        = null,
    val quietUntilIso: String?        = null,
    val quietReason: String?          = null,
    val quietRequest: String?         = null,
    val restProposalUntilIso: String? = null,
    val restRequest: String?          = null,
    val restUntilIso: String?         = null,
    val groceryItems: List<StructuredGroceryItem> = emptyList(),
    val groceryRemove: String? = null,
    val groceryRemoveQuantity: Int? = null,
    val groceryUpdate: GroceryUpdateAction? = null,
    val groceryClear: Boolean = false,
    val pendingMemoryId: String? = null,
    val urlToOpen: String? = null,
    val agendaRemoveQuery: String? = null,
    // True when Nareá asked a question in this reply.
    val conversationMode: Boolean = false,
    val checkAnswered: Boolean?       = null,   // non-null = this reply resolved a check-in
    val askAgainAt: String?           = null,   // patient asked to be checked again at this time
    // True when Nareá's reply is responding to a distress event.
    val hostDistressed: Boolean       = false,
    val distressKind: String?         = null,
    val crisisStep: String?           = null,
    val crisisQuestion: String?       = null,   // warm question for each step
    val followUpEvent: String?        = null,   // event to follow up on
    val followUpDate: String?         = null,   // ISO date for follow-up
    val medicationTakenName: String?   = null,   // medication just confirmed as taken
    val medicationTakenTime: String?   = null,   // HH:mm scheduled time of that confirmation
    val wellbeingConcernType: String?  = null,
    val wellbeingFamilyDeclined: Boolean = false,
    val wellbeingImproved: Boolean       = false,
    val wellbeingCheckinDeclined: Boolean = false,
    val sleepQuality: String?           = null,
    val groceryPendingConfirmation: GroceryConfirmationRequest? = null,
    val groceryConfirmItems: List<StructuredGroceryItem>        = emptyList(),
    val agendaConfirmItem: AgendaConfirmItem? = null,
    val wakeNote: String? = null,
    val isOffline: Boolean = false   // cloud model not reachable
)
