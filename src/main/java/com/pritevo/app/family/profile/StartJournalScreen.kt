/*
 * Drives an eleven-step questionnaire whose position is `vm.currentStep`, and uses that one index
 * in three places that must stay in the same order: `STEPS` for the title, the `when` in
 * `StartJournalScreen` for the step content, and `saveStep` for the save call. Every step
 * composable reads its values straight from `StartJournalViewModel` and writes each edit straight
 * back into it, so the view model holds all entered data while steps change. The forward button
 * saves the current index and then advances, or calls `onBack` at `LAST_STEP`. The overview step
 * only reads `vm.savedSections`.
 */
package com.pritevo.app.family.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pritevo.app.R
import com.pritevo.app.ui.theme.LocalNareaColors

/** The steps in order: title and the section each one saves. */
private val STEPS = listOf(
    R.string.journal_step_daily_rhythm,
    R.string.journal_step_food_drink,
    R.string.journal_step_hobbies_interests,
    R.string.journal_step_activities,
    R.string.journal_step_social_contacts,
    R.string.journal_step_evening_sleep,
    R.string.journal_step_support,
    R.string.journal_step_attention,
    R.string.journal_step_care_network,
    R.string.journal_step_avoid,
    R.string.journal_step_control,
)

/** Saves what step [step] holds. The last step (the overview) saves nothing. */
private fun StartJournalViewModel.saveStep(step: Int) {
    // The branch numbers must match the order of `STEPS` and of the content `when` in
    // `StartJournalScreen`; inserting or moving a step means renumbering all three. Index 10 and
    // any other value match no branch and fall through silently.
    when (step) {
        0 -> saveDailyRhythm()
        1 -> saveNutritionHydration()
        2 -> saveHobbiesInterests()
        3 -> saveActivities()
        4 -> saveSocial()
        5 -> saveSleep()
        6 -> saveSupportPreferences()
        7 -> saveAttentionAreas()
        8 -> saveCareNetwork()
        9 -> saveAvoidances()
    }
}

/**
 * The start journal: the family describes the parent's days step by step (rhythm, food and drink,
 * interests, activities, contacts, evenings, the support wanted, what to watch, the care network,
 * what to avoid); each step is saved when left forward, and the last one shows what is saved.
 */
@Composable
fun StartJournalScreen(vm: StartJournalViewModel, hostName: String, onBack: () -> Unit) {
    val c = LocalNareaColors.current
    // Keyed on `vm`, so `loadProfile` runs once when the screen enters composition. It runs again
    // only if a different view model instance is passed, not on recomposition or step changes.
    LaunchedEffect(vm) { vm.loadProfile() }
    // Every lookup below uses this one value, and `STEPS[step]` throws if it ever leaves 0 until
    // `STEPS.size`.
    val step = vm.currentStep
    // A blank or whitespace-only host name falls back to the default parent wording.
    val name = hostName.ifBlank { stringResource(R.string.journal_header_default_parent) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack, content = journalBackLabel)
        Text(stringResource(R.string.journal_header_about, name), color = c.textMuted, fontSize = 13.sp)
        Text(stringResource(STEPS[step]), style = MaterialTheme.typography.titleLarge)
        // The bar fills as (step + 1) / 11: step 0 gives about 0.09, step 5 about 0.55 and step 10
        // exactly 1.0, so the bar is full on the overview.
        LinearProgressIndicator(progress = { (step + 1f) / STEPS.size }, modifier = Modifier.fillMaxWidth())
        // `weight(1f)` gives this column the height left over, so the header above and the button
        // row below stay fixed while only the step content scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            when (step) {
                0 -> DailyRhythmStep(vm)
                1 -> FoodDrinkStep(vm)
                2 -> HobbiesStep(vm)
                3 -> ActivitiesStep(vm)
                4 -> SocialStep(vm)
                5 -> SleepStep(vm)
                6 -> SupportStep(vm)
                7 -> AttentionStep(vm)
                8 -> CareNetworkStep(vm)
                9 -> AvoidStep(vm)
                else -> ControlStep(vm)
            }
        }
        // `saveError` holds a string resource id, not text, so it is resolved here in the threat
        // color.
        vm.saveError?.let { Text(stringResource(it), color = c.threat) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Going back calls `prevStep` only and never `saveStep`, so a step is saved here only
            // when it is left forward.
            if (step > 0) OutlinedButton(onClick = { vm.prevStep() }, content = journalPreviousLabel)
            // Disabled while `vm.saving` is true, which blocks a second save from a double tap.
            // Within one click `saveStep` is always called before `nextStep` or `onBack`.
            Button(
                enabled = !vm.saving,
                onClick = {
                    vm.saveStep(step)
                    if (step < StartJournalViewModel.LAST_STEP) vm.nextStep() else onBack()
                },
            ) {
                // The "saving" text can only show while the button is disabled; on the last step
                // the done label replaces both texts.
                if (step < StartJournalViewModel.LAST_STEP) {
                    Text(stringResource(if (vm.saving) R.string.journal_nav_saving else R.string.journal_nav_next))
                } else {
                    journalDoneLabel()
                }
            }
        }
    }
}

/**
 * The field is controlled: it shows only what the caller passes as `value`, so `onChange` must
 * write back to the view model or typing has no effect. A null `placeholder` passes no placeholder
 * slot at all.
 */
@Composable
private fun Field(label: Int, value: String, placeholder: Int? = null, onChange: (String) -> Unit) {
    OutlinedTextField(
        value, onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        placeholder = placeholder?.let { { Text(stringResource(it)) } },
    )
}

/**
 * The label takes all free width, which pushes the switch to the row's right end.
 */
@Composable
private fun Toggle(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Muted 14 sp text, used both for step introductions and for short captions under a control.
 */
@Composable
private fun Intro(text: Int) = Text(stringResource(text), color = LocalNareaColors.current.textMuted, fontSize = 14.sp)

/**
 * All times here are free text held as strings; nothing on this screen parses or checks their
 * format.
 */
@Composable
private fun DailyRhythmStep(vm: StartJournalViewModel) {
    Intro(R.string.journal_daily_rhythm_intro)
    Field(R.string.journal_daily_rhythm_wake_weekday_label, vm.wakeTime, R.string.journal_daily_rhythm_wake_weekday_placeholder) { vm.wakeTime = it }
    Field(R.string.journal_daily_rhythm_wake_weekend_label, vm.weekendWakeTime, R.string.journal_daily_rhythm_wake_weekend_placeholder) { vm.weekendWakeTime = it }
    Field(R.string.journal_daily_rhythm_morning_check_label, vm.morningCheckTime, R.string.journal_daily_rhythm_morning_check_placeholder) { vm.morningCheckTime = it }
    Field(R.string.journal_daily_rhythm_breakfast_time_label, vm.breakfastTime, R.string.journal_daily_rhythm_breakfast_time_placeholder) { vm.breakfastTime = it }
    Field(R.string.journal_daily_rhythm_lunch_time_label, vm.lunchTime, R.string.journal_daily_rhythm_lunch_time_placeholder) { vm.lunchTime = it }
    Field(R.string.journal_daily_rhythm_dinner_time_label, vm.dinnerTime, R.string.journal_daily_rhythm_dinner_time_placeholder) { vm.dinnerTime = it }
    Field(R.string.journal_daily_rhythm_bedtime_label, vm.bedtime, R.string.journal_daily_rhythm_bedtime_placeholder) { vm.bedtime = it }
    Toggle(R.string.journal_daily_rhythm_nap_label, vm.hasNap) { vm.hasNap = it }
    Field(R.string.journal_daily_rhythm_morning_routine_label, vm.morningRoutine, R.string.journal_daily_rhythm_morning_routine_placeholder) { vm.morningRoutine = it }
    Field(R.string.journal_daily_rhythm_weekend_notes_label, vm.weekendNotes, R.string.journal_daily_rhythm_weekend_notes_placeholder) { vm.weekendNotes = it }
}

@Composable
private fun FoodDrinkStep(vm: StartJournalViewModel) {
    // Food and drink share step 1, and `saveStep(1)` saves both parts with the single call
    // `saveNutritionHydration`.
    Text(stringResource(R.string.journal_food_section_food), fontWeight = FontWeight.Bold)
    Field(R.string.journal_food_breakfast_typical_label, vm.breakfastTypical) { vm.breakfastTypical = it }
    Field(R.string.journal_food_lunch_typical_label, vm.lunchTypical) { vm.lunchTypical = it }
    Field(R.string.journal_food_dinner_typical_label, vm.dinnerTypical) { vm.dinnerTypical = it }
    Field(R.string.journal_food_favorite_label, vm.favoriteFoods) { vm.favoriteFoods = it }
    Field(R.string.journal_food_dislikes_label, vm.nutritionDislikes) { vm.nutritionDislikes = it }
    Toggle(R.string.journal_food_forgets_meals_label, vm.forgetsMeals) { vm.forgetsMeals = it }
    Toggle(R.string.journal_food_meal_company_label, vm.mealCompany) { vm.mealCompany = it }
    Intro(R.string.journal_food_meal_company_caption)
    Field(R.string.journal_food_dietary_notes_label, vm.dietaryNotes) { vm.dietaryNotes = it }
    Text(stringResource(R.string.journal_food_section_drink), fontWeight = FontWeight.Bold)
    Field(R.string.journal_food_coffee_habit_label, vm.coffeeHabit) { vm.coffeeHabit = it }
    Field(R.string.journal_food_tea_habit_label, vm.teaHabit) { vm.teaHabit = it }
    Toggle(R.string.journal_food_forgets_drink_label, vm.forgetsTodrink) { vm.forgetsTodrink = it }
    Field(R.string.journal_food_other_drinks_label, vm.preferredDrinks) { vm.preferredDrinks = it }
}

/** A set of short words, edited as one comma-separated line. */
private fun Set<String>.asLine() = joinToString(", ")
/**
 * Splits on commas, trims each piece, drops empty pieces and removes duplicates while keeping
 * first-seen order. For example, "walking, , reading,walking" gives {"walking", "reading"}, which
 * `asLine` shows as "walking, reading".
 */
private fun String.asSet() = split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()

@Composable
private fun HobbiesStep(vm: StartJournalViewModel) {
    Text(stringResource(R.string.journal_hobbies_section_hobbies), fontWeight = FontWeight.Bold)
    Intro(R.string.journal_hobbies_pick_hint)
    // The raw typed line is kept locally because rebuilding it from the set on every keystroke
    // would drop a trailing ", " before the next word is typed. The line is seeded from the view
    // model only when this step is first composed.
    var hobbies by remember { mutableStateOf(vm.selectedHobbies.asLine()) }
    // Each keystroke updates both the visible line and the parsed set in the view model.
    OutlinedTextField(hobbies, { hobbies = it; vm.selectedHobbies = it.asSet() }, modifier = Modifier.fillMaxWidth())
    Field(R.string.journal_hobbies_notes_label, vm.hobbyNotes) { vm.hobbyNotes = it }
    Text(stringResource(R.string.journal_hobbies_section_topics), fontWeight = FontWeight.Bold)
    Intro(R.string.journal_hobbies_topics_hint)
    // Same local-line pattern as hobbies, for the conversation topics.
    var topics by remember { mutableStateOf(vm.selectedTopics.asLine()) }
    OutlinedTextField(topics, { topics = it; vm.selectedTopics = it.asSet() }, modifier = Modifier.fillMaxWidth())
    Field(R.string.journal_hobbies_other_interests_label, vm.interestNotes) { vm.interestNotes = it }
}

@Composable
private fun ActivitiesStep(vm: StartJournalViewModel) {
    Intro(R.string.journal_activities_intro)
    // One row per activity. Removal filters by position, so when two activities have the same text
    // only the clicked one is removed.
    vm.weeklyActivities.forEachIndexed { i, a ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(a, Modifier.weight(1f))
            TextButton(onClick = { vm.weeklyActivities = vm.weeklyActivities.filterIndexed { j, _ -> j != i } }, content = activityRemoveLabel)
        }
    }
    // The pending entry lives only in this composable, so text that was typed but not added is
    // lost when the step changes.
    var next by remember { mutableStateOf("") }
    OutlinedTextField(
        next, { next = it }, modifier = Modifier.fillMaxWidth(), label = activityAddFieldLabel,
        placeholder = { Text(stringResource(R.string.journal_activities_example)) },
    )
    // Enabled only for non-blank input. The text is trimmed before it is appended, duplicates are
    // accepted, and the field is cleared afterwards.
    OutlinedButton(enabled = next.isNotBlank(), onClick = { vm.weeklyActivities = vm.weeklyActivities + next.trim(); next = "" }, content = activityAddButtonLabel)
    Field(R.string.journal_activities_other_notes_label, vm.activityNotes) { vm.activityNotes = it }
}

@Composable
private fun SocialStep(vm: StartJournalViewModel) {
    Intro(R.string.journal_social_intro)
    // Each switch is independent; nothing here keeps, for example, `prefersQuiet` and
    // `likesVisitors` from both being on.
    Toggle(R.string.journal_social_likes_visitors_label, vm.likesVisitors) { vm.likesVisitors = it }
    Toggle(R.string.journal_social_likes_calls_label, vm.likesPhoneCalls) { vm.likesPhoneCalls = it }
    Toggle(R.string.journal_social_prefers_quiet_label, vm.prefersQuiet) { vm.prefersQuiet = it }
    Field(R.string.journal_social_important_contacts_label, vm.importantContacts) { vm.importantContacts = it }
    Field(R.string.journal_social_lonely_periods_label, vm.lonelyPeriods) { vm.lonelyPeriods = it }
}

@Composable
private fun SleepStep(vm: StartJournalViewModel) {
    Intro(R.string.journal_sleep_intro)
    Toggle(R.string.journal_sleep_goodnight_reminder_label, vm.goodnightReminder) { vm.goodnightReminder = it }
    Field(R.string.journal_sleep_evening_routine_label, vm.sleepEveningRoutine) { vm.sleepEveningRoutine = it }
    Field(R.string.journal_sleep_final_drink_label, vm.finalDrink) { vm.finalDrink = it }
    Toggle(R.string.journal_sleep_tv_before_bed_label, vm.tvBeforeBed) { vm.tvBeforeBed = it }
}

@Composable
private fun SupportStep(vm: StartJournalViewModel) {
    Intro(R.string.journal_support_intro)
    // Each switch maps to one boolean in the view model, and `saveSupportPreferences` saves them
    // all together.
    Toggle(R.string.journal_support_meal_label, vm.mealSupport) { vm.mealSupport = it }
    Toggle(R.string.journal_support_drink_label, vm.drinkSupport) { vm.drinkSupport = it }
    Toggle(R.string.journal_support_day_structure_label, vm.dayStructure) { vm.dayStructure = it }
    Toggle(R.string.journal_support_activity_suggestions_label, vm.activitySuggestions) { vm.activitySuggestions = it }
    Toggle(R.string.journal_support_social_engagement_label, vm.socialEngagement) { vm.socialEngagement = it }
    Toggle(R.string.journal_support_bedtime_label, vm.bedtimeSupport) { vm.bedtimeSupport = it }
    Toggle(R.string.journal_support_shopping_label, vm.shoppingSupport) { vm.shoppingSupport = it }
    Toggle(R.string.journal_support_tech_help_label, vm.techHelp) { vm.techHelp = it }
}

/** One area to watch: a switch, its example, and a note once switched on. */
@Composable
private fun Watch(label: Int, example: Int, on: Boolean, note: String, setOn: (Boolean) -> Unit, setNote: (String) -> Unit) {
    // The example is always shown. The note field appears only while the switch is on, and this
    // composable does not clear the note when the switch is turned off.
    Toggle(label, on, setOn)
    Intro(example)
    if (on) Field(R.string.journal_attention_note_label, note, R.string.journal_attention_note_placeholder, setNote)
}

@Composable
private fun AttentionStep(vm: StartJournalViewModel) {
    Intro(R.string.journal_attention_intro)
    // Each `Watch` call pairs one boolean with its own note field. A new area needs both
    // properties in the view model and a matching entry in `saveAttentionAreas`.
    Watch(R.string.journal_attention_mobility_label, R.string.journal_attention_mobility_example, vm.watchMobility, vm.watchMobilityNote, { vm.watchMobility = it }, { vm.watchMobilityNote = it })
    Watch(R.string.journal_attention_cognition_label, R.string.journal_attention_cognition_example, vm.watchCognition, vm.watchCognitionNote, { vm.watchCognition = it }, { vm.watchCognitionNote = it })
    Watch(R.string.journal_attention_pain_label, R.string.journal_attention_pain_example, vm.watchPain, vm.watchPainNote, { vm.watchPain = it }, { vm.watchPainNote = it })
    Watch(R.string.journal_attention_selfcare_label, R.string.journal_attention_selfcare_example, vm.watchSelfCare, vm.watchSelfCareNote, { vm.watchSelfCare = it }, { vm.watchSelfCareNote = it })
    Watch(R.string.journal_attention_hearing_label, R.string.journal_attention_hearing_example, vm.watchHearing, vm.watchHearingNote, { vm.watchHearing = it }, { vm.watchHearingNote = it })
    Watch(R.string.journal_attention_vision_label, R.string.journal_attention_vision_example, vm.watchVision, vm.watchVisionNote, { vm.watchVision = it }, { vm.watchVisionNote = it })
    Watch(R.string.journal_attention_mood_label, R.string.journal_attention_mood_example, vm.watchMood, vm.watchMoodNote, { vm.watchMood = it }, { vm.watchMoodNote = it })
    Watch(R.string.journal_attention_home_safety_label, R.string.journal_attention_home_safety_example, vm.watchHomeSafety, vm.watchHomeSafetyNote, { vm.watchHomeSafety = it }, { vm.watchHomeSafetyNote = it })
}

@Composable
private fun CareNetworkStep(vm: StartJournalViewModel) {
    Intro(R.string.journal_care_network_intro)
    Toggle(R.string.journal_care_network_has_casemanager_label, vm.hasCasemanager) { vm.hasCasemanager = it }
    // The contact fields are hidden rather than cleared when the switch is off, so their values
    // stay in the view model.
    if (vm.hasCasemanager) {
        Field(R.string.journal_care_network_name_label, vm.casemanagerName, R.string.journal_care_network_name_placeholder) { vm.casemanagerName = it }
        Field(R.string.journal_care_network_org_label, vm.casemanagerOrganisation, R.string.journal_care_network_org_placeholder) { vm.casemanagerOrganisation = it }
        Field(R.string.journal_care_network_phone_label, vm.casemanagerPhone, R.string.journal_care_network_phone_placeholder) { vm.casemanagerPhone = it }
    }
}

@Composable
private fun AvoidStep(vm: StartJournalViewModel) {
    Intro(R.string.journal_avoid_intro)
    Field(R.string.journal_avoid_topics_label, vm.topicsToAvoid) { vm.topicsToAvoid = it }
    Field(R.string.journal_avoid_activities_label, vm.activitiesToAvoid) { vm.activitiesToAvoid = it }
    Text(stringResource(R.string.journal_avoid_reminders_heading), fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The stored preference is the raw value string as it stands, and the resource id is used
        // only as the label. A chip is selected by exact string equality, so a stored value
        // outside this list leaves no chip selected.
        listOf("veel" to R.string.journal_avoid_reminders_high, "normaal" to R.string.journal_avoid_reminders_normal, "weinig" to R.string.journal_avoid_reminders_low)
            .forEach { (value, label) ->
                FilterChip(selected = vm.remindersPreference == value, onClick = { vm.remindersPreference = value }, label = { Text(stringResource(label)) })
            }
    }
    Text(stringResource(R.string.journal_avoid_address_heading), fontWeight = FontWeight.Bold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Same scheme as the reminder chips: the stored `addressPreference` must equal one of
        // these two strings exactly for a chip to show as selected.
        listOf("voornaam" to R.string.journal_avoid_address_first_name, "formeel" to R.string.journal_avoid_address_formal)
            .forEach { (value, label) ->
                FilterChip(selected = vm.addressPreference == value, onClick = { vm.addressPreference = value }, label = { Text(stringResource(label)) })
            }
    }
    Field(R.string.journal_avoid_other_label, vm.avoidanceOther) { vm.avoidanceOther = it }
}

/** Which sections are saved. */
@Composable
private fun ControlStep(vm: StartJournalViewModel) {
    // The keys are matched against `vm.savedSections`, so they must match the section names the
    // view model records exactly. "nutrition" and "hydration" are separate rows even though one
    // step saves both, and the care network row reuses its step title as its label.
    Intro(R.string.journal_control_title)
    listOf(
        "daily_rhythm" to R.string.journal_control_domain_daily_rhythm,
        "nutrition" to R.string.journal_control_domain_nutrition,
        "hydration" to R.string.journal_control_domain_hydration,
        "hobbies" to R.string.journal_control_domain_hobbies,
        "conversation_interests" to R.string.journal_control_domain_interests,
        "activities" to R.string.journal_control_domain_activities,
        "social" to R.string.journal_control_domain_social,
        "sleep" to R.string.journal_control_domain_sleep,
        "support_preferences" to R.string.journal_control_domain_support,
        "attention_areas" to R.string.journal_control_domain_attention,
        "care_network" to R.string.journal_step_care_network,
        "avoidances" to R.string.journal_control_domain_avoidances,
    ).forEach { (domain, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(label), Modifier.weight(1f))
            // The badge appears only when the exact key is in `savedSections`; a missing key
            // simply shows no badge, not an error.
            if (domain in vm.savedSections) Text(stringResource(R.string.journal_control_saved_badge), color = LocalNareaColors.current.secure)
        }
    }
    Intro(R.string.journal_control_footer)
}
