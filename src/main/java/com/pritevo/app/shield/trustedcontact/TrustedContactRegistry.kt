package com.pritevo.app.shield.trustedcontact

import android.content.Context
import com.pritevo.app.locale.LocalePreferences
import kotlinx.serialization.json.Json

/**
 * In-memory registry of [TrustedOrganization]s, looked up by the two inbound
 * channels (SMS sender number, email address + domain).
 *
 * The organisation list is read from a JSON asset packaged in the APK.
 */
class TrustedContactRegistry internal constructor(
    private val organizations: List<TrustedOrganization>,
) {
    /**
     * Looks up an organisation whose `numbers` list contains [normalizedNumber].
     * The caller is responsible for normalising the sender via [normalizePhone]
     * before invoking this.
     */
    fun findByPhone(normalizedNumber: String): TrustedOrganization? =
        organizations.firstOrNull { org ->
            org.numbers.any { normalizePhone(it) == normalizedNumber }
        }

    /**
     * Looks up an organisation for an inbound e-mail. Matches on the full
     * `From` address first, then on the host part of the address against the
     * registered [TrustedOrganization.domains]. The caller is responsible for
     * extracting the bare `addr-spec` from any `Display Name <addr>` form
     * before invoking this.
     */
    fun findByEmail(fromAddress: String): TrustedOrganization? {
        val from = fromAddress.trim().lowercase()
        val host = from.substringAfterLast('@', missingDelimiterValue = "")
        return organizations.firstOrNull { org ->
            org.senders.any { it.trim().lowercase() == from } ||
                (host.isNotEmpty() && org.domains.any { domainMatches(host, it) })
        }
    }

    companion object {
        private const val FALLBACK_LANGUAGE = ""

        private val json = Json { ignoreUnknownKeys = true }

        @Volatile
        private var cached: TrustedContactRegistry? = null

        @Volatile
        private var cachedLanguage: String? = null

        private fun assetPathFor(language: String): String =
            "trusted_contacts/trusted_contact_registry_$language.json"

        /**
         * Loads the registry matching the effective app language and caches
         * the parsed result in-process. The cache invalidates if the effective
         * language changes between calls, which keeps a live language switch
         * live without an app restart.
         *
         * If the registry asset for the effective language is missing, the
         * loader falls back to the fallback asset and finally to an empty
         * registry, which is not cached, rather than crashing.
         */
        fun load(context: Context): TrustedContactRegistry {
            val language = LocalePreferences.getEffective(context)
            val current = cached
            if (current != null && cachedLanguage == language) return current
            synchronized(this) {
                val againCurrent = cached
                if (againCurrent != null && cachedLanguage == language) return againCurrent
                val raw = readAsset(context, language) ?: readAsset(context, FALLBACK_LANGUAGE)
                if (raw == null) return TrustedContactRegistry(emptyList())
                val registry = TrustedContactRegistry(json.decodeFromString<List<TrustedOrganization>>(raw))
                cached = registry
                cachedLanguage = language
                return registry
            }
        }

        private fun readAsset(context: Context, language: String): String? = runCatching {
            context.assets.open(assetPathFor(language)).bufferedReader().use { it.readText() }
        }.getOrNull()
    }
}

/** True when [host] equals [allowed] or is a subdomain of it, ignoring case. */
private fun domainMatches(host: String, allowed: String): Boolean {
    val h = host.lowercase().trimEnd(*charArrayOf())
    val a = allowed.lowercase().trimEnd(*charArrayOf())
    return h == a || h.endsWith(".$a")
}

/**
 * Normalises a phone number to a comparable form; a leading `00` becomes `+`.
 */
internal fun normalizePhone(value: String): String =
    value
        .replace(Regex(""), "")
        .replace(Regex("^00"), "+")
