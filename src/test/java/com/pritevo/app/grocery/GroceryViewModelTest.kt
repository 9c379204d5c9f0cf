/*
 * Runs GroceryViewModel against a MockWebServer and the real database, with the API base published
 * in the narea.api property and a saved household session holding token tok. Responses are queued
 * in the order the view model asks for them: the circle first, then the grocery-list post. waitFor
 * drives the main looper until a condition holds, and then each test checks the recorded requests
 * and the stored list.
 */
package com.pritevo.app.grocery

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.agenda.NareaDatabase
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.forgetNareaDatabase
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroceryViewModelTest {
    private val server = MockWebServer()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun start() {
        // Forgotten at start and at end, so each test begins with empty tables.
        forgetNareaDatabase()
        server.start()
        System.setProperty("narea.api", server.url("/api").toString())
        // Household hh1 and token tok, which the post must later carry as X-Device-Token.
        HouseholdSession.save(app, "hh1", "code", deviceToken = "tok")
    }

    @After fun stop() {
        System.clearProperty("narea.api")
        server.shutdown()
        forgetNareaDatabase()
    }

    /** Runs the main looper (and its delays) until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // idleFor runs every task due within 200 ms of looper time, so posted delays also
            // fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // Wall-clock cap of 10 seconds, checked after each slice.
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // The short sleep gives database and network work on other threads time to finish
            // between slices.
            Thread.sleep(10)
        }
    }

    @Test
    fun listIsSentToTheChosenFamilyMemberAndMarkedSent() {
        // A parent and one family member; only the family member should be offered.
        server.enqueue(MockResponse().setBody(
            """{"members":[{"id":"p1","householdId":"hh1","role":"parent","name":"Oma"},""" +
                """{"id":"m2","householdId":"hh1","role":"family","name":"Sanne"}]}"""))
        server.enqueue(MockResponse().setBody("""{"listId":"l1","memberId":"m2","items":["melk (2)"]}"""))
        val vm = GroceryViewModel(app)

        // The quantity is stored separately, and the queued answer and the asserted body show the
        // item sent as "melk (2)".
        vm.addItem("melk", "2")
        waitFor("the item") { vm.items.isNotEmpty() }
        assertEquals("2", vm.items.single().quantity)

        vm.requestSendToFamily()
        waitFor("the family picker") { vm.showFamilyPicker }
        // The parent herself is not offered as a recipient.
        assertEquals(listOf("m2"), vm.familyMembers.map { it.id })

        vm.sendToMember("m2", "Sanne")
        waitFor("the send") { vm.sendState is GroceryViewModel.SendState.Sent }

        // takeRequest returns requests in arrival order, so this confirms the circle was fetched
        // before the list was posted.
        assertEquals("/api/households/hh1/circle", server.takeRequest().path)
        val post = server.takeRequest()
        assertEquals("/api/households/hh1/grocery-list", post.path)
        assertEquals("tok", post.getHeader("X-Device-Token"))
        val body = Json.parseToJsonElement(post.body.readUtf8()).jsonObject
        assertEquals("m2", body["memberId"]!!.jsonPrimitive.content)
        assertEquals(listOf("melk (2)"), body["items"]!!.jsonArray.map { it.jsonPrimitive.content })

        val stored = runBlocking { NareaDatabase.get(app).groceryDao().getActiveList() }!!
        assertTrue(stored.sentToFamily)
        assertEquals("m2", stored.sentToMemberId)
        // The status message is formatted with the chosen member's name.
        assertEquals(app.getString(com.pritevo.app.R.string.grocery_sent_to, "Sanne"), vm.statusMessage)
    }

    @Test
    fun anItemAddedAgainAfterItWasCheckedOffIsNeededAnew() {
        val vm = GroceryViewModel(app)
        vm.addItem("melk")
        waitFor("the item") { vm.items.isNotEmpty() }
        val dao = NareaDatabase.get(app).groceryDao()
        // Checked off through the DAO, not the view model, so the view model only sees the change
        // through the database.
        runBlocking { dao.checkItem(vm.items.single().id) }

        vm.addItem("melk", "2")
        waitFor("a second row") { vm.items.size == 2 }
        // The second add creates a new unchecked row instead of reviving the checked one.
        assertEquals(listOf(true, false), vm.items.map { it.checked })
        // Only the new row is pending in that list.
        assertEquals(1, runBlocking { dao.getPendingCount(vm.items[0].listId) })
    }

    @Test
    fun aFailedSendOffersARetryAndLeavesTheListUnsent() {
        server.enqueue(MockResponse().setBody(
            """{"members":[{"id":"m2","householdId":"hh1","role":"family","name":"Sanne"}]}"""))
        // The list post fails with 500 after the picker has loaded.
        server.enqueue(MockResponse().setResponseCode(500))
        val vm = GroceryViewModel(app)
        vm.addItem("brood")
        waitFor("the item") { vm.items.isNotEmpty() }
        vm.requestSendToFamily()
        waitFor("the family picker") { vm.showFamilyPicker }

        vm.sendToMember("m2", "Sanne")
        waitFor("the failure") { vm.sendState is GroceryViewModel.SendState.Failed }

        val stored = runBlocking { NareaDatabase.get(app).groceryDao().getActiveList() }!!
        // After a failure the stored list keeps sentToFamily false.
        assertEquals(false, stored.sentToFamily)
    }
}
