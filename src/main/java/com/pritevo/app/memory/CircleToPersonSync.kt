package com.pritevo.app.memory

import com.pritevo.app.family.net.Member
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object CircleToPersonSync {

    // Trefwoord-matches voor de uitzonderingscategorieen. Nederlandse termen
    // worden op onderdelen gematcht (bv. "kleinkind" bevat "klein"). De
    // ouder/kind-relaties zijn juist NIET op deze lijsten gebaseerd, maar op de
    // familie-app-rol.
    private val KLEINKIND_WORDS = listOf("klein")
    private val PARTNER_WORDS = listOf("partner", "man", "vrouw", "echtgeno")
    private val VRIEND_WORDS = listOf("vriend", "kennis", "buur")

    // Er loopt steeds maar één sync tegelijk.
    private val syncLock = Mutex()

    /**
     * Bepaal de relatiecategorie van een gekoppeld familielid.
     *
     * Volgorde van toetsing (de eerste die matcht wint):
     *  1. Rol "caregiver" => ZORGMEDEWERKER_MANTELZORGER
     *  2. "klein" in de relatie (bv. "kleinkind", niet "kleine zus") => KLEINKIND
     *  3. Niet-familie-kennis ("vriend", "kennis", "buur") => VRIEND_KENNIS
     *  4. Partner ("partner", "man", "vrouw", "echtgeno") => PARTNER
     *  5. Anders op basis van de familie-app-rol: "parent" => OVERIG, anders KIND.
     */
    fun categoryFor(role: String, relationship: String?): RelationCategory {
        if (role == "caregiver") return RelationCategory.ZORGMEDEWERKER_MANTELZORGER
        val rel = relationship?.trim()?.lowercase().orEmpty()
        return when {
            // Order matters because matching is by substring and the first hit wins: "buurvrouw"
            // contains both "buur" and "vrouw" and becomes VRIEND_KENNIS. An empty or null
            // relationship matches no list and falls through to the role.
            KLEINKIND_WORDS.any { Regex("$it(?!e\\b)").containsMatchIn(rel) } -> RelationCategory.KLEINKIND
            VRIEND_WORDS.any { rel.contains(it) } -> RelationCategory.VRIEND_KENNIS
            PARTNER_WORDS.any { rel.contains(it) } -> RelationCategory.PARTNER
            role == "parent" -> RelationCategory.OVERIG
            else -> RelationCategory.KIND
        }
    }

    // Het korte relatielabel dat bij een gekoppeld lid hoort: de ingevulde relatie,
    // anders een label op basis van de rol.
    internal fun relationLabelFor(member: Member): String =
        member.relationship?.trim()?.takeIf { it.isNotEmpty() } ?: roleLabel(member.role)

    /**
     * The role is trimmed before comparison, and null or any unknown role gives "familie".
     */
    internal fun roleLabel(role: String?): String = when (role?.trim()) {
        "parent" -> "huisgenoot"
        "partner" -> "partner"
        "caregiver" -> "mantelzorger"
        "child" -> "kind"
        else -> "familie"
    }

    private val PARTICLES = setOf(
        "de", "den", "der", "van", "ter", "te", "ten", "'t", "het", "in",
        "op", "aan", "la", "le", "du", "von", "'n"
    )

    /**
     * Haalt een los relatiewoord achter de naam weg. Geeft de oorspronkelijke
     * naam terug als het woord niet als laatste token staat, hoofdletters heeft,
     * na een tussenvoegsel komt of als er daarna geen naam overblijft.
     */
    internal fun cleanName(name: String, relationLabel: String): String {
        val n = name.trim()
        // A null result means there is no relation word to strip, so the trimmed name is kept.
        val (word, _) = RelationWords.splitRelationWord(n, relationLabel) ?: return n
        val words = n.split(Regex("\\s+"))
        if (words.last() != word) return n
        if (word != word.lowercase()) return n
        // Na een tussenvoegsel hoort het woord bij de achternaam. Niet afstrepen.
        if (words[words.size - 2].lowercase().replace('\u2019', '\'') in PARTICLES) return n
        val rest = words.dropLast(1).joinToString(" ")
        // If nothing usable is left after stripping, the full name is kept rather than an empty
        // one.
        return if (PersonNameKey.of(rest).isEmpty()) n else rest
    }

    /**
     * Kan de bestaande persoon dezelfde zijn als dit lid? De categorie moet
     * passen (of de bestaande persoon staat nog op OVERIG) en geen van de
     * actieve relatielabels van de persoon mag met het nieuwe label overeenkomen.
     */
    private suspend fun plausibleSamePerson(
        existing: Person, category: RelationCategory, label: String, store: MemoryStore?
    ): Boolean {
        // An existing person still on OVERIG accepts any category.
        val catOk = existing.relationCategory == category ||
                existing.relationCategory == RelationCategory.OVERIG
        if (!catOk) return false
        // Without a store there are no labels, so only the category decides.
        val labels = store?.activeRelationLabels(existing.id).orEmpty()
        return labels.none {
            RelationWords.sameRelation(it, label) || RelationLabel.same(it, label)
        }
    }

    /**
     * Zet de leden uit de familie-app om naar persoonrecords en, als er een
     * store is, naar relatie-herinneringen.
     */
    suspend fun sync(
        personDao: PersonDao,
        members: List<Member>,
        clock: () -> Long = { System.currentTimeMillis() },
        store: MemoryStore? = null,
        selfMemberId: String? = null
    ) {
        // The kotlinx Mutex is not reentrant, so syncLocked and anything it calls must never call
        // sync again.
        syncLock.withLock {
            syncLocked(personDao, members, clock, store, selfMemberId)
        }
    }

    private suspend fun syncLocked(
        personDao: PersonDao,
        members: List<Member>,
        clock: () -> Long,
        store: MemoryStore?,
        selfMemberId: String?
    ) {
        // Members are handled in list order, and writes for earlier members are visible to lookups
        // for later ones. Without a selfMemberId, every member with role "parent" is skipped as
        // self.
        for (member in members) {
            // Niet jezelf synchroniseren.
            if (isSelf(member, selfMemberId)) continue
            val relationLabel = relationLabelFor(member)
            val category = categoryFor(member.role, member.relationship)
            val displayName = member.name.trim()
            // Eerst de naam zonder los relatiewoord proberen.
            var shown = cleanName(displayName, relationLabel)
            var existing = lookupPerson(personDao, shown)
            // Terug naar de rauwe naam als een ander lid de opgeschoonde naam al
            // draagt of de gevonden persoon niet dezelfde kan zijn.
            if (shown != displayName) {
                // Another member claims the cleaned name if its raw or cleaned name equals it,
                // ignoring case. Reference inequality excludes only this exact entry.
                val taken = members.any {
                    it !== member && !isSelf(it, selfMemberId) &&
                        (it.name.trim().equals(shown, ignoreCase = true) ||
                            cleanName(it.name, relationLabelFor(it)).equals(
                                shown, ignoreCase = true
                            ))
                }
                // On fallback the lookup is repeated, so existing always belongs to the name in
                // shown.
                if (taken || (existing != null && !plausibleSamePerson(existing, category, relationLabel, store))) {
                    shown = displayName
                    existing = lookupPerson(personDao, shown)
                }
            }
            // This must stay the same key as in lookupPerson, which is a plain lowercase of the
            // shown name.
            val normalized = shown.lowercase()
            // Een ander record onder de rauwe naam wordt hergebruikt of samengevoegd.
            val shadow = if (shown.equals(displayName, ignoreCase = true)) {
                null
            } else {
                // The record found under the raw name is ignored when it is the person already
                // found.
                personDao.findByNormalizedName(displayName.lowercase())
                    ?.takeIf { it.id != existing?.id }
            }
            val now = clock()
            val linkId: String
            if (existing == null) {
                val reused = shadow
                // The raw-name record is renamed to the cleaned name instead of creating a second
                // person.
                if (reused != null) {
                    linkId = reused.id
                    personDao.update(reused.copy(
                        displayName = shown,
                        normalizedName = normalized,
                        relationCategory = category,
                        updatedAt = now
                    ))
                } else {
                    linkId = "person_" + UUID.randomUUID()
                    personDao.insert(Person(
                        id = linkId,
                        displayName = shown,
                        normalizedName = normalized,
                        relationCategory = category,
                        createdAt = now,
                        updatedAt = now
                    ))
                }
            } else {
                linkId = existing.id
                // Only real changes are written, so updatedAt stays put when nothing differs.
                if (existing.displayName != shown || existing.relationCategory != category) {
                    personDao.update(existing.copy(
                        displayName = shown,
                        normalizedName = normalized,
                        relationCategory = category,
                        updatedAt = now
                    ))
                }
                // Voeg het record onder de rauwe naam samen met de bestaande persoon.
                val redundant = shadow
                // Without a store, the raw-name record is left as it is.
                if (redundant != null && store != null) {
                    store.mergePerson(redundant.id, existing.id, shown, now)
                }
            }
            store?.tidyPersonRelations(linkId, shown, now)
            // Leg de koppeling ook vast als RELATIONSHIP-herinnering, tenzij
            // circleRowReplaced aangeeft dat deze rij al vervangen is.
            if (store != null) {
                // This key must match the conversationRef below, or the replacement check and the
                // stored memory refer to different rows.
                val blocked = store.circleRowReplaced(
                    "circle_sync_" + member.id,
                    linkId, relationLabel
                )
                if (!blocked) {
                    store.storeFromFamily(
                        MemoryCandidateInput(
                            conversationRef = "circle_sync_" + member.id,
                            type = MemoryType.RELATIONSHIP,
                            subject = shown,
                            predicate = "family_relation",
                            objectValue = relationLabel,
                            sourceText = "Gekoppeld in de familie-app als $relationLabel.",
                            captureMethod = CaptureMethod.CIRCLE_PAIRING,
                            confidence = 0.99,
                            sensitivity = Sensitivity.PERSONAL,
                            stability = Stability.LIKELY_STABLE,
                            futureUtility = 0.9,
                            isCorrection = false,
                            personId = linkId,
                            relationCategoryHint = category
                        )
                    )
                }
            }
        }
    }

    // Zoek de persoonrecord waartoe een naam hoort: eerst op exacte normalized
    // naam, anders op een naam met dezelfde sleutel.
    private suspend fun lookupPerson(personDao: PersonDao, shown: String): Person? {
        val shownKey = shown.lowercase()
        personDao.findByNormalizedName(shownKey)?.let { return it }
        // This fallback scans every person for each member, and the first match with the same key
        // wins.
        return personDao.all().firstOrNull { PersonNameKey.sameName(it.normalizedName, shownKey) }
    }

    // Is dit lid jezelf? Met een selfMemberId exact; anders de "huidige gebruiker"-
    // heuristiek (rol "parent").
    internal fun isSelf(member: Member, selfMemberId: String?): Boolean =
        if (selfMemberId != null) member.id == selfMemberId else member.role == "parent"
}
