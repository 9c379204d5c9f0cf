/*
 * Maps a list index to the key of the medication at that position in items.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.MedicationDto

internal class MedicatieScreenItemKey(
    private val key: (MedicationDto) -> Any,
    private val items: List<MedicationDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
