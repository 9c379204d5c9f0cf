package com.pritevo.app.family.net

import com.pritevo.app.medication.DoseKey
import com.pritevo.app.net.CareCircleGrantsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// This file shows part of the class FamilyApi: the HTTP calls that post
// seen, called, medication-taken, push-token and member-update data, and
// the caregiver-grants read. The members used here that other parts declare:
//   fun Request.Builder.withDeviceToken(): Request.Builder
class FamilyApi(
  val baseUrl: String,
  val client: OkHttpClient,
  val json: Json,
) {
  /**
   * Marks the request as seen by the given member.
   */
  suspend fun markSeen(requestId: String, memberId: String) {
    val body = json.encodeToString(SeenBody.serializer(), SeenBody(memberId = memberId))
        .toRequestBody(JSON)
    val path = "/requests/$requestId/seen"
    val req = Request.Builder()
        .url("$baseUrl$path")
        .post(body)
        .withDeviceToken()
        .build()
    // execute() blocks the calling thread, so the call runs on the IO dispatcher; use closes the
    // response on every path, including the throw.
    withContext(Dispatchers.IO) {
      client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) {
          // The body is read only on failure, and a missing body becomes an empty string.
          val msg = resp.body?.string().orEmpty()
          throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", respBody = msg)
        }
      }
    }
  }

  /**
   * Records that the member called about the request and returns the
   * server's response.
   */
  suspend fun markCalled(requestId: String, memberId: String): RespondResponse {
    // This sends the same memberId-only payload as markSeen; only the path differs.
    val body = json.encodeToString(SeenBody.serializer(), SeenBody(memberId = memberId))
        .toRequestBody(JSON)
    val path = "/requests/$requestId/called"
    val req = Request.Builder()
        .url("$baseUrl$path")
        .post(body)
        .withDeviceToken()
        .build()
    return withContext(Dispatchers.IO) {
      // The body is read once, before the status check, because the same text feeds both the error
      // message and the decode.
      client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
          throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $text", respBody = text)
        }
        json.decodeFromString(RespondResponse.serializer(), text)
      }
    }
  }

  /**
   * Report health info — medication taken. Posts to the household-scoped
   * endpoint `/households/{householdId}/medication-taken` with support
   * enabled and, when given, the dose slot.
   */
  suspend fun markMedicationTakenWithSupport(
    householdId: String,
    medicationId: Int,
    takenAt: Long,
    dose: DoseKey? = null,
  ) {
    // supportEnabled is always true from this method; with no dose, slotDay and slotTime are sent
    // as null.
    val body = json.encodeToString(
      MedicationTakenBody.serializer(),
      MedicationTakenBody(
        medicationId = medicationId,
        takenAt = takenAt,
        supportEnabled = true,
        slotDay = dose?.slotDay,
        slotTime = dose?.slotTime,
      ),
    ).toRequestBody(JSON)
    val path = "/households/$householdId/medication-taken"
    val req = Request.Builder()
        .url("$baseUrl$path")
        .post(body)
        .withDeviceToken()
        .build()
    withContext(Dispatchers.IO) {
      client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) {
          val msg = resp.body?.string().orEmpty()
          throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", respBody = msg)
        }
      }
    }
  }

  /**
   * Register this member's FCM registration token with the server.
   */
  suspend fun registerPushToken(householdId: String, memberId: String, fcmToken: String) {
    val body = json.encodeToString(
      PushTokenBody.serializer(),
      PushTokenBody(memberId = memberId, fcmToken = fcmToken),
    ).toRequestBody(JSON)
    val path = "/households/$householdId/push-tokens"
    val req = Request.Builder()
        .url("$baseUrl$path")
        .post(body)
        .withDeviceToken()
        .build()
    withContext(Dispatchers.IO) {
      client.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) {
          val msg = resp.body?.string().orEmpty()
          throw ApiHttpException(resp.code, "POST $path -> ${resp.code}", respBody = msg)
        }
      }
    }
  }

  /**
   * Sync server-mirror metadata for a family member (name + relationship).
   */
  suspend fun updateMember(
    householdId: String,
    memberId: String,
    name: String,
    relationship: String?,
  ): UpdateMemberResponse {
    val body = json.encodeToString(
      UpdateMemberBody.serializer(),
      UpdateMemberBody(name = name, relationship = relationship),
    ).toRequestBody(JSON)
    val path = "/households/$householdId/members/$memberId/update"
    val req = Request.Builder()
        .url("$baseUrl$path")
        .post(body)
        .withDeviceToken()
        .build()
    // The failure message embeds the full response text as well as passing it as respBody.
    return withContext(Dispatchers.IO) {
      client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
          throw ApiHttpException(resp.code, "POST $path -> ${resp.code}: $text", respBody = text)
        }
        json.decodeFromString(UpdateMemberResponse.serializer(), text)
      }
    }
  }

  /**
   * Reads the household's care-circle grants. A 403 whose body reports a
   * revoked domain or unshared health data is mapped to its own exception.
   */
  suspend fun caregiverGrants(householdId: String): CareCircleGrantsResponse {
    val path = "/households/$householdId/care-circle/grants"
    val req = Request.Builder()
        .url("$baseUrl$path")
        .get()
        .withDeviceToken()
        .build()
    return withContext(Dispatchers.IO) {
      client.newCall(req).execute().use { resp ->
        val text = resp.body?.string().orEmpty()
        // A 403 is examined before the generic success check so the two access-denied cases
        // surface as their own exceptions; any other 403 falls through to ApiHttpException below.
        if (resp.code == 403) {
          // A body that is not valid DomainAccessDeniedBody JSON yields null here instead of
          // throwing, so the substring check below still runs.
          val denied = runCatching {
            json.decodeFromString(DomainAccessDeniedBody.serializer(), text)
          }.getOrNull()
          if (denied != null && denied.error == "domain_access_revoked") {
            throw DomainAccessDeniedException(denied.domain)
          }
          // This matches the quoted token anywhere in the body, whatever field holds it.
          if (text.contains("\"health_not_shared\"")) {
            throw HealthNotSharedException()
          }
        }
        if (!resp.isSuccessful) {
          throw ApiHttpException(resp.code, "GET $path -> ${resp.code}: $text")
        }
        // The body was already read into text above, so it is decoded from that string; an empty
        // success body makes this decode throw.
        json.decodeFromString(CareCircleGrantsResponse.serializer(), text)
      }
    }
  }

}
