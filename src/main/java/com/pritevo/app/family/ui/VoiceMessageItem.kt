/*
 * Renders one voice-message row by index, launching an audio lookup and playback on the given
 * scope, with deletion handed straight to the view model.
 */
package com.pritevo.app.family.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pritevo.app.voicemessage.VoiceMessage
import com.pritevo.app.voicemessage.VoiceMessagePlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Bridges a list-typed item lambda to LazyListScope's index-keyed view. */
internal class VoiceMessageItem(
    private val items: List<VoiceMessage>,
    private val vm: VoiceMessageViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val player: VoiceMessagePlayer,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or list access throws IndexOutOfBoundsException.
        val m = items[index]
        val mine = vm.isMine(m)
        VoiceMessageRow(
            message = m,
            isMine = mine,
            onPlay = {
                scope.launch {
                    // Playback starts only when audioFor returns a non-null value; on null,
                    // nothing happens.
                    vm.audioFor(context, m)?.let { player.play(it) }
                }
            },
            onDelete = { vm.delete(m) },
        )
    }
}
