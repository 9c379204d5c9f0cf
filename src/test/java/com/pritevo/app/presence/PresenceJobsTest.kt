package com.pritevo.app.presence

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Home learned from the nights' Wi-Fi; going out and coming home read from the network and movement. */
@RunWith(RobolectricTestRunner::class)
class PresenceJobsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val cm get() = context.getSystemService(ConnectivityManager::class.java)!!

    /** Puts the phone on a Wi-Fi whose router answers DNS at [dns]. */
    private fun onWifi(dns: String) {
        shadowOf(cm).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
            ),
        )
        val network = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        val link = LinkProperties::class.java.getConstructor().newInstance()
        ReflectionHelpers.callInstanceMethod<Any>(
            link, "addDnsServer", ClassParameter.from(InetAddress::class.java, InetAddress.getByName(dns)),
        )
        shadowOf(cm).setLinkProperties(network, link)
    }

    @Test
    fun goingOutAndComingHomeAreReadFromTheHomeWifi() {
        val today = LocalDate.now()
        onWifi("192.168.1.1")
        // Two nights on the same Wi-Fi are not yet a home; the third is.
        for (daysAgo in 3L downTo 2L) {
            PresenceTracker.observe(context, emptyList(), today = today.minusDays(daysAgo), timeOfDay = LocalTime.of(2, 0))
        }
        assertNull(PresenceTracker.homeFingerprint(context, today))
        PresenceTracker.observe(context, emptyList(), today = today.minusDays(1), timeOfDay = LocalTime.of(2, 0))
        assertEquals(HomeNetwork.fingerprint(context), PresenceTracker.homeFingerprint(context, today))

        // She leaves: another network, with movement around the loss. A quarter of an hour in, she is out.
        val leftAt = System.currentTimeMillis()
        onWifi("10.0.0.1")
        PresenceTracker.observe(context, listOf(leftAt), now = leftAt)
        assertFalse(PresenceTracker.isAway(context))
        assertTrue(PresenceTracker.offHomeNetworkNow(context))
        PresenceTracker.observe(context, listOf(leftAt), now = leftAt + 16 * 60_000L)
        assertTrue(PresenceTracker.isAway(context))

        // Back on the home Wi-Fi: home again, and the homecoming is kept.
        onWifi("192.168.1.1")
        val backAt = leftAt + 2 * 3_600_000L
        PresenceTracker.observe(context, emptyList(), now = backAt)
        assertFalse(PresenceTracker.isAway(context))
        assertEquals(backAt, PresenceTracker.homecomingAt(context, backAt))
    }
}
