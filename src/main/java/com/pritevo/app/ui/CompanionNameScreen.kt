/*
 * A Compose onboarding screen that walks the host through a four-state step machine (EDIT,
 * CHECKING, CHOOSE, CONFIRM) to name their companion and pick its voice. The typed name is checked
 * by CompanionIdentity.validate against the host's name. If it passes, a coroutine asks
 * CompanionVoice.genderFor for a voice gender; a null answer sends the host to a manual choice,
 * otherwise hear plays the companion's introduction at once. One remembered CloudTtsManager plays
 * every introduction and is stopped and shut down when the screen leaves composition. Confirming
 * saves the name and voice before calling onDone.
 */
package com.pritevo.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.pritevo.app.R
import com.pritevo.app.companion.CompanionIdentity
import com.pritevo.app.companion.CompanionVoice
import com.pritevo.app.data.Profile
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.TextToSpeechManager
import com.pritevo.app.voice.VoiceGender
import com.pritevo.app.voice.VoicePreferences

import kotlinx.coroutines.launch

/**
 * Onboarding screen where the host names their companion. The chosen name
 * drives the voice gender; when it can't be inferred from the name, the host
 * picks a voice. The companion then introduces itself aloud before the host
 * confirms the name and voice.
 */
@Composable
fun CompanionNameScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // Read once per composition lifetime; the same value feeds validation and the spoken
    // introduction.
    val hostName = remember { Profile.name(context) }
    // The field starts from whatever CompanionIdentity.name returns, so a name stored earlier can
    // appear prefilled.
    var name by remember { mutableStateOf(CompanionIdentity.name(context)) }
    // Null means no message is shown; any edit to the field clears it.
    var error by remember { mutableStateOf<CompanionIdentity.Validation.Error?>(null) }
    // Selects both the title and which group of controls the Column shows.
    var step by remember { mutableStateOf(Step.EDIT) }
    // Holds the name returned by validation, not the raw field text; the title, the introduction
    // and the final save all use it.
    var chosenName by remember { mutableStateOf("") }
    var voice by remember { mutableStateOf(VoicePreferences.getOrDefault(context)) }
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one player, and built from the application context rather
    // than the screen's own context.
    val voicePlayer = remember {
        val app = context.applicationContext
        CloudTtsManager(app, TextToSpeechManager(app))
    }

    // Keyed on Unit, so it is set up once; each cleanup call sits in its own runCatching so a
    // failing stop does not skip shutdown.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { voicePlayer.stop() }
            runCatching { voicePlayer.shutdown() }
        }
    }

    // Stores the voice and lets the companion introduce itself with it.
    fun hear(g: VoiceGender) {
        // The voice preference is written here, before the host confirms. Going back to edit later
        // leaves this saved value in place.
        voice = g
        VoicePreferences.set(context, g)
        step = Step.CONFIRM
        // The line is built before launching, from the current chosenName and hostName.
        val line = CompanionVoice.introduction(context, hostName, chosenName)
        scope.launch {
            runCatching {
                // Stopping first cuts off any introduction still playing, for example when the
                // host switches voice. Failures are swallowed, and the step has already become
                // CONFIRM.
                voicePlayer.stop()
                voicePlayer.speak(line)
            }
        }
    }

    // Validates the typed name, then infers the voice or asks the host to choose one.
    fun next() {
        when (val v = CompanionIdentity.validate(name, hostName)) {
            is CompanionIdentity.Validation.Error -> error = v
            is CompanionIdentity.Validation.Ok -> {
                error = null
                chosenName = v.name
                // CHECKING disables both the field and the button, so a second tap cannot start
                // another lookup while this one runs.
                step = Step.CHECKING
                scope.launch {
                    // When no gender can be inferred for the name, the host chooses one; otherwise
                    // the introduction plays straight away.
                    val g = CompanionVoice.genderFor(context, v.name)
                    if (g == null) {
                        step = Step.CHOOSE
                    } else {
                        hear(g)
                    }
                }
            }
        }
    }

    // Scrolling plus imePadding let the content move up out of the keyboard's way on small
    // screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(horizontal = 28.dp)
            .padding(top = 56.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative logo; a null contentDescription keeps it out of accessibility services.
        Image(
            painter = painterResource(R.drawable.ic_narea_logo),
            contentDescription = null,
            modifier = Modifier.size(120.dp),
        )

        Spacer(Modifier.height(28.dp))
        // Example: in CHOOSE with chosenName "Mira", the choose-voice string is formatted with
        // "Mira".
        val title = when (step) {
            Step.EDIT, Step.CHECKING -> stringResource(R.string.companion_name_title)
            Step.CHOOSE -> stringResource(R.string.companion_name_choose_voice, chosenName)
            Step.CONFIRM -> stringResource(R.string.companion_name_confirm, chosenName)
        }
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        when (step) {
            Step.EDIT, Step.CHECKING -> {
                Text(
                    text = stringResource(R.string.companion_name_subtitle),
                    style = MaterialTheme.typography.bodyLarge,
                    color = LocalNareaColors.current.textMuted,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(32.dp))
                // Copied into a local so isError and the supporting text read the same value.
                val err = error
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        // Silently cap the length while typing.
                        name = it.take(25)
                        error = null
                    },
                    singleLine = true,
                    enabled = step == Step.EDIT,
                    isError = err != null,
                    supportingText = err?.let {
                        { Text(stringResource(errorText(it))) }
                    },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    textStyle = MaterialTheme.typography.bodyLarge,
                )

                Spacer(Modifier.height(20.dp))
                // A name of only spaces keeps the button disabled, as does the CHECKING step.
                val canContinue = step == Step.EDIT && name.isNotBlank()
                Button(
                    onClick = { next() },
                    enabled = canContinue,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The spinner replaces the label for the whole lookup, giving feedback while
                    // the field is locked.
                    if (step == Step.CHECKING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Text(
                            stringResource(R.string.companion_name_continue),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                }
            }

            Step.CHOOSE -> {
                Spacer(Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Two fixed options in this order; each one goes through hear, which saves the
                    // voice and moves to CONFIRM.
                    for ((g, labelRes) in listOf(
                        VoiceGender.WOMAN to R.string.settings_voicechoice_female,
                        VoiceGender.MAN to R.string.settings_voicechoice_male,
                    )) {
                        Button(
                            onClick = { hear(g) },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 60.dp),
                            shape = RoundedCornerShape(14.dp),
                            content = { Text(stringResource(labelRes), style = MaterialTheme.typography.labelLarge) },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Returns to editing with the typed text still in the field. The voice preference
                // is left unchanged.
                TextButton(
                    onClick = { step = Step.EDIT },
                    content = { Text(stringResource(R.string.companion_name_edit)) },
                )
            }

            Step.CONFIRM -> {
                Spacer(Modifier.height(24.dp))
                // Playback stops first. The name and voice are then saved before onDone, so
                // whatever onDone triggers already sees the stored values.
                Button(
                    onClick = {
                        runCatching { voicePlayer.stop() }
                        CompanionIdentity.set(context, chosenName)
                        VoicePreferences.set(context, voice)
                        onDone()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 60.dp),
                    shape = RoundedCornerShape(14.dp),
                    content = { Text(stringResource(R.string.companion_name_continue), style = MaterialTheme.typography.labelLarge) },
                )
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = {
                        // Try the other of the two voices.
                        hear(if (voice == VoiceGender.MAN) VoiceGender.WOMAN else VoiceGender.MAN)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp),
                    shape = RoundedCornerShape(14.dp),
                    content = { Text(stringResource(R.string.companion_name_other_voice), style = MaterialTheme.typography.labelLarge) },
                )
                Spacer(Modifier.height(8.dp))
                // Stops the introduction before returning to editing. The voice that hear already
                // saved stays stored.
                TextButton(
                    onClick = {
                        runCatching { voicePlayer.stop() }
                        step = Step.EDIT
                    },
                    content = { Text(stringResource(R.string.companion_name_edit)) },
                )
            }
        }
    }
}

/**
 * EDIT accepts input, CHECKING waits for the gender lookup, CHOOSE asks for a voice, and CONFIRM
 * offers saving, replay with the other voice, or editing.
 */
private enum class Step { EDIT, CHECKING, CHOOSE, CONFIRM }

/**
 * Maps each validation error to its message resource. The when has no else branch, so any new
 * error kind needs a mapping here before this compiles.
 */
fun errorText(e: CompanionIdentity.Validation.Error): Int = when (e) {
    CompanionIdentity.Validation.Error.EMPTY -> R.string.companion_name_error_empty
    CompanionIdentity.Validation.Error.TOO_LONG -> R.string.companion_name_error_too_long
    CompanionIdentity.Validation.Error.NOT_A_NAME -> R.string.companion_name_error_not_a_name
    CompanionIdentity.Validation.Error.HOST_NAME -> R.string.companion_name_error_host
    CompanionIdentity.Validation.Error.RESERVED -> R.string.companion_name_error_reserved
}
