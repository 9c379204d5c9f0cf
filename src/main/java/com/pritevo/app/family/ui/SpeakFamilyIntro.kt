package com.pritevo.app.family.ui

/** TTS para el intro del rol familiar. */
suspend fun speakFamilyIntro(model: FamilyViewModel, introFamily: String) {
    // The text is passed as given, with no check for an empty or blank string.
    model.tts.speak(introFamily)
}
