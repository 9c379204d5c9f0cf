/*
 * Maps a list index to the content type of the medication at that index; the index must be in
 * range.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.family.net.MedicationDto

internal class MedicatieScreenItemContentType(
    private val contentType: (MedicationDto) -> Any?,
    private val items: List<MedicationDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
