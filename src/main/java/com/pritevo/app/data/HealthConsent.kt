/*
 * Stores the extended health consent answer in private shared preferences and gets decisions from
 * it through HealthConsentPolicy. Each read goes through state(), which rebuilds a State from the
 * stored keys and, for a parent, pushes it to HealthConsentGate, so writers call state() again
 * after editing to refresh that gate. Each answer is flagged pending and a sync worker is
 * enqueued; syncWithServer then uploads it or, lacking an up-to-date local answer, adopts the
 * server's.
 */
package com.pritevo.app.data

import android.content.Context
import android.content.SharedPreferences
import com.pritevo.app.net.NareaApi
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences

/**
 * Source canonique locale du consentement santé élargi.
 */
object HealthConsent {
  private const val PREFS = "narea_health_consent"
  private const val K_ANSWER = "answer"
  private const val K_VERSION = "answer_version"
  private const val K_ANSWERED_AT = "answered_at"
  private const val K_FIRST_SHOWN = "first_shown_at"
  private const val K_EXISTING = "existing_install"
  private const val K_SOURCE = "source"
  private const val K_SYNCED_HOUSEHOLD = "synced_household_id"
  private const val K_PENDING_SYNC = "pending_sync"

  private fun prefs(context: Context) =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /**
   * Runs its write only on the first call: it records whether permissions onboarding was already
   * completed, and later calls keep that first value even after onboarding finishes.
   */
  fun captureInstallKind(context: Context) {
    val prefs = prefs(context)
    if (prefs.contains(K_EXISTING)) return
    prefs.edit()
      .putBoolean(K_EXISTING, PermissionsOnboarding.hasCompleted(context))
      .apply()
  }

  /**
   * An unknown stored answer name becomes null rather than throwing, and a missing first-shown
   * time, read as -1, also becomes null. If the install kind was never captured, the current
   * onboarding status is used in its place.
   */
  fun state(context: Context): HealthConsentPolicy.State {
    val prefs = prefs(context)
    val storedAnswer = prefs.getString(K_ANSWER, null)
      ?.let { name -> runCatching { HealthConsentPolicy.Answer.valueOf(name) }.getOrNull() }
    val answerVersion = prefs.getString(K_VERSION, null)
    val firstShown = prefs.getLong(K_FIRST_SHOWN, -1L).takeIf { it >= 0L }
    val existing = prefs.getBoolean(K_EXISTING, PermissionsOnboarding.hasCompleted(context))
    return HealthConsentPolicy.State(
      storedAnswer,
      answerVersion,
      firstShown,
      existing,
    ).also { state ->
      // Le flow live n'est alimenté que pour un parent.
      if (RolePreferences.get(context) == Role.PARENT) {
        HealthConsentGate.update(state)
      }
    }
  }

  fun decision(context: Context, now: Long = System.currentTimeMillis()): HealthConsentPolicy.Decision =
    HealthConsentPolicy.decide(state(context), now)

  fun allowsHealth(context: Context, now: Long = System.currentTimeMillis()): Boolean =
    decision(context, now).healthAllowed

  /**
   * Only a YES stored with the current version string counts, so a YES saved under an older
   * version returns false.
   */
  fun answeredYes(context: Context): Boolean {
    val state = state(context)
    return state.answer == HealthConsentPolicy.Answer.YES &&
      state.answerVersion == "2026-11-30"
  }

  /**
   * Keeps the earliest display time, so once it is set, later calls change nothing.
   */
  fun markShown(context: Context, now: Long = System.currentTimeMillis()) {
    val current = state(context)
    if (current.firstShownAt != null) return
    prefs(context).edit()
      .putLong(K_FIRST_SHOWN, now)
      .apply()
    state(context)
  }

  fun answer(
    context: Context,
    answer: HealthConsentPolicy.Answer,
    source: String = "host",
    now: Long = System.currentTimeMillis(),
  ) {
    // Every answer, the default NO included, overwrites the previous one and sets the pending
    // flag, which only a successful upload in syncWithServer clears.
    prefs(context).edit()
      .putString(K_ANSWER, answer.name)
      .putString(K_VERSION, "2026-11-30")
      .putLong(K_ANSWERED_AT, now)
      .putString(K_SOURCE, source)
      .putBoolean(K_PENDING_SYNC, true)
      .apply()
    state(context)
    HealthConsentSyncWorker.enqueue(context)
  }

  /**
   * Applique la réponse "non" par défaut lorsque la politique la déclare due.
   */
  fun applyDefaultIfDue(context: Context, now: Long = System.currentTimeMillis()): Boolean {
    val decision = decision(context, now)
    // When the policy says the default is not yet due, nothing is written.
    if (!decision.defaultNoDue) return false
    answer(context, HealthConsentPolicy.Answer.NO, source = "default", now = now)
    return true
  }

  fun pendingSync(context: Context): Boolean =
    prefs(context).getBoolean(K_PENDING_SYNC, false)

  /**
   * Envoie la réponse locale au serveur si nécessaire, sinon interroge l'état serveur.
   * Retourne true si aucune action réseau n'est nécessaire ou si elle réussit.
   *
   * Sans famille appairée, rien n'est fait.
   */
  suspend fun syncWithServer(context: Context): Boolean {
    val householdId = HouseholdSession.householdId(context) ?: return true
    val api = NareaApi().also { it.deviceToken = HouseholdSession.deviceToken(context) }
    val prefs = prefs(context)
    val state = state(context)
    // The policy decides whether to upload from three inputs: whether an answer exists, the
    // pending flag, and whether the household last synced differs from the current one.
    val pending = HealthConsentPolicy.mustSendAnswer(
      state.answer != null,
      prefs.getBoolean(K_PENDING_SYNC, false),
      prefs.getString(K_SYNCED_HOUSEHOLD, null),
      householdId,
    )
    if (pending) {
      val result = runCatching {
        api.setHealthConsent(
          householdId,
          state.answer == HealthConsentPolicy.Answer.YES,
          prefs.getString(K_SOURCE, "host") ?: "host",
          state.answerVersion ?: "2026-11-30",
        )
      }
      // On failure the pending flag stays set and the synced household is not updated, so a later
      // call retries the upload.
      if (result.isSuccess) {
        prefs.edit()
          .putBoolean(K_PENDING_SYNC, false)
          .putString(K_SYNCED_HOUSEHOLD, householdId)
          .apply()
      }
      return result.isSuccess
    }

    // Une réponse locale "non", ou "oui" à la version courante, ne demande aucun échange réseau.
    val upToDate = state.answer != null &&
      (state.answer != HealthConsentPolicy.Answer.YES ||
        state.answerVersion == "2026-11-30")
    if (upToDate) {
      return true
    }

    // Pas de réponse locale à jour : lecture de l'état serveur, gardée comme réponse de ce foyer.
    return runCatching {
      // A null granted from the server leaves preferences untouched yet still counts as success.
      // An adopted answer keeps the server's version and is not flagged pending.
      val server = api.getHealthConsent(householdId)
      server.granted?.let { granted ->
        prefs.edit()
          .putString(K_ANSWER, (if (granted) HealthConsentPolicy.Answer.YES else HealthConsentPolicy.Answer.NO).name)
          .putString(K_VERSION, server.version)
          .putString(K_SYNCED_HOUSEHOLD, householdId)
          .apply()
        state(context)
      }
    }.isSuccess
  }
}
