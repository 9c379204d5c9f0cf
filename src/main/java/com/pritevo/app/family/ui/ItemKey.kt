package com.pritevo.app.family.ui

import com.pritevo.app.voicemessage.VoiceMessage

/** Adapts a list-typed key function to the index-keyed view LazyListScope wants. */
private class ItemKey(
    private val key: (VoiceMessage) -> Any,
    private val items: List<VoiceMessage>,
) : (Int) -> Any {
    /**
     * Keys must be unique across items, since LazyList rejects duplicate keys.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
