package com.pritevo.app.family.push

/**
 * Tags voor de Shield-bescherming-uit-meldingen, zodat meldingen van dezelfde
 * host elkaar kunnen vervangen.
 *
 * Pure kern (géén android/firebase-imports), zodat deze logica los te testen is.
 */
private const val PREFIX = "shield_off|"

/**
 * A blank member id falls back to the name. With neither, all such hosts share one key and so one
 * tag family.
 */
private fun hostKey(hostMemberId: String?, hostName: String?): String =
    if (!hostMemberId.isNullOrBlank()) hostMemberId else (hostName ?: "")

/**
 * Splits on commas, trims and drops blanks and duplicates, so " a, ,b,a" gives {a, b}. Null gives
 * an empty set.
 */
private fun keySet(raw: String?): Set<String> =
    raw.orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

/**
 * Tag voor een `shield_protection_off`- óf een `shield_protection_reminder`-melding:
 * bewust DEZELFDE prefix-familie, zodat `shieldOffNotificationsToCancel` beide
 * soorten in één slag terugvindt.
 *
 * null = geen Shield-uit-melding (elk event krijgt dan zijn eigen notificatie).
 */
fun shieldOffNotificationTag(
    kind: String,
    hostMemberId: String?,
    hostName: String?,
    protections: String?,
): String? {
    if (kind != "shield_protection_off" && kind != "shield_protection_reminder") return null
    // Protections stay unnormalised, so "dns,vpn" and "vpn,dns" give different tags. Example: host
    // m1 with "dns,vpn" gives shield_off|m1|dns,vpn.
    return PREFIX + hostKey(hostMemberId, hostName) + "|" + (protections ?: "")
}

/**
 * Welke reeds-getoonde tags moeten verdwijnen zodra de protections [onProtections]
 * weer aan staan? Alle tags van DEZELFDE host waarvan de (niet-lege) set protections
 * volledig binnen de nu-aan-set valt.
 */
fun shieldOffNotificationsToCancel(
    active: List<Pair<String?, Int>>,
    hostMemberId: String?,
    hostName: String?,
    onProtections: String?,
): List<Pair<String, Int>> {
    val on = keySet(onProtections)
    // With nothing switched back on, nothing is cancelled.
    if (on.isEmpty()) return emptyList()
    // The trailing separator keeps host m1 from matching tags of host m12.
    val hostPrefix = PREFIX + hostKey(hostMemberId, hostName) + "|"
    return active.mapNotNull { (tag, id) ->
        if (tag == null || !tag.startsWith(hostPrefix)) return@mapNotNull null
        // Alleen tags waarvan de eerdere set VOLLEDIG binnen de nieuwe past, gaan mee.
        val oldSet = keySet(tag.removePrefix(hostPrefix))
        // A tag with an empty set is never cancelled. With on = {dns,vpn,ads}, {dns} and {dns,vpn}
        // go, but {dns,x} stays.
        if (oldSet.isNotEmpty() && on.containsAll(oldSet)) tag to id else null
    }
}
