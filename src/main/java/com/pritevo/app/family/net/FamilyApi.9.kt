package com.pritevo.app.family.net

import com.pritevo.app.family.profile.ProfileResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder

class FamilyApi(
    private val baseUrl: String,
    private val client: OkHttpClient,
) {
    suspend fun groceryLists(householdId: String): GroceryListsResponse =
        get("/households/$householdId/grocery-lists")

    suspend fun archiveGroceryList(householdId: String, listId: String): GroceryListUpdatedResponse =
        post("/households/$householdId/grocery-lists/$listId/archive", EmptyBody())

    /**
     * execute() below blocks, so it runs on Dispatchers.IO to keep the caller's thread free.
     */
    suspend fun deleteGroceryList(householdId: String, listId: String) = withContext(Dispatchers.IO) {
        val req = withDeviceToken(
            Request.Builder().url("$baseUrl/households/$householdId/grocery-lists/${URLEncoder.encode(listId, "UTF-8")}").delete()
        ).build()
        // use closes the response on every path; any non-2xx status throws ApiHttpException
        // carrying the code.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiHttpException(resp.code, "DELETE grocery list -> ${resp.code}")
        }
    }

    /**
     * limit is sent in the query string as given, 5 unless passed.
     */
    suspend fun sharedMemories(householdId: String, limit: Int = 5): SharedMemoriesResponse =
        get("/memory/shared/$householdId?limit=$limit")

    /** Reads the household's profile. */
    suspend fun getProfile(householdId: String): ProfileResponse =
        get("/households/$householdId/profile")

    /**
     * Unknown keys are skipped, so extra fields don't make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val JSON = "application/json".toMediaType()
}
