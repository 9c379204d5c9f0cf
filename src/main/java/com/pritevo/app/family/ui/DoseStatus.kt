package com.pritevo.app.family.ui

/** Status van één geplande dosis. */
enum class DoseStatus { TAKEN, MISSED, OPEN, PLANNED }
