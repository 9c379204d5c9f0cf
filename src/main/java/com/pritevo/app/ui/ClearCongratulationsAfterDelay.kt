package com.pritevo.app.ui

import kotlinx.coroutines.delay

/**
 * Oculta a mensagem de parabéns após 7s.
 */
internal suspend fun CompanionViewModel.clearCongratulationsAfterDelay() {
    // If the coroutine is cancelled during the wait, the message stays shown.
    delay(7000L)
    showCongratulations = false
}
