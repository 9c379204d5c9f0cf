/*
 * Renders one scrollable screen where the member records a voice message for the selected parent,
 * optionally tags it with a situation, sends it, and sees the circle's messages listed below.
 * Loading, upload, busy and error state live in a VoiceMessageViewModel created per household,
 * while the recorder and player are remembered for as long as the screen stays composed. A card
 * switches between three states held in local state: a recording in progress, a finished draft
 * waiting for a situation and a send, and the record button. The record button first asks for the
 * microphone permission when it has not been granted yet.
 */
package com.pritevo.app.family.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritevo.app.R
import com.pritevo.app.voicemessage.VoiceMessagePlayer
import com.pritevo.app.voicemessage.VoiceRecorder
import com.pritevo.app.voicemessage.VoiceSituation
import com.pritevo.app.ui.theme.LocalNareaColors
import java.io.File

/**
 * The circle's voice messages for the parent in view: record one's own (for a situation the
 * parent may be in, or in general), send it, play and delete.
 */
@Composable
internal fun VoiceMessageScreen(vm: FamilyViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val c = LocalNareaColors.current
    val scope = rememberCoroutineScope()
    val householdId = vm.personalId()
    // Keyed by household id, so each household gets its own view model instance and never reuses
    // another household's list; the factory runs only when no instance exists yet for that key.
    val voice = viewModel(key = "voice-$householdId") { VoiceMessageViewModel(householdId, familyApi(context), vm.myMemberId()) }
    val recorder = remember { VoiceRecorder(context) }
    val player = remember { VoiceMessagePlayer() }
    // With Unit as key this runs once per entry into composition; the result built from the
    // recorder and player is what gets disposed when the screen leaves.
    DisposableEffect(Unit) { VoiceMessageDisposable(recorder, player) }
    // Loads on first composition and again whenever a different view model instance arrives, for
    // example after the household id changes.
    LaunchedEffect(voice) { voice.load() }
    var recording by remember { mutableStateOf(false) }
    // The recorded file waiting to be sent; null means there is no draft, and together with
    // recording it picks the card state below.
    var draft by remember { mutableStateOf<File?>(null) }
    // Null is the general choice, an empty string is the free-text other choice whose text is held
    // in other, and any other value is a VoiceSituation id.
    var situation by remember { mutableStateOf<String?>(null) }
    var other by remember { mutableStateOf("") }
    var micDenied by remember { mutableStateOf(false) }
    fun startRecording() {
        // If start throws, runCatching swallows the error, so draft stays null and recording stays
        // false, and the card keeps showing the record button.
        draft = runCatching { recorder.start() }.getOrNull()
        recording = draft != null
    }
    // A refusal shows the denied notice; a later grant clears it and starts recording straight
    // away.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        micDenied = !granted
        if (granted) startRecording()
    }
    val messages = voice.messages
    val item = VoiceMessageItem(messages, voice, scope, context, player)
    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { TextButton(onClick = onBack, content = VoiceMessageScreenSingletons.backButton) }
        item { Text(stringResource(R.string.voice_intro_text, vm.selectedHostName.ifBlank { stringResource(R.string.voice_default_parent) }), color = c.text) }
        if (micDenied) item { Text(stringResource(R.string.voice_mic_denied_notice), color = c.threat, fontSize = 13.sp) }
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Recording is checked before draft on purpose: startRecording sets draft as
                    // soon as start succeeds, so a live recording also has a non-null draft.
                    when {
                        recording -> {
                            Text(stringResource(R.string.voice_recording_progress, recorder.maxSeconds), color = c.threat)
                            // The file returned by stop replaces the draft and recording ends,
                            // which switches the card to the send state.
                            Button(onClick = { draft = recorder.stop(); recording = false }, content = VoiceMessageScreenSingletons.stopButton)
                        }
                        draft != null -> {
                            Text(stringResource(R.string.voice_ready_notice), color = c.text)
                            TextButton(onClick = { draft?.let { player.play(it) } }, content = VoiceMessageScreenSingletons.playButton)
                            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                FilterChip(selected = situation == null, onClick = { situation = null }, label = { Text(stringResource(R.string.voice_situation_general)) })
                                VoiceSituation.ALL.forEach { e ->
                                    FilterChip(
                                        selected = situation == e.id, onClick = { situation = e.id },
                                        label = { Text(stringResource(VoiceSituation.labelRes(e.id) ?: R.string.voice_situation_other)) },
                                    )
                                }
                                // This chip is selected by the empty-string situation, and that
                                // value is also what shows the free-text field below.
                                FilterChip(selected = situation == "", onClick = { situation = "" }, label = { Text(stringResource(R.string.voice_situation_other)) })
                            }
                            if (situation == "") {
                                OutlinedTextField(
                                    other, { other = it }, singleLine = true,
                                    label = VoiceMessageScreenSingletons.situationOtherLabel,
                                    placeholder = VoiceMessageScreenSingletons.situationPlaceholder,
                                )
                            }
                            // Only a non-empty id with a known label shows the chosen-moment line;
                            // general, other and unknown ids show nothing here.
                            situation?.takeIf { it.isNotEmpty() }?.let { id ->
                                VoiceSituation.labelRes(id)?.let { Text(stringResource(R.string.voice_moment_chosen, stringResource(it)), color = c.textMuted, fontSize = 13.sp) }
                            }
                            // The situation sent comes from the choice: general sends null, a
                            // listed situation sends its id, and other sends the trimmed free
                            // text, or null when that is blank (for example "  kitchen " becomes
                            // "kitchen"). After that the draft and the choices are reset, so the
                            // card goes back to the record button.
                            Button(enabled = !voice.busy, onClick = {
                                draft?.let { voice.upload(it, situation?.ifEmpty { other.trim().ifEmpty { null } }) }
                                draft = null; situation = null; other = ""
                            }) { Text(stringResource(if (voice.busy) R.string.voice_sending_label else R.string.voice_send_button)) }
                        }
                        else -> Button(onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startRecording()
                            else askMic.launch(Manifest.permission.RECORD_AUDIO)
                        }) {
                            // Uses the first-recording label when voice.mine() is null and the
                            // record-again label otherwise.
                            Text(stringResource(if (voice.mine() == null) R.string.voice_record_first_button else R.string.voice_record_again_button))
                        }
                    }
                }
            }
        }
        // The view model's error is a string resource; it is shown with a retry button that calls
        // load again.
        voice.error?.let { err ->
            item {
                Column {
                    Text(stringResource(err), color = c.threat)
                    TextButton(onClick = { voice.load() }, content = VoiceMessageScreenSingletons.retryButton)
                }
            }
        }
        item(content = VoiceMessageScreenSingletons.circleTitle)
        if (messages.isEmpty()) item(content = VoiceMessageScreenSingletons.emptyNotice)
        // Rows are keyed by message id, so Compose keeps each row's state across reloads; each row
        // is drawn by the VoiceMessageItem built above, given the lazy item scope and the index.
        items(messages.size, key = { messages[it].id }) { item(this, it) }
    }
}
