/*
 * Talks to the household support-ticket endpoints over HTTP for listing, creating, reading and
 * replying to tickets. Every call builds its URL and optional token header through req, runs a
 * blocking OkHttp call on the IO dispatcher, and turns a non-success status into SupportException
 * with the HTTP code. JSON goes both ways through one shared configured Json instance.
 */
package com.pritevo.app.support

import com.pritevo.app.net.ApiConfig
import com.pritevo.app.net.AppInfoInterceptor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SupportApi(
    private val householdId: String,
    private val tokenProvider: () -> String?,
    private val baseUrl: String = ApiConfig.BASE_URL,
) {
    /**
     * One client per SupportApi instance, shared by all four calls, with 15-second connect and
     * read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(AppInfoInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Unknown server fields are ignored on decode, and with explicitNulls off a null description
     * is left out of the encoded JSON instead of being sent as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val jsonType = "application/json".toMediaType()

    /**
     * With path "/42/reply" the URL becomes
     * "$baseUrl/households/$householdId/support-tickets/42/reply"; an empty path targets the
     * collection.
     */
    private fun req(path: String): Request.Builder {
        val b = Request.Builder()
            .url("$baseUrl/households/$householdId/support-tickets$path")
        // The provider is called on every request, so a changed token is picked up; a null token
        // means no header is sent.
        tokenProvider()?.let { b.header("X-Device-Token", it) }
        return b
    }

    /**
     * The body is read before the status check. A successful response with no body decodes an
     * empty string, which fails as a serialization error rather than a SupportException.
     */
    suspend fun list(): List<SupportTicket> = withContext(Dispatchers.IO) {
        client.newCall(req("").get().build()).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            if (!resp.isSuccessful) throw SupportException(resp.code)
            json.decodeFromString<TicketListResponse>(body).tickets
        }
    }

    /**
     * A blank or whitespace-only description becomes null, so the field is omitted from the
     * request.
     */
    suspend fun create(category: String, subject: String, description: String?): CreatedTicket =
        withContext(Dispatchers.IO) {
            val b = json.encodeToString(
                CreateTicketBody(
                    category = category,
                    subject = subject,
                    description = description?.ifBlank { null },
                    appVersion = AppInfoInterceptor.headers["X-App-Version"],
                ),
            )
            client.newCall(
                req("").post(b.toRequestBody(jsonType)).build(),
            ).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) throw SupportException(resp.code)
                json.decodeFromString<CreateTicketResponse>(body).ticket
            }
        }

    /**
     * Returns the whole decoded detail response rather than a single field.
     */
    suspend fun detail(ticketId: String): TicketDetailResponse =
        withContext(Dispatchers.IO) {
            client.newCall(req("/$ticketId").get().build()).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) throw SupportException(resp.code)
                json.decodeFromString<TicketDetailResponse>(body)
            }
        }

    /**
     * The response body is never read; only the status decides success, and the call returns Unit.
     */
    suspend fun reply(ticketId: String, note: String) = withContext(Dispatchers.IO) {
        val b = json.encodeToString(ReplyBody(note))
        client.newCall(
            req("/$ticketId/reply").post(b.toRequestBody(jsonType)).build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) throw SupportException(resp.code)
        }
    }
}
