package com.pritevo.app.push

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Fluxo de avisos de que alguém viu o SOS, para quem está com o app aberto ouvir.
 * Sem replay: só recebe quem já está coletando.
 */
object ParentPushEvents {
    private val _sosSeen = MutableSharedFlow<SosSeenBy>(extraBufferCapacity = 4)
    val sosSeen: SharedFlow<SosSeenBy> = _sosSeen.asSharedFlow()

    fun emitSosSeen(name: String, relationship: String?, called: Boolean) {
        // Never suspends: with no collector the event is simply lost, and once four events sit
        // unread, further ones are dropped.
        _sosSeen.tryEmit(SosSeenBy(name, relationship, called))
    }
}
