package com.pritevo.app.family.ui

/**
 * Het samengevoegde resultaat over alle geslaagde hosts. [partial] geeft aan dat
 * minstens een host niet antwoordde: de lijst is dan niet volledig.
 */
internal data class MergedLoad(
    val items: List<HostRequest>,
    val partial: Boolean,
)
