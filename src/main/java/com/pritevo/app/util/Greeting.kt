package com.pritevo.app.util

import com.pritevo.app.locale.HostLanguage
import java.time.LocalTime

/**
 * Greeting word for the time of day, in Dutch or English depending on [lang]
 * (5–11 morning, 12–17 afternoon, 18–22 evening, otherwise a plain hello).
 */
fun timeOfDayGreeting(
    now: LocalTime = LocalTime.now(),
    lang: String = HostLanguage.current,
): String {
    val nl = HostLanguage.isDutch(lang)
    val hour = now.hour
    return if (nl) {
        when (hour) {
            in 5..11 -> "Goedemorgen"
            in 12..17 -> "Goedemiddag"
            in 18..22 -> "Goedenavond"
            else -> "Hallo"
        }
    } else {
        when (hour) {
            in 5..11 -> "Good morning"
            in 12..17 -> "Good afternoon"
            in 18..22 -> "Good evening"
            else -> "Hello"
        }
    }
}

/**
 * Varied English openers built from [greetWord] and, when it is known, the
 * user's [name]. None of them claims a particular time of day.
 */
fun englishGreetingVariants(name: String?, greetWord: String): List<String> = if (name != null) {
    listOf(
        "$greetWord, $name! So good to have you here. What can I help you with?",
        "$greetWord, $name! How lovely that you're here.",
        "$greetWord, $name. How are you?",
        "$greetWord, $name! Good to have you here. Where shall we start?",
        "$greetWord, $name.",
        "$greetWord, $name! I'm here for you.",
        "There you are again, $name! What can I help you with?",
        "$greetWord, $name! Nice to talk to you again.",
        "$greetWord, $name, is everything alright?",
        "$greetWord, $name! I'm listening.",
        "Just say the word, $name. What can I help with?",
        "$greetWord, $name! So nice to see you.",
        "So good to have you back, $name.",
        "$greetWord, $name. I'm here, just say the word.",
        "$name, $greetWord! What can I do for you?",
    )
} else {
    listOf(
        "$greetWord! So good to have you here. What can I help you with?",
        "$greetWord! How lovely that you're here.",
        "$greetWord. How are you?",
        "$greetWord! Good to have you here. Where shall we start?",
        "$greetWord.",
        "$greetWord! I'm here for you.",
        "There you are again! What can I help you with?",
        "$greetWord! Nice to talk to you again.",
        "$greetWord, is everything alright?",
        "$greetWord! I'm listening.",
        "Just say the word. What can I help with?",
        "$greetWord! So nice to see you.",
        "So good to have you back.",
        "$greetWord. I'm here, just say the word.",
    )
}

/**
 * Dutch "vanochtend / vanmiddag / vanavond / vannacht" for the part of the
 * day, using the same hour bands as [timeOfDayGreeting] (5–11 morning, 12–17
 * afternoon, 18–22 evening, 23|0–4 night).
 */
fun timeOfDayPart(now: LocalTime = LocalTime.now()): String = when (now.hour) {
    in 5..11 -> "vanochtend"
    in 12..17 -> "vanmiddag"
    in 18..22 -> "vanavond"
    else -> "vannacht"
}
