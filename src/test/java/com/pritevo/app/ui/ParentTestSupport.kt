package com.pritevo.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.companion.OnboardingPreferences
import com.pritevo.app.data.HealthConsent
import com.pritevo.app.data.HealthConsentPolicy
import com.pritevo.app.data.Profile
import com.pritevo.app.proactive.TurnGate
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The parent's onboarding gates passed before: the host named, the companion chosen, consent given. */
fun passParentGates(ctx: Context) {
    Profile.setName(ctx, "Anna")
    CompanionIdentity.set(ctx, "Sofie")
    HealthConsent.answer(ctx, HealthConsentPolicy.Answer.YES)
    ParentOnboarding.markPermissionsDone(ctx)
    ParentOnboarding.markEnrollmentOffered(ctx)
    OnboardingPreferences.markInterviewDone(ctx)
}

/** The phone online (Robolectric's network has no internet capability): the cloud companion answers, not the offline rules. */
fun goOnline(ctx: Context) {
    val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(
        cm.activeNetwork,
        ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
    )
}

/**
 * The home's chat hooks itself into ChatVisibility and a typed message notes the host's turn
 * (both static): unhooked after a test, so later classes' popups and checks find neither.
 */
fun forgetChat() {
    ChatVisibility.isVisible = false
    ChatVisibility.turnState = null
    ChatVisibility.injectMessage = null
    TurnGate.resetForTest()
}
