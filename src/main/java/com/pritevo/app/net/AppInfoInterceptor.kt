package com.pritevo.app.net

import android.os.Build
import java.net.URI
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Fügt jeder API-Anfrage die App-/Geräte-Metadaten als Header hinzu — plus den Geräte-Token
 * als `X-Device-Token`.
 * ⚠️ Der Geräte-Token geht nur an den Narea-API-Host (Host aus [ApiConfig.BASE_URL]), niemals an
 * fremde Hosts — er ist ein sensibles Geheimnis.
 */
object AppInfoInterceptor : Interceptor {

    /** Geräte-Token-Header. */
    const val TOKEN_HEADER = "X-Device-Token"

    /** Liefert den aktuellen Geräte-Token. null = (noch) keiner. */
    @Volatile var deviceTokenProvider: (() -> String?)? = null

    /**
     * Wird bei 401-Antworten der API aufgerufen — mit dem Geräte-Token, der mit dem Request
     * gesendet wurde, dem HTTP-Status und dem (gekappten) Antwort-Body.
     */
    @Volatile var hostRemovedHandler: HostRemovedHandler? = null

    /**
     * Built once per process on first access; the Build fields it reads do not change at runtime.
     */
    val headers: Map<String, String> by lazy {
        build(
            versionName = "1.2.145",
            versionCode = 425,
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            osRelease = Build.VERSION.RELEASE,
            sdk = Build.VERSION.SDK_INT,
        )
    }

    /** Host der Narea-API — nur an ihn wird der Geräte-Token gesendet. */
    private val apiHost: String get() = URI(ApiConfig.BASE_URL).host

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()
        // header() replaces any value with the same name, so these metadata headers override ones
        // set by the caller.
        headers.forEach { (k, v) -> builder.header(k, v) }
        // Geräte-Token — nur wenn die App ihn kennt UND nur für den Narea-API-Host.
        // Ein bereits am Request gesetzter X-Device-Token bleibt unangetastet.
        tokenToAdd(
            host = original.url.host,
            existing = original.header(TOKEN_HEADER),
            token = deviceTokenProvider?.invoke(),
        )?.let { builder.header(TOKEN_HEADER, it) }

        // Kept as a local so the 401 handler sees the token actually sent, not a fresh provider
        // value.
        val request = builder.build()
        val response = chain.proceed(request)

        // Bei 401 den Handler informieren; Fehler beim Lesen oder im Handler werden verschluckt.
        if (response.code == 401) {
            // The volatile handler is read once here; when it is null the body is never peeked.
            hostRemovedHandler?.let { handler ->
                // Body nur ein kleines Fenster lesen — niemals den vollen Stream konsumieren.
                val body = runCatching { response.peekBody(2048).string() }.getOrDefault("")
                // Den Header prüfen, der mit DIESEM Request gesendet wurde (tokenToAdd-Ergebnis).
                runCatching {
                    handler.onResponse(
                        request.header(TOKEN_HEADER),
                        response.code,
                        body,
                    )
                }
            }
        }
        return response
    }

    /**
     * Der `X-Device-Token`-Wert, der für diesen Request dazugefügt werden darf — oder null.
     * Drei Sperren greifen der Reihe nach:
     *  1. Ist schon ein Token am Request gesetzt → nicht ersetzen.
     *  2. Die App kennt keinen Token → nichts senden.
     *  3. Fremder Host (nicht der Narea-API-Host, [ownHost]) → den geheimen Code unter keinen Umständen senden.
     */
    fun tokenToAdd(host: String, existing: String?, token: String?, ownHost: String = apiHost): String? =
        if (existing != null || token.isNullOrBlank()) null
        else if (!host.equals(ownHost, ignoreCase = true)) null
        else token

    /**
     * Reine, testbare Bau-Logik. Alle Werte sind ASCII und auf 40 bzw. 60 Zeichen begrenzt.
     * Header ohne bekannten Wert werden weggelassen (kein Header ist besser als ein Junk-Wert).
     */
    fun build(
        versionName: String?,
        versionCode: Int,
        model: String?,
        manufacturer: String?,
        osRelease: String?,
        sdk: Int,
    ): Map<String, String> = LinkedHashMap<String, String>().apply {
        clean(versionName, 40)?.let { put("X-App-Version", it) }
        // A zero or negative build number leaves X-App-Build out.
        if (versionCode > 0) put("X-App-Build", versionCode.toString())
        clean(model, 60)?.let { put("X-Device-Model", it) }
        clean(manufacturer, 60)?.let { put("X-Device-Manufacturer", it) }
        // Example: release "14", SDK 34 gives "Android 14 (SDK 34)"; without a release only "(SDK
        // 34)", so this header is always present.
        clean(listOfNotNull(osRelease?.let { "Android $it" }, "(SDK $sdk)").joinToString(" "), 40)
            ?.let { put("X-Device-OS", it) }
        put("X-Device-Platform", "android")
    }

    /** Sanitizer: nur druckbares ASCII (0x1F < c < 0x7F), getrimmt, auf max. Zeichen gekappt. */
    fun clean(value: String?, max: Int): String? {
        if (value == null) return null
        // Example: "  Pixel\n8 " becomes "Pixel8"; control characters and non-ASCII letters are
        // dropped before trimming.
        val only = value.filter { c -> c.code in 0x20..0x7E }.trim().take(max)
        // A value with nothing printable left yields null, so the header is omitted rather than
        // sent empty.
        return if (only.isEmpty()) null else only
    }
}
