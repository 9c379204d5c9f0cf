/*
 * Hosts the app's single Compose entry point. It turns launch extras into pending navigation
 * requests for the family/caregiver and parent flows, and picks which flow to show from the stored
 * role. onCreate and onNewIntent both read the extras into mutable state fields. The composition
 * then passes those fields to FamilyRoot or ParentApp and clears them through the consumed
 * callbacks. The chosen light/dark palette also sets the status and navigation bar colours and
 * icon appearance, which differ between the two flows.
 */
package com.pritevo.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import com.pritevo.app.family.ui.FamilyRoot
import com.pritevo.app.family.ui.HostPushIntent
import com.pritevo.app.family.ui.ProtectionGuideTarget
import com.pritevo.app.family.ui.guideTargetFromExtras
import com.pritevo.app.locale.LocaleContext
import com.pritevo.app.memory.BirthdaySync
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.ui.theme.NareaTheme
import com.pritevo.app.ui.theme.DarkNarea
import com.pritevo.app.ui.theme.followPalette
import com.pritevo.app.ui.theme.LightNarea
import com.pritevo.app.ui.theme.rememberThemeChoice
import com.pritevo.app.ui.theme.useDark

class MainActivity : ComponentActivity() {

    // Set when the launching intent or a new intent carries
    // EXTRA_OPEN_FAMILY_SOS; handed to FamilyRoot.
    private val openFamilySosOnLaunch = mutableStateOf(false)
    // The scope id from EXTRA_HOST_SCOPE_ID; cleared once FamilyRoot has
    // consumed it.
    private val openHostScopeOnLaunch = mutableStateOf<String?>(null)
    /**
     * Set by EXTRA_OPEN_CHAT. ParentApp receives this state object itself, not its current value.
     */
    private val openChatOnLaunch = mutableStateOf(false)
    /**
     * Pending guide target for FamilyRoot. It is reset to null only through
     * onProtectionGuideConsumed.
     */
    private val protectionGuideOnLaunch = mutableStateOf<ProtectionGuideTarget?>(null)

    // Reads the protection guide extras onto protectionGuideOnLaunch and
    // always removes them from the intent afterwards.
    private fun readProtectionGuide(intent: Intent) {
        val target = guideTargetFromExtras(
            intent.getStringExtra(EXTRA_PROTECTION_HOST),
            intent.getStringExtra(EXTRA_PROTECTION_KEYS),
        )
        intent.removeExtra(EXTRA_PROTECTION_HOST)
        intent.removeExtra(EXTRA_PROTECTION_KEYS)
        // Only a non-null target is written, so an intent without guide extras leaves an earlier
        // pending target in place.
        if (target != null) protectionGuideOnLaunch.value = target
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see this one instead of the
        // original launch intent.
        setIntent(intent)
        // The SOS and chat flags are only ever set to true here. An intent without them does not
        // cancel a request that is already pending.
        if (intent.getBooleanExtra(EXTRA_OPEN_FAMILY_SOS, false)) {
            openFamilySosOnLaunch.value = true
        }
        consumeHostScope(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_CHAT, false)) {
            openChatOnLaunch.value = true
        }
        readProtectionGuide(intent)
    }

    private fun consumeHostScope(intent: Intent) {
        val scopeId = HostPushIntent
            .scopeFrom(intent.getStringExtra(EXTRA_HOST_SCOPE_ID))
        // A null scope leaves any pending scope untouched. The extra is removed in either case.
        if (scopeId != null) openHostScopeOnLaunch.value = scopeId
        intent.removeExtra(EXTRA_HOST_SCOPE_ID)
    }

    override fun onResume() {
        super.onResume()
        // Refresh birthday reminders each time the app comes to the foreground.
        BirthdaySync.launchOnAppOpen(applicationContext)
    }

    override fun attachBaseContext(newBase: Context) {
        // The locale wrapper has to be applied here, before the activity's resources are first
        // resolved.
        super.attachBaseContext(LocaleContext.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars start transparent. The SideEffect in the composition then sets their icon
        // appearance to match the role and theme.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(
                Color.Transparent.toArgb(),
            ),
            navigationBarStyle = SystemBarStyle.light(
                Color.Transparent.toArgb(),
                Color.Transparent.toArgb(),
            ),
        )

        // The SOS and chat extras are read on every onCreate. The host scope extra is read only
        // when savedInstanceState is null.
        if (intent.getBooleanExtra(EXTRA_OPEN_FAMILY_SOS, false)) {
            openFamilySosOnLaunch.value = true
        }
        // Only consume the host scope on a fresh start, not on a recreate.
        if (savedInstanceState == null) consumeHostScope(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_CHAT, false)) {
            openChatOnLaunch.value = true
        }
        readProtectionGuide(intent)

        setContent {
            val context = LocalContext.current
            // The role is read from preferences once and then held in remembered state. Choosing
            // or switching a role updates this state directly to trigger recomposition.
            var role by remember { mutableStateOf(RolePreferences.get(context)) }

            // Light/dark follows the remembered theme choice. The status bar
            // sits on the background colour in the family/caregiver flow and on
            // the primary colour in the parent flow, so its icon appearance is
            // inverted between the two.
            val familyChrome = role == Role.FAMILY || role == Role.CAREGIVER
            val systemDark = rememberThemeChoice().useDark()
            val chromePalette = if (systemDark) DarkNarea else LightNarea

            SideEffect {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                // In the light theme (systemDark false), the family flow gets true, giving dark
                // icons on the light background. The parent flow gets false, giving light icons on
                // the primary colour. In the dark theme both values flip. Navigation bar icons
                // depend only on the theme.
                controller.isAppearanceLightStatusBars = if (familyChrome) !systemDark else systemDark
                controller.isAppearanceLightNavigationBars = !systemDark
            }
            // Keyed on the palette, so the window is updated again only when the light/dark choice
            // changes, not on every recomposition.
            LaunchedEffect(chromePalette) {
                window.followPalette(chromePalette)
            }

            // Safe-frame colours: the top strip matches each flow's header band,
            // the bottom strip its bottom bar.
            val topBar = if (familyChrome) chromePalette.background else chromePalette.primary
            // For example, in the parent flow the top strip is primary and the bottom strip is
            // background. In the family flow they are background and card.
            val bottomBar = if (familyChrome) chromePalette.card else chromePalette.background
            SafeFrame(topColor = topBar, bottomColor = bottomBar) {
                // A null role means no role has been stored yet, so the chooser is shown instead
                // of either flow.
                when (role) {
                    null -> NareaTheme {
                        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            // The choice is persisted first and then put into state, so the next
                            // launch starts straight in the chosen flow.
                            RoleChooserScreen { chosen ->
                                RolePreferences.set(context, chosen)
                                role = chosen
                            }
                        }
                    }
                    // Family and caregiver roles get identical FamilyRoot calls. Switching role
                    // clears the stored preference and returns to the chooser.
                    Role.FAMILY -> FamilyRoot(
                        onSwitchRole = { RolePreferences.clear(context); role = null },
                        openSosOnLaunch = openFamilySosOnLaunch.value,
                        openHostScopeOnLaunch = openHostScopeOnLaunch.value,
                        onHostScopeConsumed = { openHostScopeOnLaunch.value = null },
                        protectionGuideOnLaunch = protectionGuideOnLaunch.value,
                        onProtectionGuideConsumed = { protectionGuideOnLaunch.value = null },
                    )
                    // Same arguments as the family case, so both roles share the same pending
                    // launch state.
                    Role.CAREGIVER -> FamilyRoot(
                        onSwitchRole = { RolePreferences.clear(context); role = null },
                        openSosOnLaunch = openFamilySosOnLaunch.value,
                        openHostScopeOnLaunch = openHostScopeOnLaunch.value,
                        onHostScopeConsumed = { openHostScopeOnLaunch.value = null },
                        protectionGuideOnLaunch = protectionGuideOnLaunch.value,
                        onProtectionGuideConsumed = { protectionGuideOnLaunch.value = null },
                    )
                    // The parent flow is wrapped in NareaTheme and a full-screen
                    // Surface here.
                    Role.PARENT -> NareaTheme {
                        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                            // HostRemovedDialog is composed alongside ParentApp inside the same
                            // Surface.
                            ParentApp(openChatOnLaunch)
                            HostRemovedDialog()
                        }
                    }
                }
            }
        }
    }

    /**
     * Intent extra keys read by this activity. The two protection keys are internal to the module,
     * while the rest are public.
     */
    companion object {
        internal const val EXTRA_PROTECTION_HOST = "protection_host"
        internal const val EXTRA_PROTECTION_KEYS = "protection_keys"

        /**
         * Unlike the other keys, this one carries the package prefix.
         */
        const val EXTRA_HOST_SCOPE_ID = "com.pritevo.app.EXTRA_HOST_SCOPE_ID"

        const val EXTRA_OPEN_CHAT = "open_chat"

        const val EXTRA_OPEN_FAMILY_SOS = "open_family_sos"
    }
}
