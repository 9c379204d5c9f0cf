package com.pritevo.app.ui

import android.content.Context
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.companion.CompanionVoice
import com.pritevo.app.voice.VoiceGender

/**
 * Speak a short introduction in the companion's voice. If a gender is known
 * for the name, the voice setting is updated to it first.
 */
internal suspend fun speakIntroduction(
    context: Context,
    validation: CompanionIdentity.Validation,
    onSpeak: (String) -> Unit,
    host: String,
    vm: SettingsViewModel,
) {
    // Callers must pass an Ok validation; any other variant throws ClassCastException here.
    val name = (validation as CompanionIdentity.Validation.Ok).name
    // Runs before the introduction is spoken; a null gender leaves the voice setting unchanged.
    CompanionVoice.genderFor(context, name)?.let(vm::updateVoice)
    onSpeak(
        CompanionVoice.introduction(
            context,
            host,
            name,
        ),
    )
}
