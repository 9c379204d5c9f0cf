/*
 * Acts as the MockWebServer dispatcher. Each incoming request is first recorded in received, then
 * looked up by method and path with the /api prefix stripped; anything unset gets a 404 with an
 * empty JSON object. Tests install answers with on() or household() and read traffic back with
 * calls(). start() has to run before the app builds its client, because it publishes the server
 * URL in the narea.api system property, and stop() clears that property again.
 */
package com.pritevo.app.family.ui

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A test server for the family app: answers the routes a test sets ("METHOD /path" without /api
 * and query), 404 for the rest, and keeps every request. Points net/ApiConfig at itself.
 */
class FamilyBackend : Dispatcher() {
    /**
     * The dispatcher is set at construction, so every request, even one that arrives before any
     * route exists, goes through dispatch.
     */
    private val server = MockWebServer().also { it.dispatcher = this }
    /**
     * dispatch runs on server threads while the test thread adds routes; the key includes the
     * method, so a second on() for the same method and path replaces the first answer.
     */
    private val routes = ConcurrentHashMap<String, MockResponse>()
    /**
     * Copy-on-write lets the test thread filter the list while server threads append to it.
     */
    val received = CopyOnWriteArrayList<RecordedRequest>()

    fun on(method: String, path: String, body: String, status: Int = 200) {
        routes["$method $path"] = MockResponse().setResponseCode(status).setBody(body)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        // Recorded before routing, so requests answered with 404 still show up in calls().
        received += request
        // encodedPath excludes the query, so a request to /api/households/hh1/plan?x=1 is routed
        // as "GET /households/hh1/plan".
        val path = request.requestUrl!!.encodedPath.removePrefix("/api")
        return routes["${request.method} $path"] ?: MockResponse().setResponseCode(404).setBody("{}")
    }

    /** The requests made to [path] with [method], oldest first. */
    fun calls(method: String, path: String) =
        received.filter { it.method == method && it.requestUrl!!.encodedPath == "/api$path" }

    fun start() {
        server.start()
        // The base URL ends in /api, which dispatch strips again before routing.
        System.setProperty("narea.api", server.url("/api").toString())
    }

    fun stop() {
        System.clearProperty("narea.api")
        server.shutdown()
    }

    /**
     * One household "hh1" with parent Oma Els, this phone as member m1 (Sanne), caregiver Karin;
     * an open SOS, an open scam question, a handled one and an expired message; one medication; one open shopping list.
     */
    fun household(now: Long = System.currentTimeMillis(), entitled: Boolean = true) {
        // The circle has three members: a parent, this phone as m1, and caregiver c1 with SOS off.
        on("GET", "/households/hh1/circle", """
            {"household":{"id":"hh1","parentName":"Oma Els","pairingCode":"PAIR42"},
             "members":[
               {"id":"p1","householdId":"hh1","role":"parent","name":"Oma Els"},
               {"id":"m1","householdId":"hh1","role":"child","name":"Sanne","relationship":"daughter","isPayer":true},
               {"id":"c1","householdId":"hh1","role":"caregiver","name":"Karin","sosEnabled":false}],
             "shieldStatus":{"active":true,"channels":["sms"]}}""")
        // Times count back from now: r1 one minute ago, r2 two minutes, r4 one hour, and r3 a full
        // day, 86_400_000 ms.
        on("GET", "/households/hh1/requests", """{"requests":[
            ${request("r1", "sos", "pending", now - 60_000, """"sosMessage":"Ik ben gevallen",""")},
            ${request("r2", "scam", "pending", now - 120_000, """"senderName":"Bank NL","channel":"sms",""")},
            ${request("r3", "scam", "scam", now - 86_400_000, """"senderName":"Fake Post","channel":"email",""")},
            ${request("r4", "message", "expired", now - 3_600_000, """"hostMessage":"Bel je me even?",""")}]}""")
        // Answering r2 returns it resolved as scam.
        on("POST", "/requests/r2/respond", """{"request":${request("r2", "scam", "scam", now - 120_000, """"senderName":"Bank NL",""")}}""")
        on("POST", "/requests/r1/seen", "{}")
        on("GET", "/households/hh1/medications", """{"medications":[
            {"id":7,"householdId":"hh1","name":"Metformine","dosage":"500 mg","timeOfDay":"MORNING","frequency":"daily",
             "instructions":"","color":"#1565C0","startDate":0}]}""")
        on("POST", "/households/hh1/medications", """{"medication":{"id":8,"householdId":"hh1","name":"Paracetamol","dosage":"1 tablet",
            "timeOfDay":"MORNING","frequency":"daily","instructions":"","color":"#1565C0","startDate":0}}""")
        // entitled sets the plan tier and the medication flag together: base_medicatie and true,
        // or base and false.
        on("GET", "/households/hh1/plan", """{"planTier":"${if (entitled) "base_medicatie" else "base"}","medicatieEntitled":$entitled}""")
        on("GET", "/households/hh1/grocery-lists", """{"lists":[
            {"id":"l1","householdId":"hh1","memberId":"p1","memberName":"Sanne","items":["melk","brood"],"sentAt":$now,"status":"active"}]}""")
        on("POST", "/households/hh1/grocery-lists/l1/archive", """{"list":
            {"id":"l1","householdId":"hh1","memberId":"p1","items":["melk","brood"],"sentAt":$now,"status":"archived","archivedAt":$now}}""")
        on("POST", "/households/hh1/members/c1/sos-enabled", "{}")
    }

    private fun request(id: String, kind: String, resolution: String, at: Long, extra: String) =
        """{"id":"$id","householdId":"hh1","kind":"$kind",$extra"at":$at,"resolution":"$resolution"}"""
}
