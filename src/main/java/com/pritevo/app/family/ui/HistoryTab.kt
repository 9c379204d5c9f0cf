package com.pritevo.app.family.ui

/** De twee tabs van het historiescherm. */
enum class HistoryTab { REQUESTS, THREATS }
