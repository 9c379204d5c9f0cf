package com.pritevo.app.family.ui

import com.pritevo.app.voicemessage.VoiceMessage

/** Adapts a list-typed content-type function to the index-keyed view LazyListScope wants. */
private class ItemContentType(
    private val contentType: (VoiceMessage) -> Any?,
    private val items: List<VoiceMessage>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or items[index] throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
