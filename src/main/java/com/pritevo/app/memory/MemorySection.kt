package com.pritevo.app.memory

/** Sectie waarin een geheugen wordt getoond; [HIDDEN] wordt niet getoond. */
enum class MemorySection { SHORT, RELATIONS, DATES, ABOUT, HIDDEN }
