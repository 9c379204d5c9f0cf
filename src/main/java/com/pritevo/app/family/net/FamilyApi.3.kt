package com.pritevo.app.family.net

class FamilyApi {
    suspend fun circle(householdId: String): CircleResponse = get("/households/$householdId/circle")

    suspend fun requests(householdId: String): RequestsResponse =
        get("/households/$householdId/requests")

    /**
     * Sends decision as given, without checking its value.
     */
    suspend fun respond(requestId: String, memberId: String, decision: String): RespondResponse =
        post("/requests/$requestId/respond", RespondBody(memberId, decision))

    /**
     * Unwraps the response and returns only its location; the rest of the wrapper is dropped.
     */
    suspend fun sosLocation(householdId: String, requestId: String): SosLocation =
        (get<SosLocationResponse>("/households/$householdId/requests/$requestId/location")).location
}
