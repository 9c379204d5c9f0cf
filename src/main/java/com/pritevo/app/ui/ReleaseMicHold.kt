package com.pritevo.app.ui

/**
 * Libera a retenção do microfone mantida durante a gravação.
 */
internal suspend fun CompanionViewModel.releaseMicHold() = releaseRecordingHold()
