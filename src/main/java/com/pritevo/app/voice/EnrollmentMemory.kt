package com.pritevo.app.voice

import android.content.Context
import android.util.Log
import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.AppInfoInterceptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Bewaart een blok vraag-en-antwoordbeurten lokaal op dit apparaat, en zet opgenomen
 * antwoorden via de server om naar tekst.
 */
object EnrollmentMemory {

    private const val PREFS = "narea_enrollment_memory"
    private const val KEY = "block"

    /** Maximale lengte van een blok in tekens. */
    const val MAX_BLOCK_CHARS = 7_500

    /** Eén beurt: de vraag van Narea en het antwoord van de gebruiker. */
    fun turn(question: String, answer: String): String =
        "Narea: ${question.trim()}\nGebruiker: ${answer.trim()}\n"

    /**
     * Voegt de beurten vanaf de eerste samen en stopt bij de eerste die niet meer binnen
     * [MAX_BLOCK_CHARS] past. Een leeg blok wordt null.
     */
    fun block(turns: List<String>): String? {
        val kept = buildString {
            for (t in turns) {
                // Stops instead of skipping, so the block is always an unbroken run from the first
                // turn. Example: turns of 5,000 and 3,000 chars give 8,000 > 7,500, so the block
                // holds only the first.
                if (length + t.length > MAX_BLOCK_CHARS) break
                append(t)
            }
        }
        // An empty list or whitespace-only turns give null.
        return kept.takeIf { it.isNotBlank() }
    }

    fun putBlock(context: Context, block: String, now: Long = System.currentTimeMillis()) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, block)
            .putLong("at", now)
            .commit()
    }

    /**
     * Haalt het bewaarde blok op en wist het meteen. Het blok komt alleen terug als het niet
     * ouder is dan [FRESH_MS].
     */
    @Synchronized
    fun takeBlock(context: Context, now: Long = System.currentTimeMillis()): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val block = prefs.getString(KEY, null) ?: return null
        val at = prefs.getLong("at", 0)
        // Cleared before the age check, so a stale block is removed too and every block is
        // returned at most once; @Synchronized keeps two takeBlock calls from both getting it.
        prefs.edit().clear().commit()
        // Negative age (stored time ahead of now) is rejected; a missing "at" reads as 0 and fails
        // the check. The bound is inclusive: 86,400,000 ms.
        return block.takeIf { now - at in 0..FRESH_MS }
    }

    /** Eén dag. */
    const val FRESH_MS = 24 * 60 * 60 * 1_000L

    @Serializable
    private data class TranscribeResponse(val spokenText: String = "")

    /**
     * Extra server fields are ignored; a missing spokenText decodes as "".
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val client by lazy {
        OkHttpClient.Builder()
            .addInterceptor(AppInfoInterceptor)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Stuurt 16-bit PCM (little-endian) naar de server en geeft de herkende tekst terug;
     * null bij lege invoer, een fout of een leeg resultaat.
     */
    fun transcribe(
        pcm16: ShortArray,
        baseUrl: String = ApiConfig.BASE_URL,
    ): String? {
        if (pcm16.isEmpty()) return null
        val result = runCatching {
            // Two bytes per sample: 16,000 samples become 32,000 bytes.
            val bytes = ByteArray(pcm16.size * 2)
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm16)
            val request = Request.Builder()
                .url("$baseUrl/companion/transcribe")
                .post(bytes.toRequestBody("application/octet-stream".toMediaType()))
                .build()
            // Blocking call, so it must run off the main thread; use closes the response.
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful) { "transcribe HTTP ${response.code}" }
                // An empty body fails to decode and, like any failure here, ends as null.
                val body = response.body?.string().orEmpty()
                json.decodeFromString<TranscribeResponse>(body).spokenText.trim()
            }
        }
        return result
            .onFailure { Log.w(TAG, "antwoord niet omgezet naar tekst: ${it.message}") }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
    }

    private const val TAG = "EnrollmentMemory"
}
