package com.pritevo.app.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pritevo.app.R
import com.pritevo.app.data.Profile
import com.pritevo.app.grocery.GroceryViewModel
import com.pritevo.app.medication.DoseCardItem
import com.pritevo.app.shield.NotificationShieldService
import com.pritevo.app.shield.ShieldPermissions
import com.pritevo.app.ui.theme.FixedColors
import com.pritevo.app.ui.theme.LocalNareaColors
import com.pritevo.app.voice.ReenrollAdvice
import kotlinx.coroutines.launch

/** The age bands of the onboarding interview, as the buttons name them. */
private val AGE_BANDS = listOf("50-64", "65-74", "75-84", "85+")

/**
 * The home: the header with SOS, the medication cards, the chat with its input; the settings,
 * grocery and conversation screens open over it, and the SOS, welcome-back and dialogs sit on top.
 */
@Composable
internal fun ParentHome(
    openChatOnLaunch: MutableState<Boolean>,
    sosPending: Boolean,
    onSosStarted: () -> Unit,
    onSosIdleChanged: (Boolean) -> Unit,
    onReenroll: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val vm: CompanionViewModel = viewModel()
    val grocery: GroceryViewModel = viewModel()
    var showSettings by rememberSaveable { mutableStateOf(false) }

    // Resume and pause reach the companion: the welcome back, the day, the health data.
    DisposableEffect(lifecycleOwner) {
        var resumedBefore = false
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    val greeted = vm.onAppResumed()
                    vm.recordWellnessScreenOn()
                    vm.updateTimeSlot()
                    vm.loadHealthData()
                    // The first resume follows the view model's own start, which checks already.
                    if (greeted && resumedBefore) vm.checkPendingProactiveInteractions()
                    resumedBefore = true
                }
                Lifecycle.Event.ON_PAUSE -> vm.onAppPaused()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ParentObserverDisposable(lifecycleOwner, observer)
    }

    // The chat counts as visible while it is on screen and the app is in front.
    val chatShown = !showSettings && !grocery.showGroceryDialog && !vm.showConversationScreen
    DisposableEffect(lifecycleOwner, chatShown) {
        if (chatShown) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> ChatVisibility.isVisible = true
                    Lifecycle.Event.ON_PAUSE -> ChatVisibility.isVisible = false
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            CompanionChatVisibilityDisposable(lifecycleOwner, observer)
        } else {
            ChatVisibility.isVisible = false
            ChatVisibilityResetDisposable()
        }
    }

    LaunchedEffect(Unit) {
        // Enrollment answers and popup lines waiting for memory extraction.
        vm.syncPendingMemory()
        scheduleInactivityCheck(context.applicationContext as Application)
    }

    // A request for the chat (a reminder, a popup) closes what covers it, once.
    LaunchedEffect(openChatOnLaunch.value) {
        if (openChatOnLaunch.value) {
            showSettings = false
            grocery.closeGroceryDialog()
            openChatOnLaunch.value = false
        }
    }

    // The SOS asked for on the consent screen starts here, once the microphone may listen.
    val startSos = {
        onSosIdleChanged(false)
        onSosStarted()
        vm.triggerSos()
    }
    val sosMic = rememberMicRequest { startSos() }
    LaunchedEffect(sosPending) {
        if (sosPending) {
            if (ConsentGateSos.clearsPendingBeforeSos(hasMicPermission(context))) startSos()
            else sosMic.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
    LaunchedEffect(vm.sosState) { onSosIdleChanged(vm.sosState == SosState.Idle) }

    // After a reply that asked something, the microphone opens by itself.
    LaunchedEffect(vm.speaking) {
        if (!vm.speaking && !vm.showConversationScreen && vm.recordingsPending == 0 &&
            classicAutoListenOpens(false, vm.suppressAutoListen, vm.lastSpokenContainsQuestion, vm.sosState == SosState.Idle)
        ) {
            vm.startListening()
        }
    }

    // A link in a reply opens outside the app.
    LaunchedEffect(vm.urlToOpen) {
        val url = vm.urlToOpen ?: return@LaunchedEffect
        ExternalActivityGuard.markLaunchingExternalActivity()
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        vm.consumeUrl()
    }

    Box(Modifier.fillMaxSize()) {
        when {
            vm.showConversationScreen -> ConversationScreen(vm)
            showSettings -> SettingsScreen(
                onBack = { showSettings = false },
                onVoiceReset = {
                    showSettings = false
                    onReenroll()
                },
            )
            grocery.showGroceryDialog -> GroceryScreen(grocery, speak = vm::speak)
            else -> HomeContent(
                vm = vm,
                groceryEnabled = vm.featureFlags.groceryEnabled,
                onOpenSettings = { showSettings = true },
                onOpenGrocery = { grocery.openGroceryDialog() },
            )
        }
        HomeDialogs(vm, onReenroll)
        if (vm.sosState != SosState.Idle) SosOverlay(vm)
        if (vm.showWelcomeBackAnimation) WelcomeBackOverlay(onDone = { vm.consumeWelcomeBackAnimation() })
    }
}

@Composable
private fun HomeContent(
    vm: CompanionViewModel,
    groceryEnabled: Boolean,
    onOpenSettings: () -> Unit,
    onOpenGrocery: () -> Unit,
) {
    val labels = MainLabels
    Column(Modifier.fillMaxSize()) {
        HomeHeader(vm, groceryEnabled, onOpenSettings, onOpenGrocery)
        MedicationCards(vm)
        ChatList(vm, Modifier.weight(1f))
        if (vm.interviewStep == InterviewStep.AGE) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                AGE_BANDS.forEach { band ->
                    OutlinedButton(
                        onClick = { vm.respondToInterviewAge(band) },
                        modifier = Modifier.weight(1f).heightIn(min = 56.dp),
                    ) { Text(band) }
                }
            }
        }
        if (vm.inactivityCheckActive) {
            Button(
                onClick = { vm.respondToInactivityCheck() },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).heightIn(min = 64.dp),
                content = labels.inactivityCheckOkLabel,
            )
        }
        ChatInput(vm)
    }
}

/** The band on top: photo and greeting, steps and adherence, the entries and SOS. */
@Composable
private fun HomeHeader(
    vm: CompanionViewModel,
    groceryEnabled: Boolean,
    onOpenSettings: () -> Unit,
    onOpenGrocery: () -> Unit,
) {
    val context = LocalContext.current
    val nc = LocalNareaColors.current
    val labels = MainLabels
    var showShieldDialog by remember { mutableStateOf(false) }
    var shieldCheck by remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) shieldCheck++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ParentObserverDisposable(lifecycleOwner, observer)
    }
    val shieldActive = remember(showShieldDialog, shieldCheck) { NotificationShieldService.isEnabled(context) }
    val pickPhoto = rememberPhotoPicker()
    Column(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProfilePhoto(onClick = pickPhoto)
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                val name = Profile.name(context)
                Text(
                    listOf(vm.currentSlotLabel, name).filter { it.isNotBlank() }.joinToString(", "),
                    color = nc.onFill,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painterResource(R.drawable.ic_steps), contentDescription = null, tint = nc.onFill, modifier = Modifier.size(20.dp))
                    Text("${vm.todaysSteps?.steps ?: 0}", color = nc.onFill, style = MaterialTheme.typography.bodyLarge)
                    Icon(painterResource(R.drawable.ic_wellness), contentDescription = null, tint = nc.onFill, modifier = Modifier.size(20.dp))
                    Text("${vm.adherencePercentage}%", color = nc.onFill, style = MaterialTheme.typography.bodyLarge)
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Surface(
                    onClick = { vm.triggerSos() },
                    modifier = Modifier.size(SeniorTouch.TARGET),
                    shape = CircleShape,
                    color = FixedColors.sosRed,
                    content = labels.headerSosLabel,
                )
                Text(
                    stringResource(R.string.main_companion_sos_caption),
                    color = nc.onFill,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SeniorIconButton(
                painter = painterResource(R.drawable.ic_shield),
                contentDescription = stringResource(
                    if (shieldActive) R.string.main_header_shield_active_desc else R.string.main_header_shield_inactive_desc,
                ),
                onClick = { showShieldDialog = true },
                tint = if (shieldActive) nc.secure else nc.threat,
                background = nc.card,
            )
            if (groceryEnabled) {
                SeniorIconButton(
                    painter = painterResource(R.drawable.ic_shopping_cart),
                    contentDescription = stringResource(R.string.grocery_button_desc),
                    onClick = onOpenGrocery,
                    tint = nc.primary,
                    background = nc.card,
                )
            }
            SeniorIconButton(
                painter = painterResource(R.drawable.ic_clear_chat),
                contentDescription = stringResource(R.string.main_header_clear_chat_desc),
                onClick = { vm.requestClearChat() },
                tint = nc.primary,
                background = nc.card,
            )
            Spacer(Modifier.weight(1f))
            SeniorIconButton(
                painter = painterResource(R.drawable.ic_settings),
                contentDescription = stringResource(R.string.main_header_settings_desc),
                onClick = onOpenSettings,
                tint = nc.primary,
                background = nc.card,
            )
        }
    }
    if (showShieldDialog) ShieldDialog(active = shieldActive, onClose = { showShieldDialog = false })
}

/** The host's photo, or a placeholder that invites one. */
@Composable
private fun ProfilePhoto(onClick: () -> Unit) {
    val context = LocalContext.current
    val uri = Profile.photoUriState(context)
    val bitmap = remember(uri) {
        uri?.let {
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(it))?.use { s -> BitmapFactory.decodeStream(s) }
            }.getOrNull()?.asImageBitmap()
        }
    }
    Surface(onClick = onClick, modifier = Modifier.size(SeniorTouch.TARGET), shape = CircleShape, color = LocalNareaColors.current.card) {
        if (bitmap != null) {
            Image(
                bitmap,
                contentDescription = stringResource(R.string.main_header_selfie_desc),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    painterResource(R.drawable.ic_photo_placeholder),
                    contentDescription = stringResource(R.string.main_header_selfie_set_desc),
                    modifier = Modifier.size(SeniorTouch.GLYPH),
                    tint = LocalNareaColors.current.primary,
                )
            }
        }
    }
}

/** A picker for the host's photo: kept in the profile and sent to the household. */
@Composable
internal fun rememberPhotoPicker(): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            Profile.setPhotoUri(context, uri.toString())
            scope.launch { runCatching { uploadPickedPhoto(context.applicationContext) } }
        }
    }
    return {
        ExternalActivityGuard.markLaunchingExternalActivity()
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}

/** Today's open doses, each with taken, or with undo while its intake waits to be kept. */
@Composable
private fun MedicationCards(vm: CompanionViewModel) {
    val labels = MainLabels
    val doses = vm.todaysDoses
    if (doses.isEmpty()) {
        if (vm.showCongratulations || vm.takenMedications.isNotEmpty()) labels.allTakenMessage()
        return
    }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.main_health_medications_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        doses.forEach { item -> DoseCard(item, pending = item.dose in vm.pendingIntakeIds, vm = vm) }
    }
}

@Composable
private fun DoseCard(item: DoseCardItem, pending: Boolean, vm: CompanionViewModel) {
    val labels = MainLabels
    val nc = LocalNareaColors.current
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = if (pending) nc.secureFill else nc.card),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.medication.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(
                    stringResource(R.string.main_health_med_slot_format, item.medication.dosage, item.dose.slotTime),
                    style = MaterialTheme.typography.bodyMedium,
                    color = nc.textMuted,
                )
                if (pending) {
                    Text(stringResource(R.string.main_health_medication_pending_note), style = MaterialTheme.typography.bodySmall, color = nc.secure)
                }
            }
            if (pending) {
                OutlinedButton(
                    onClick = { vm.undoMedicationTaken(item.dose) },
                    modifier = Modifier.heightIn(min = 56.dp),
                    content = labels.medicationUndoLabel,
                )
            } else {
                Button(
                    onClick = { vm.requestMedicationTaken(item.dose) },
                    modifier = Modifier.heightIn(min = 56.dp),
                    content = labels.medicationTakenLabel,
                )
            }
        }
    }
}

/** The conversation so far, with the thinking bubble while a reply is on its way. */
@Composable
private fun ChatList(vm: CompanionViewModel, modifier: Modifier) {
    val labels = MainLabels
    val listState = rememberLazyListState()
    val count = vm.messages.size + if (vm.thinking) 1 else 0
    LaunchedEffect(count) { if (count > 0) listState.animateScrollToItem(count - 1) }
    LazyColumn(
        modifier.fillMaxWidth(),
        state = listState,
        contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(vm.messages) { message -> ChatBubble(message) }
        if (vm.thinking) item(content = labels.thinkingItem)
    }
}

@Composable
private fun ChatBubble(message: ChatMessage) {
    val nc = LocalNareaColors.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.fromUser) Arrangement.End else Arrangement.Start) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = if (message.fromUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
            shadowElevation = 1.dp,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Text(
                message.text,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                color = if (message.fromUser) nc.onFill else nc.text,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/** The text field with send, and the microphone. */
@Composable
private fun ChatInput(vm: CompanionViewModel) {
    val labels = MainLabels
    val nc = LocalNareaColors.current
    var text by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                placeholder = labels.chatInputPlaceholder,
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = {
                    vm.send(text)
                    text = ""
                },
                enabled = text.isNotBlank(),
                modifier = Modifier.heightIn(min = 56.dp),
                content = labels.chatSendLabel,
            )
        }
        Spacer(Modifier.size(8.dp))
        Surface(
            onClick = { vm.onHostMicTap() },
            modifier = Modifier.size(88.dp).scale(1f + if (vm.listening) vm.micLevel.coerceIn(0f, 1f) * 0.15f else 0f),
            shape = CircleShape,
            color = if (vm.listening) nc.secure else MaterialTheme.colorScheme.primary,
            content = labels.micButtonIcon,
        )
        Text(
            stringResource(
                when {
                    vm.listening -> R.string.main_mic_state_listening
                    vm.thinking -> R.string.main_mic_state_thinking
                    else -> R.string.main_mic_state_idle
                },
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = nc.textMuted,
        )
    }
}

/** The dialogs of the home: clear chat, grocery confirmation, re-enrolment, call screening. */
@Composable
private fun HomeDialogs(vm: CompanionViewModel, onReenroll: () -> Unit) {
    val context = LocalContext.current
    val labels = MainLabels
    if (vm.showClearChatDialog) {
        AlertDialog(
            onDismissRequest = { vm.cancelClearChat() },
            title = labels.clearChatTitle,
            text = labels.clearChatBody,
            confirmButton = { TextButton(onClick = { vm.confirmClearChat() }, content = labels.clearChatConfirmLabel) },
            dismissButton = { TextButton(onClick = { vm.cancelClearChat() }, content = labels.clearChatCancelLabel) },
        )
    }
    vm.groceryPendingConfirmation?.let { request ->
        AlertDialog(
            onDismissRequest = { vm.dismissGroceryConfirmation() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.main_grocery_confirm_add_prompt, request.item), style = MaterialTheme.typography.bodyLarge)
                    if (request.reason.isNotBlank()) Text(request.reason, style = MaterialTheme.typography.bodyMedium)
                }
            },
            confirmButton = { TextButton(onClick = { vm.forceAddGrocery(request.item) }, content = labels.groceryConfirmAddYesLabel) },
            dismissButton = { TextButton(onClick = { vm.dismissGroceryConfirmation() }, content = labels.groceryConfirmAddNoLabel) },
        )
    }
    var reenrollReason by remember { mutableStateOf(currentReenrollReason(context)) }
    reenrollReason?.let { reason ->
        AlertDialog(
            onDismissRequest = {
                ReenrollAdvice.markDeclined(context, reason)
                reenrollReason = null
            },
            text = { Text(ReenrollAdvice.offerLine(reason, Profile.name(context)), style = MaterialTheme.typography.bodyLarge) },
            confirmButton = {
                Button(onClick = {
                    reenrollReason = null
                    onReenroll()
                }, content = labels.voiceReenrollYesLabel)
            },
            dismissButton = {
                TextButton(onClick = {
                    ReenrollAdvice.markDeclined(context, reason)
                    reenrollReason = null
                }, content = labels.voiceReenrollLaterLabel)
            },
        )
    }
    CallScreeningAskDialog()
}

/** The state of the scam shield, with a way to switch it on. */
@Composable
private fun ShieldDialog(active: Boolean, onClose: () -> Unit) {
    val context = LocalContext.current
    val labels = MainLabels
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(stringResource(if (active) R.string.main_shield_dialog_title_active else R.string.main_shield_dialog_title_inactive))
        },
        text = {
            Text(
                stringResource(if (active) R.string.main_shield_dialog_body_active else R.string.main_shield_dialog_body_inactive),
                style = MaterialTheme.typography.bodyLarge,
            )
        },
        confirmButton = {
            if (active) {
                TextButton(onClick = onClose, content = labels.shieldDialogCloseLabel)
            } else {
                Button(onClick = {
                    ShieldPermissions.openNotificationAccessSettings(context)
                    onClose()
                }, content = labels.shieldDialogActivateLabel)
            }
        },
        dismissButton = if (active) null else {
            { TextButton(onClick = onClose, content = labels.shieldDialogDismissLabel) }
        },
    )
}

/** The SOS in progress: what happens now, the countdown with stop, and close once it is over. */
@Composable
private fun SosOverlay(vm: CompanionViewModel) {
    val nc = LocalNareaColors.current
    val labels = MainLabels
    val state = vm.sosState
    val (title, body) = when (state) {
        SosState.Listening -> R.string.main_sos_generic_title to R.string.main_sos_listening_body
        SosState.Confirming -> R.string.main_sos_confirming_title to R.string.main_sos_confirming_body
        SosState.Sending -> R.string.main_sos_generic_title to R.string.main_sos_sending_body
        SosState.Sent -> R.string.main_sos_sent_title to R.string.main_sos_sent_body
        SosState.NotConnected -> R.string.main_sos_not_connected_title to R.string.main_sos_not_connected_body
        SosState.Failed -> R.string.main_sos_failed_title to R.string.main_sos_failed_body
        SosState.Idle -> return
    }
    Box(Modifier.fillMaxSize().background(FixedColors.sosRed)) {
        if (state == SosState.Sent || state == SosState.NotConnected || state == SosState.Failed) {
            Surface(
                onClick = { vm.dismissSos() },
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).size(SeniorTouch.TARGET),
                shape = CircleShape,
                color = Color.Transparent,
                content = labels.sosCloseIcon,
            )
        }
        Column(
            Modifier.align(Alignment.Center).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(title), color = nc.onFill, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(stringResource(body), color = nc.onFill, style = MaterialTheme.typography.titleMedium)
            if (state == SosState.Confirming) {
                Text("${vm.sosCountdown}", color = nc.onFill, style = MaterialTheme.typography.displayLarge, fontWeight = FontWeight.Bold)
                Button(
                    onClick = { vm.cancelSos() },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 72.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Black.copy(alpha = 0.35f)),
                    content = labels.sosStopLabel,
                )
            }
        }
    }
}

/** Coming back to the app: a short black fade, a ring and the logo, then the greeting. */
@Composable
private fun WelcomeBackOverlay(onDone: () -> Unit) {
    val scrim = remember { Animatable(0f) }
    val ringAlpha = remember { Animatable(0f) }
    val ringScale = remember { Animatable(1f) }
    val badgeScale = remember { Animatable(0.6f) }
    val badgeAlpha = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        welcomeBackScrimAnimation(scrim)
        val ring = launch { welcomeBackRingAnimation(ringAlpha, ringScale) }
        val scale = launch { welcomeBackBadgeScaleAnimation(badgeScale) }
        val alpha = launch { welcomeBackBadgeAlphaAnimation(badgeAlpha) }
        ring.join(); scale.join(); alpha.join()
        onDone()
    }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = scrim.value)), contentAlignment = Alignment.Center) {
        Box(
            Modifier.size(120.dp).graphicsLayer {
                scaleX = ringScale.value
                scaleY = ringScale.value
                alpha = ringAlpha.value
            }.clip(CircleShape).background(LocalNareaColors.current.primary.copy(alpha = 0.4f)),
        )
        Image(
            painterResource(R.drawable.ic_narea_logo),
            contentDescription = null,
            modifier = Modifier.size(120.dp).graphicsLayer {
                scaleX = badgeScale.value
                scaleY = badgeScale.value
                alpha = badgeAlpha.value
            },
        )
    }
}
