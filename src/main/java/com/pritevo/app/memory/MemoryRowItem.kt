package com.pritevo.app.memory

/** Eén weergave-regel: geheugen + titel (+ optionele vervolgzin). */
internal class MemoryRowItem(
    val memory: CanonicalMemory,
    val title: String,
    /** Optionele tweede regel. */
    val caption: String?,
)
