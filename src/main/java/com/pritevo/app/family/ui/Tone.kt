package com.pritevo.app.family.ui

/** Semantische toon voor de gezinsapp. */
enum class Tone { CALM, ATTENTION, ACTION, NEUTRAL }
