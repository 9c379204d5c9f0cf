package com.pritevo.app.memory

/** Predicaat voor samengevatte familierelaties. */
const val FAMILY_RELATION = "family_relation"

/** Predicaat van een door het gezin zelf gezegd feit over de familie. */
const val FAMILY_FACT = "familie_feit"

/** Predicaat van een verjaardagsherinnering. */
const val SOURCE_BIRTHDAY = "verjaardag"

/** Secties waarvan de feiten bij extractie als bekend worden meegenomen. */
internal val EXTRACTION_SECTIONS = setOf(MemorySection.ABOUT, MemorySection.DATES, MemorySection.RELATIONS)

/** Toegestane vorm van een fact-id: 1 tot 64 tekens uit [A-Za-z0-9_.:-]. */
internal val KNOWN_FACT_ID = Regex("^[A-Za-z0-9_.:-]{1,64}$")
private const val POLICY_VERSION = "memory-platform-v1"

/** Hoe lang een voorgestelde herinnering onbeslist mag blijven staan voor ze verloopt (14 dagen). */
internal const val CANDIDATE_TTL_MILLIS = 14L * 24 * 60 * 60 * 1000

/** Sleutel die een feit identificeert: type, subject, predicaat en object. */
internal fun MemoryCandidate.factKey() = listOf(type.name, proposedSubject, proposedPredicate, proposedObject)

/** Of twee kandidaten hetzelfde feit beschrijven. */
internal fun MemoryCandidate.sameFactAs(other: MemoryCandidate) = factKey() == other.factKey()
