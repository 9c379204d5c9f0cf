package com.pritevo.app.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.pritevo.app.R
import com.pritevo.app.agenda.CalendarSync
import com.pritevo.app.companion.ContactsLookup
import com.pritevo.app.shield.CallScreeningAsk
import com.pritevo.app.shield.NotificationShieldService
import com.pritevo.app.shield.ShieldPermissions
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.util.BatteryOptimization
import com.pritevo.app.voice.CloudTtsManager
import com.pritevo.app.voice.EnrollmentSession
import com.pritevo.app.voice.TextToSpeechManager
import kotlinx.coroutines.launch

/** One step of the permissions gate: whether it is granted, and how to ask for it. */
private class PermissionStep(
    val title: Int,
    val description: Int,
    val granted: (Context) -> Boolean,
    val runtime: Array<String> = emptyArray(),
    val settings: ((Context) -> Unit)? = null,
)

private fun has(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

private fun openSettings(context: Context, action: String, withPackage: Boolean) {
    val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    if (withPackage) intent.data = Uri.parse("package:${context.packageName}")
    runCatching { context.startActivity(intent) }
}

/** The steps this device has: the step counter, the call screening and the pop-up depend on it. */
private fun permissionSteps(context: Context): List<PermissionStep> = buildList {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(PermissionStep(
            R.string.main_permissions_notifications_title, R.string.main_permissions_notifications_desc,
            { has(it, Manifest.permission.POST_NOTIFICATIONS) },
            runtime = arrayOf(Manifest.permission.POST_NOTIFICATIONS),
        ))
    } else {
        add(PermissionStep(
            R.string.main_permissions_notifications_title, R.string.main_permissions_notifications_desc,
            { it.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() != false },
            settings = { openSettings(it, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, true) },
        ))
    }
    add(PermissionStep(
        R.string.main_permissions_contacts_title, R.string.main_permissions_contacts_desc,
        { ContactsLookup.isGranted(it) },
        runtime = arrayOf(Manifest.permission.READ_CONTACTS),
    ))
    add(PermissionStep(
        R.string.main_permissions_calendar_title, R.string.main_permissions_calendar_desc,
        { CalendarSync.isGranted(it) },
        runtime = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
    ))
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        add(PermissionStep(
            R.string.main_permissions_steps_title, R.string.main_permissions_steps_desc,
            { has(it, Manifest.permission.ACTIVITY_RECOGNITION) },
            runtime = arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
        ))
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        add(PermissionStep(
            R.string.main_permissions_popup_title, R.string.main_permissions_popup_desc,
            { it.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true },
            settings = { openSettings(it, Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, true) },
        ))
    }
    add(PermissionStep(
        R.string.main_permissions_overlay_title, R.string.main_permissions_overlay_desc,
        { Settings.canDrawOverlays(it) },
        settings = { openSettings(it, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, true) },
    ))
    add(PermissionStep(
        R.string.main_permissions_shield_title, R.string.main_permissions_shield_desc,
        { NotificationShieldService.isEnabled(it) },
        settings = { ShieldPermissions.openNotificationAccessSettings(it) },
    ))
    if (CallScreeningAsk.isRoleAvailable(context)) {
        add(PermissionStep(
            R.string.main_permissions_call_screening_title, R.string.main_permissions_call_screening_desc,
            { CallScreeningAsk.isRoleHeld(it) },
            settings = { ctx ->
                CallScreeningAsk.markAsked(ctx)
                CallScreeningAsk.requestIntent(ctx)?.let {
                    runCatching { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                }
            },
        ))
    }
    add(PermissionStep(
        R.string.main_permissions_battery_title, R.string.main_permissions_battery_desc,
        { BatteryOptimization.isIgnoring(it) },
        settings = { BatteryOptimization.request(it) },
    ))
}

/**
 * Gate D: every permission and protection the companion needs, each with its own grant button,
 * read aloud once the screen opens; the grants are read again on each resume.
 */
@Composable
internal fun PermissionsGate(onDone: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val labels = MainLabels
    val steps = remember { permissionSteps(context) }
    var version by remember { mutableIntStateOf(0) }
    val granted = remember(version) { steps.map { it.granted(context) } }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        version++
    }

    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) version++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        OnboardingObserverDisposable(lifecycleOwner, observer)
    }

    val countWord = stringResource(
        when (steps.size) {
            7 -> R.string.main_permissions_count_seven
            8 -> R.string.main_permissions_count_eight
            else -> R.string.main_permissions_count_nine
        },
    )
    val scope = rememberCoroutineScope()
    val tts = remember {
        val app = context.applicationContext
        CloudTtsManager(app, TextToSpeechManager(app))
    }
    DisposableEffect(Unit) {
        val job = scope.launch { runCatching { speakPermissionIntro(tts, countWord) } }
        OnboardingSpeechDisposable(job, this, tts)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.main_permissions_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.main_permissions_subtitle), style = MaterialTheme.typography.bodyLarge)
        steps.forEachIndexed { i, step ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(stringResource(step.title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(step.description), style = MaterialTheme.typography.bodyMedium)
                    if (granted[i]) {
                        Icon(
                            painterResource(R.drawable.ic_check),
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = LocalNareaColors.current.secure,
                        )
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton(
                                onClick = {
                                    if (step.runtime.isNotEmpty()) launcher.launch(step.runtime)
                                    else step.settings?.invoke(context)
                                },
                                content = labels.permissionGrantLabel,
                            )
                            Spacer(Modifier.width(12.dp))
                            Text(
                                stringResource(R.string.main_permission_not_granted_mark),
                                color = LocalNareaColors.current.textMuted,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            content = labels.permissionsContinueLabel,
        )
    }
}

/**
 * Gate E: the voice enrollment through [EnrollmentSession], with the microphone asked for first;
 * skip ends it at any time. The screen stays on while it runs.
 */
@Composable
internal fun VoiceEnrollmentGate(onDone: () -> Unit) {
    val context = LocalContext.current
    val labels = MainLabels
    val scope = rememberCoroutineScope()
    var micGranted by remember { mutableStateOf(hasMicPermission(context)) }
    var finished by remember { mutableStateOf(false) }
    // Whatever ends the enrollment (done, skipped, no microphone), the voice status goes to the
    // family once.
    val finish: () -> Unit = {
        if (!finished) {
            finished = true
            scope.launch { runCatching { sendVoiceStatusReport(context.applicationContext) } }
            onDone()
        }
    }
    val micRequest = rememberMicRequest { granted ->
        micGranted = granted
        if (!granted) finish()
    }
    if (!micGranted) {
        LaunchedEffect(Unit) { micRequest.launch(Manifest.permission.RECORD_AUDIO) }
        Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Bottom) {
            TextButton(onClick = finish, content = labels.voiceEnrollmentSkipLabel)
        }
        return
    }

    val view = LocalView.current
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    val ui = remember {
        mutableStateOf(EnrollmentSession.UiState(EnrollmentSession.Phase.SPEAKING, ""))
    }
    val level = remember { mutableStateOf(0f) }
    DisposableEffect(Unit) {
        val session = EnrollmentSession(context.applicationContext)
        val job = scope.launch { runVoiceEnrollment(session, ui, level, finish) }
        EnrollmentDisposable(job, session)
    }

    val state = ui.value
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(
                when (state.phase) {
                    EnrollmentSession.Phase.SPEAKING -> R.string.main_voice_enrollment_phase_intro
                    EnrollmentSession.Phase.ROOM_CHECK -> R.string.main_voice_enrollment_phase_room
                    EnrollmentSession.Phase.LISTENING -> R.string.main_voice_enrollment_phase_listening
                    EnrollmentSession.Phase.PROCESSING -> R.string.main_voice_enrollment_phase_processing
                    EnrollmentSession.Phase.DONE -> R.string.main_voice_enrollment_phase_done
                },
            ),
            style = MaterialTheme.typography.titleLarge,
        )
        if (state.question > 0) {
            Text(
                stringResource(R.string.main_voice_enrollment_question_counter, state.question, state.totalQuestions),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Text(state.text, style = MaterialTheme.typography.bodyLarge)
        if (state.phase == EnrollmentSession.Phase.LISTENING) {
            LinearProgressIndicator(progress = { level.value.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.weight(1f))
        TextButton(onClick = finish, content = labels.voiceEnrollmentSkipLabel)
    }
}
