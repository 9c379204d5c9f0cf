/*
 * Holds the answers of a multi-step intake form about one household as Compose snapshot state, and
 * writes them to FamilyApi one named section (domain) at a time. Each public save method launches
 * a coroutine in viewModelScope that builds a JsonObject from the matching fields and hands it to
 * the private save, which sets saving, clears or sets saveError and records the domain in
 * savedSections on success. loadProfile reads the sections back with the same JSON keys and fills
 * the fields, so any key changed on one side must change on the other. currentStep is moved only
 * by nextStep and prevStep and stays within 0 to LAST_STEP; nothing in this class ties saving to
 * moving between steps.
 */
package com.pritevo.app.family.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pritevo.app.R
import com.pritevo.app.family.net.FamilyApi
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.add

/**
 * householdId is passed with every read and write, and api does all network calls. Form fields
 * have public setters so the UI writes them directly; currentStep, saving and savedSections change
 * only inside this class.
 */
class StartJournalViewModel(
    val householdId: String,
    val api: FamilyApi,
) : ViewModel() {

    /**
     * Index of the current form page, from 0 to LAST_STEP inclusive, so eleven values with
     * LAST_STEP at 10.
     */
    var currentStep by mutableStateOf(0)
        private set

    // Daily rhythm
    var wakeTime by mutableStateOf("")
    /**
     * Like wakeTime, these times are plain strings with no format check here; a blank value is
     * left out of the saved JSON rather than sent as an empty string.
     */
    var breakfastTime by mutableStateOf("")
    var lunchTime by mutableStateOf("")
    var dinnerTime by mutableStateOf("")
    var bedtime by mutableStateOf("")
    /**
     * Flags are written only when true, and loadProfile reads a missing key as false, so a false
     * flag survives a save and load without ever being sent.
     */
    var hasNap by mutableStateOf(false)
    var weekendWakeTime by mutableStateOf("")
    var morningCheckTime by mutableStateOf("")
    var morningRoutine by mutableStateOf("")
    var weekendNotes by mutableStateOf("")

    // Nutrition & hydration
    var breakfastTypical by mutableStateOf("")
    var lunchTypical by mutableStateOf("")
    var dinnerTypical by mutableStateOf("")
    var favoriteFoods by mutableStateOf("")
    var nutritionDislikes by mutableStateOf("")
    var forgetsMeals by mutableStateOf(false)
    var mealCompany by mutableStateOf(false)
    var dietaryNotes by mutableStateOf("")
    /**
     * The coffee, tea and drink fields go to the separate "hydration" domain, although
     * saveNutritionHydration writes them together with nutrition.
     */
    var coffeeHabit by mutableStateOf("")
    var teaHabit by mutableStateOf("")
    /**
     * Saved and loaded under the key forgets_to_drink.
     */
    var forgetsTodrink by mutableStateOf(false)
    var preferredDrinks by mutableStateOf("")

    // Attention areas
    var watchMobility by mutableStateOf(false)
    /**
     * Each watch flag has a matching note, and the note is saved whether or not its flag is on, so
     * a note can be kept while the flag is off.
     */
    var watchMobilityNote by mutableStateOf("")
    var watchCognition by mutableStateOf(false)
    var watchCognitionNote by mutableStateOf("")
    var watchPain by mutableStateOf(false)
    var watchPainNote by mutableStateOf("")
    var watchSelfCare by mutableStateOf(false)
    var watchSelfCareNote by mutableStateOf("")
    var watchHearing by mutableStateOf(false)
    var watchHearingNote by mutableStateOf("")
    var watchVision by mutableStateOf(false)
    var watchVisionNote by mutableStateOf("")
    var watchMood by mutableStateOf(false)
    var watchMoodNote by mutableStateOf("")
    var watchHomeSafety by mutableStateOf(false)
    var watchHomeSafetyNote by mutableStateOf("")

    // Hobbies, topics & interests
    var selectedHobbies by mutableStateOf<Set<String>>(emptySet())
    var hobbyNotes by mutableStateOf("")
    /**
     * Sets, so a hobby or topic chosen twice is stored once; the whole set must be replaced with a
     * new one for Compose to see the change, since the state tracks assignment, not mutation.
     */
    var selectedTopics by mutableStateOf<Set<String>>(emptySet())
    var interestNotes by mutableStateOf("")

    // Activities
    var weeklyActivities by mutableStateOf<List<String>>(emptyList())
    /**
     * weeklyActivities above is a List, unlike the hobby and topic sets, so order and duplicates
     * are kept on both save and load.
     */
    var activityNotes by mutableStateOf("")

    // Social & contacts
    var likesVisitors by mutableStateOf(false)
    var likesPhoneCalls by mutableStateOf(false)
    var importantContacts by mutableStateOf("")
    var lonelyPeriods by mutableStateOf("")
    var prefersQuiet by mutableStateOf(false)

    // Evening & sleep
    var goodnightReminder by mutableStateOf(false)
    /**
     * Saved under the key evening_routine in the "sleep" domain.
     */
    var sleepEveningRoutine by mutableStateOf("")
    var finalDrink by mutableStateOf("")
    var tvBeforeBed by mutableStateOf(false)

    // Support preferences
    var mealSupport by mutableStateOf(false)
    var drinkSupport by mutableStateOf(false)
    var dayStructure by mutableStateOf(false)
    var activitySuggestions by mutableStateOf(false)
    var socialEngagement by mutableStateOf(false)
    var bedtimeSupport by mutableStateOf(false)
    /**
     * Saved and loaded under the key shopping.
     */
    var shoppingSupport by mutableStateOf(false)
    var techHelp by mutableStateOf(false)

    // Care network
    var hasCasemanager by mutableStateOf(false)
    /**
     * The case manager details are saved even when hasCasemanager is false; nothing here clears
     * them when the flag is turned off.
     */
    var casemanagerName by mutableStateOf("")
    var casemanagerOrganisation by mutableStateOf("")
    var casemanagerPhone by mutableStateOf("")

    // Avoidances
    var topicsToAvoid by mutableStateOf("")
    var activitiesToAvoid by mutableStateOf("")
    /**
     * These two start non-blank, so the avoidances section always sends both preferences unless
     * the user blanks them; loadProfile falls back to the same two values when a key is missing.
     */
    var remindersPreference by mutableStateOf("normaal")
    var addressPreference by mutableStateOf("voornaam")
    var avoidanceOther by mutableStateOf("")

    /**
     * True while save is running; only save changes it.
     */
    var saving by mutableStateOf(false)
        private set
    /**
     * A string resource id or null. It carries both save failures and the load failure from
     * loadProfile, and its public setter lets the UI dismiss it.
     */
    var saveError by mutableStateOf<Int?>(null)

    /**
     * Domains that have been saved or loaded in this ViewModel's life; entries are only ever
     * added, never removed.
     */
    var savedSections by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Stops at LAST_STEP: at step 10 a call changes nothing.
     */
    fun nextStep() {
        if (currentStep < LAST_STEP) currentStep++
    }

    /**
     * Stops at 0, so a call on the first page changes nothing.
     */
    fun prevStep() {
        if (currentStep > 0) currentStep--
    }

    /**
     * Returns the launched Job, so a caller may wait on it or ignore it. Only non-blank text and
     * true flags are put: with wakeTime "07:30", hasNap false and the rest blank, the body is
     * {"wake_time":"07:30"}, and with everything blank an empty object is still sent.
     */
    fun saveDailyRhythm() = viewModelScope.launch {
        save("daily_rhythm") {
            buildJsonObject {
                if (wakeTime.isNotBlank()) put("wake_time", wakeTime)
                if (weekendWakeTime.isNotBlank()) put("weekend_wake_time", weekendWakeTime)
                if (morningCheckTime.isNotBlank()) put("morning_check_time", morningCheckTime)
                if (breakfastTime.isNotBlank()) put("breakfast_time", breakfastTime)
                if (lunchTime.isNotBlank()) put("lunch_time", lunchTime)
                if (dinnerTime.isNotBlank()) put("dinner_time", dinnerTime)
                if (bedtime.isNotBlank()) put("bedtime", bedtime)
                if (hasNap) put("nap", true)
                if (morningRoutine.isNotBlank()) put("morning_routine", morningRoutine)
                if (weekendNotes.isNotBlank()) put("weekend_notes", weekendNotes)
            }
        }
    }

    /**
     * Makes two writes in one coroutine; because save suspends until the API call returns, the
     * hydration write starts only after the nutrition write ends.
     */
    fun saveNutritionHydration() = viewModelScope.launch {
        save("nutrition") {
            buildJsonObject {
                if (breakfastTypical.isNotBlank()) put("breakfast_typical", breakfastTypical)
                if (lunchTypical.isNotBlank()) put("lunch_typical", lunchTypical)
                if (dinnerTypical.isNotBlank()) put("dinner_typical", dinnerTypical)
                if (favoriteFoods.isNotBlank()) put("favorite_foods", favoriteFoods)
                if (nutritionDislikes.isNotBlank()) put("dislikes", nutritionDislikes)
                if (forgetsMeals) put("forgets_meals", true)
                if (mealCompany) put("meal_company", true)
                if (dietaryNotes.isNotBlank()) put("dietary_notes", dietaryNotes)
            }
        }
        val nutritionError = saveError
        // This write starts only after the nutrition write has finished, and it runs whether or
        // not that one failed. Because save clears saveError at its start, a nutrition failure is
        // kept aside here and restored afterwards if this write succeeds.
        save("hydration") {
            buildJsonObject {
                if (coffeeHabit.isNotBlank()) put("coffee_habit", coffeeHabit)
                if (teaHabit.isNotBlank()) put("tea_habit", teaHabit)
                if (forgetsTodrink) put("forgets_to_drink", true)
                if (preferredDrinks.isNotBlank()) put("preferred_drinks", preferredDrinks)
            }
        }
        // Example: nutrition fails and hydration succeeds, so saveError ends as the save error and
        // savedSections gains only "hydration"; if both fail the hydration error stands.
        if (saveError == null) saveError = nutritionError
    }

    /**
     * Writes "hobbies" then "conversation_interests" in order, keeping a hobbies failure aside in
     * the same way as saveNutritionHydration.
     */
    fun saveHobbiesInterests() = viewModelScope.launch {
        save("hobbies") {
            buildJsonObject {
                if (selectedHobbies.isNotEmpty()) {
                    // The array follows the set's iteration order; an empty set leaves the key out
                    // rather than sending an empty array.
                    put("list", buildJsonArray { selectedHobbies.forEach { add(it) } })
                }
                if (hobbyNotes.isNotBlank()) put("notes", hobbyNotes)
            }
        }
        val hobbiesError = saveError
        save("conversation_interests") {
            buildJsonObject {
                if (selectedTopics.isNotEmpty()) {
                    put("topics", buildJsonArray { selectedTopics.forEach { add(it) } })
                }
                if (interestNotes.isNotBlank()) put("notes", interestNotes)
            }
        }
        if (saveError == null) saveError = hobbiesError
    }

    /**
     * The list is sent in its own order with duplicates kept, so {"weekly":["a","a"]} is possible.
     */
    fun saveActivities() = viewModelScope.launch {
        save("activities") {
            buildJsonObject {
                if (weeklyActivities.isNotEmpty()) {
                    put("weekly", buildJsonArray { weeklyActivities.forEach { add(it) } })
                }
                if (activityNotes.isNotBlank()) put("notes", activityNotes)
            }
        }
    }

    /**
     * All five fields are optional: flags only when true, text only when non-blank.
     */
    fun saveSocial() = viewModelScope.launch {
        save("social") {
            buildJsonObject {
                if (likesVisitors) put("likes_visitors", true)
                if (likesPhoneCalls) put("likes_phone_calls", true)
                if (importantContacts.isNotBlank()) put("important_contacts", importantContacts)
                if (lonelyPeriods.isNotBlank()) put("lonely_periods", lonelyPeriods)
                if (prefersQuiet) put("prefers_quiet", true)
            }
        }
    }

    /**
     * sleepEveningRoutine goes under evening_routine, matching what loadProfile reads.
     */
    fun saveSleep() = viewModelScope.launch {
        save("sleep") {
            buildJsonObject {
                if (goodnightReminder) put("goodnight_reminder", true)
                if (sleepEveningRoutine.isNotBlank()) put("evening_routine", sleepEveningRoutine)
                if (finalDrink.isNotBlank()) put("final_drink", finalDrink)
                if (tvBeforeBed) put("tv_before_bed", true)
            }
        }
    }

    /**
     * Every key here is a flag sent only when true, so with nothing chosen an empty object is
     * saved.
     */
    fun saveSupportPreferences() = viewModelScope.launch {
        save("support_preferences") {
            buildJsonObject {
                if (mealSupport) put("meal_support", true)
                if (drinkSupport) put("drink_support", true)
                if (dayStructure) put("day_structure", true)
                if (activitySuggestions) put("activity_suggestions", true)
                if (socialEngagement) put("social_engagement", true)
                if (bedtimeSupport) put("bedtime_support", true)
                if (shoppingSupport) put("shopping", true)
                if (techHelp) put("tech_help", true)
            }
        }
    }

    /**
     * Flag and note are put independently for each of the eight areas, in the same order
     * loadProfile reads them.
     */
    fun saveAttentionAreas() = viewModelScope.launch {
        save("attention_areas") {
            buildJsonObject {
                if (watchMobility) put("mobility", true)
                if (watchMobilityNote.isNotBlank()) put("mobility_note", watchMobilityNote)
                if (watchCognition) put("cognition", true)
                if (watchCognitionNote.isNotBlank()) put("cognition_note", watchCognitionNote)
                if (watchPain) put("pain", true)
                if (watchPainNote.isNotBlank()) put("pain_note", watchPainNote)
                if (watchSelfCare) put("self_care", true)
                if (watchSelfCareNote.isNotBlank()) put("self_care_note", watchSelfCareNote)
                if (watchHearing) put("hearing", true)
                if (watchHearingNote.isNotBlank()) put("hearing_note", watchHearingNote)
                if (watchVision) put("vision", true)
                if (watchVisionNote.isNotBlank()) put("vision_note", watchVisionNote)
                if (watchMood) put("mood", true)
                if (watchMoodNote.isNotBlank()) put("mood_note", watchMoodNote)
                if (watchHomeSafety) put("home_safety", true)
                if (watchHomeSafetyNote.isNotBlank()) put("home_safety_note", watchHomeSafetyNote)
            }
        }
    }

    /**
     * With the default preferences left in place, this object always holds at least
     * reminders_preference and address_preference.
     */
    fun saveAvoidances() = viewModelScope.launch {
        save("avoidances") {
            buildJsonObject {
                if (topicsToAvoid.isNotBlank()) put("topics_to_avoid", topicsToAvoid)
                if (activitiesToAvoid.isNotBlank()) put("activities_to_avoid", activitiesToAvoid)
                if (remindersPreference.isNotBlank()) put("reminders_preference", remindersPreference)
                if (addressPreference.isNotBlank()) put("address_preference", addressPreference)
                if (avoidanceOther.isNotBlank()) put("other", avoidanceOther)
            }
        }
    }

    /**
     * Name, organisation and phone are sent whenever non-blank, independent of hasCasemanager.
     */
    fun saveCareNetwork() = viewModelScope.launch {
        save("care_network") {
            buildJsonObject {
                if (hasCasemanager) put("has_casemanager", true)
                if (casemanagerName.isNotBlank()) put("casemanager_name", casemanagerName)
                if (casemanagerOrganisation.isNotBlank()) put("casemanager_organisation", casemanagerOrganisation)
                if (casemanagerPhone.isNotBlank()) put("casemanager_phone", casemanagerPhone)
            }
        }
    }

    /**
     * Walks the response sections in the order received; domains not listed in the when are
     * ignored, and fields of domains absent from the response keep their current values. A section
     * that is present overwrites every field it owns, with missing keys becoming "", false, an
     * empty collection or the avoidance defaults; if a domain appears twice the later one wins.
     * Success neither sets saving nor clears saveError.
     */
    fun loadProfile() = viewModelScope.launch {
        // Any failure, including jsonPrimitive or jsonArray throwing when a value has another
        // JSON shape, is shown through saveError, so a form left blank is not saved unawares.
        // Sections handled before the failure keep the values they already wrote.
        runCatching {
            val response = api.getProfile(householdId)
            response.sections.forEach { section ->
                val d = section.data
                when (section.domain) {
                    "daily_rhythm" -> {
                        wakeTime = d["wake_time"]?.jsonPrimitive?.content ?: ""
                        weekendWakeTime = d["weekend_wake_time"]?.jsonPrimitive?.content ?: ""
                        morningCheckTime = d["morning_check_time"]?.jsonPrimitive?.content ?: ""
                        breakfastTime = d["breakfast_time"]?.jsonPrimitive?.content ?: ""
                        lunchTime = d["lunch_time"]?.jsonPrimitive?.content ?: ""
                        dinnerTime = d["dinner_time"]?.jsonPrimitive?.content ?: ""
                        bedtime = d["bedtime"]?.jsonPrimitive?.content ?: ""
                        // Only primitive content exactly "true" counts: a JSON true or the string
                        // "true" gives true, while "yes" or "1" gives false.
                        hasNap = d["nap"]?.jsonPrimitive?.content == "true"
                        morningRoutine = d["morning_routine"]?.jsonPrimitive?.content ?: ""
                        weekendNotes = d["weekend_notes"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "daily_rhythm"
                    }
                    "nutrition" -> {
                        breakfastTypical = d["breakfast_typical"]?.jsonPrimitive?.content ?: ""
                        lunchTypical = d["lunch_typical"]?.jsonPrimitive?.content ?: ""
                        dinnerTypical = d["dinner_typical"]?.jsonPrimitive?.content ?: ""
                        favoriteFoods = d["favorite_foods"]?.jsonPrimitive?.content ?: ""
                        nutritionDislikes = d["dislikes"]?.jsonPrimitive?.content ?: ""
                        forgetsMeals = d["forgets_meals"]?.jsonPrimitive?.content == "true"
                        mealCompany = d["meal_company"]?.jsonPrimitive?.content == "true"
                        dietaryNotes = d["dietary_notes"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "nutrition"
                    }
                    "hydration" -> {
                        coffeeHabit = d["coffee_habit"]?.jsonPrimitive?.content ?: ""
                        teaHabit = d["tea_habit"]?.jsonPrimitive?.content ?: ""
                        forgetsTodrink = d["forgets_to_drink"]?.jsonPrimitive?.content == "true"
                        preferredDrinks = d["preferred_drinks"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "hydration"
                    }
                    "hobbies" -> {
                        // Each element must be a primitive, or jsonPrimitive throws and the whole
                        // load fails; toSet drops repeated entries.
                        selectedHobbies = d["list"]?.jsonArray
                            ?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
                        hobbyNotes = d["notes"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "hobbies"
                    }
                    "conversation_interests" -> {
                        selectedTopics = d["topics"]?.jsonArray
                            ?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
                        interestNotes = d["notes"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "conversation_interests"
                    }
                    "activities" -> {
                        // No toSet here, so repeated activities and their order are kept, matching
                        // how saveActivities writes them.
                        weeklyActivities = d["weekly"]?.jsonArray
                            ?.map { it.jsonPrimitive.content } ?: emptyList()
                        activityNotes = d["notes"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "activities"
                    }
                    "social" -> {
                        likesVisitors = d["likes_visitors"]?.jsonPrimitive?.content == "true"
                        likesPhoneCalls = d["likes_phone_calls"]?.jsonPrimitive?.content == "true"
                        importantContacts = d["important_contacts"]?.jsonPrimitive?.content ?: ""
                        lonelyPeriods = d["lonely_periods"]?.jsonPrimitive?.content ?: ""
                        prefersQuiet = d["prefers_quiet"]?.jsonPrimitive?.content == "true"
                        savedSections = savedSections + "social"
                    }
                    "sleep" -> {
                        goodnightReminder = d["goodnight_reminder"]?.jsonPrimitive?.content == "true"
                        sleepEveningRoutine = d["evening_routine"]?.jsonPrimitive?.content ?: ""
                        finalDrink = d["final_drink"]?.jsonPrimitive?.content ?: ""
                        tvBeforeBed = d["tv_before_bed"]?.jsonPrimitive?.content == "true"
                        savedSections = savedSections + "sleep"
                    }
                    "support_preferences" -> {
                        mealSupport = d["meal_support"]?.jsonPrimitive?.content == "true"
                        drinkSupport = d["drink_support"]?.jsonPrimitive?.content == "true"
                        dayStructure = d["day_structure"]?.jsonPrimitive?.content == "true"
                        activitySuggestions = d["activity_suggestions"]?.jsonPrimitive?.content == "true"
                        socialEngagement = d["social_engagement"]?.jsonPrimitive?.content == "true"
                        bedtimeSupport = d["bedtime_support"]?.jsonPrimitive?.content == "true"
                        shoppingSupport = d["shopping"]?.jsonPrimitive?.content == "true"
                        techHelp = d["tech_help"]?.jsonPrimitive?.content == "true"
                        savedSections = savedSections + "support_preferences"
                    }
                    "attention_areas" -> {
                        watchMobility = d["mobility"]?.jsonPrimitive?.content == "true"
                        watchMobilityNote = d["mobility_note"]?.jsonPrimitive?.content ?: ""
                        watchCognition = d["cognition"]?.jsonPrimitive?.content == "true"
                        watchCognitionNote = d["cognition_note"]?.jsonPrimitive?.content ?: ""
                        watchPain = d["pain"]?.jsonPrimitive?.content == "true"
                        watchPainNote = d["pain_note"]?.jsonPrimitive?.content ?: ""
                        watchSelfCare = d["self_care"]?.jsonPrimitive?.content == "true"
                        watchSelfCareNote = d["self_care_note"]?.jsonPrimitive?.content ?: ""
                        watchHearing = d["hearing"]?.jsonPrimitive?.content == "true"
                        watchHearingNote = d["hearing_note"]?.jsonPrimitive?.content ?: ""
                        watchVision = d["vision"]?.jsonPrimitive?.content == "true"
                        watchVisionNote = d["vision_note"]?.jsonPrimitive?.content ?: ""
                        watchMood = d["mood"]?.jsonPrimitive?.content == "true"
                        watchMoodNote = d["mood_note"]?.jsonPrimitive?.content ?: ""
                        watchHomeSafety = d["home_safety"]?.jsonPrimitive?.content == "true"
                        watchHomeSafetyNote = d["home_safety_note"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "attention_areas"
                    }
                    "avoidances" -> {
                        topicsToAvoid = d["topics_to_avoid"]?.jsonPrimitive?.content ?: ""
                        activitiesToAvoid = d["activities_to_avoid"]?.jsonPrimitive?.content ?: ""
                        // Same fallbacks as the initial field values, so a saved section lacking
                        // these keys loads back to the defaults.
                        remindersPreference = d["reminders_preference"]?.jsonPrimitive?.content ?: "normaal"
                        addressPreference = d["address_preference"]?.jsonPrimitive?.content ?: "voornaam"
                        avoidanceOther = d["other"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "avoidances"
                    }
                    "care_network" -> {
                        hasCasemanager = d["has_casemanager"]?.jsonPrimitive?.content == "true"
                        casemanagerName = d["casemanager_name"]?.jsonPrimitive?.content ?: ""
                        casemanagerOrganisation = d["casemanager_organisation"]?.jsonPrimitive?.content ?: ""
                        casemanagerPhone = d["casemanager_phone"]?.jsonPrimitive?.content ?: ""
                        savedSections = savedSections + "care_network"
                    }
                }
            }
        }.onFailure {
            // Failures in loading reuse saveError, so the UI shows load and save problems through
            // one field.
            saveError = R.string.support_load_failed
        }
    }

    companion object {
        /**
         * Highest index currentStep can reach; nextStep stops here.
         */
        const val LAST_STEP = 10
    }

    /**
     * Runs on viewModelScope's main dispatcher, so the state writes here happen on the main
     * thread. buildData is called inside runCatching, so an exception while building the object
     * counts as a failed save like a network error.
     */
    private suspend fun save(domain: String, buildData: () -> JsonObject) {
        saving = true
        // Cleared first so an error from an earlier save disappears once a new one starts.
        saveError = null
        runCatching {
            api.putProfileSection(householdId, domain, buildData())
            // Reached only when putProfileSection returns without throwing, so a failed write
            // never marks its domain as saved.
            savedSections = savedSections + domain
        }.onFailure {
            saveError = R.string.journal_save_error
        }
        // Reset after both success and failure, since runCatching keeps any exception from
        // skipping this line.
        saving = false
    }
}
