/*
 * Launches MainActivity under Robolectric and checks, through Compose semantics text, which screen
 * appears. Expected texts mostly come from string resources, so they follow whatever locale is
 * current. Each test first drops the cached AndroidViewModel factory so view models get this
 * test's Application. Afterwards it waits for the process-wide locks, because Robolectric keeps
 * static fields between tests.
 */
package com.pritevo.app

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.locale.HostLanguage
import com.pritevo.app.locale.LocalePreferences
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import com.pritevo.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program's start: the role chooser, the chosen role's flow, and the choice kept. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so every use fetches the current test's application context.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun freshViewModels() = forgetViewModelFactory()

    @After
    fun releaseLocks() = awaitProcessLocks()

    /**
     * Resolves the resource through the current context first, so the match uses the translated
     * text.
     */
    private fun text(id: Int) = compose.onNodeWithText(ctx.getString(id))

    @Test
    fun firstStartShowsTheChooserAndTheChosenRoleIsKeptAcrossARestart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            text(R.string.main_role_chooser_title).assertIsDisplayed()
            text(R.string.main_role_chooser_family_title).performClick()
            assertEquals(Role.FAMILY, RolePreferences.get(ctx))
            text(R.string.family_pairing_title_family).assertIsDisplayed()
        }
        // A second launch stands for a restart: the role is read back from RolePreferences, so the
        // family pairing screen must open directly with no chooser.
        ActivityScenario.launch(MainActivity::class.java).use {
            text(R.string.family_pairing_title_family).assertIsDisplayed()
            text(R.string.main_role_chooser_title).assertDoesNotExist()
        }
    }

    @Test
    fun choosingParentStartsTheParentsOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            text(R.string.main_role_chooser_parent_title).performClick()
            assertEquals(Role.PARENT, RolePreferences.get(ctx))
            text(R.string.main_name_entry_title).assertIsDisplayed()
        }
    }

    @Test
    fun theRoleChooserSpeaksTheChosenLanguage() {
        // Literal titles rather than resources, so a language that fell back to another
        // translation would fail here.
        val titles = mapOf(
            "nl" to "Welkom bij Narea",
            "en" to "Welcome to Narea",
            "de" to "Willkommen bei Narea",
            "es" to "Le damos la bienvenida a Narea",
        )
        try {
            titles.forEach { (code, title) ->
                LocalePreferences.set(ctx, code)
                ActivityScenario.launch(MainActivity::class.java).use {
                    compose.onNodeWithText(title).assertIsDisplayed()
                }
            }
        } finally {
            // The finally block runs even when an assertion fails, so later tests do not inherit
            // the last locale set here ("es").
            LocalePreferences.clear(ctx)
            HostLanguage.set("nl")
        }
    }
}
