package com.pritevo.app.family.ui

/** TTS para el intro del rol cuidador. */
suspend fun speakCaregiverIntro(model: FamilyViewModel, introCaregiver: String) {
    // The text is passed as given, with no check for an empty or blank string.
    model.tts.speak(introCaregiver)
}
