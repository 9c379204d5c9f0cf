/*
 * The two voice choices stored by VoicePreferences and sent as "male" or "female".
 */
package com.pritevo.app.voice

enum class VoiceGender { WOMAN, MAN }
