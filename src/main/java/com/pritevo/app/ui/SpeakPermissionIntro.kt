/*
 * Speaks a fixed Dutch permission intro aloud, inserting the caller's count word before
 * "toestemmingen"; suspends until tts.speak returns.
 */
package com.pritevo.app.ui

import com.pritevo.app.voice.CloudTtsManager

/** Spreek de permissie-intro hardop uit. */
suspend fun speakPermissionIntro(tts: CloudTtsManager, permissionCountWord: String) {
    tts.speak(
        "Narea beschermen inschakelen. " +
            "$permissionCountWord toestemmingen, één keer - daarna hoef je hier nooit meer naar terug.",
    )
}
