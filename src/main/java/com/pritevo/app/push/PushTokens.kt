package com.pritevo.app.push

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.messaging.FirebaseMessaging
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.family.data.FamilySession
import com.pritevo.app.family.net.FamilyApi
import com.pritevo.app.net.NareaApi
import com.pritevo.app.role.Role
import com.pritevo.app.role.RolePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Guarda o token de push do dispositivo e o registra no endpoint do papel atual
 * (responsável ou familiar/cuidador), lembrando a última combinação enviada para não repetir.
 */
object PushTokens {

    private val scope = CoroutineScope(Dispatchers.IO)

    /** Guarda o token e tenta mandar para o endpoint certo do papel já na inscrição, sem esperar a próxima abertura. */
    fun remember(context: Context, token: String) {
        val appContext = context.applicationContext
        prefs(appContext).edit().putString(KEY_TOKEN, token).apply()
        // apply() updates the in-memory preferences at once, so this flush reads the token just
        // stored.
        scope.launch { runCatching { flush(appContext) } } // falha fica para o próximo flush
    }

    /**
     * Envia o token (o último guardado, ou o que o Firebase entregar) para o endpoint do
     * papel atual, se ainda há combinação para confirmar.
     */
    suspend fun flush(context: Context) {
        val appContext = context.applicationContext
        val prefs = prefs(appContext)
        // The stored token wins; Firebase is asked only when none is stored.
        val token = prefs.getString(KEY_TOKEN, null)
            ?: runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
            ?: return // sem token disponível

        val session = session(appContext) ?: return
        if (!PushTokenRegistration.needsRegistration(token, session, prefs.getString(KEY_LAST_STAMP, null))) return

        val registered = runCatching {
            // With no role, this returns from flush itself, so no stamp is written.
            when (RolePreferences.get(appContext) ?: return) {
                Role.PARENT -> NareaApi()
                    .also { it.deviceToken = HouseholdSession.deviceToken(appContext) }
                    .registerPushToken(session.householdId, session.memberId, token)

                Role.FAMILY, Role.CAREGIVER -> FamilyApi()
                    .also { it.deviceToken = FamilySession.deviceToken(appContext) }
                    .registerPushToken(session.householdId, session.memberId, token)
            }
        }.isSuccess
        // The stamp is saved only after the role's endpoint accepted the token; a failed call
        // leaves the old stamp, so the next flush retries.
        if (registered) {
            prefs.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_LAST_STAMP, PushTokenRegistration.stamp(token, session))
                .apply()
        }
    }

    private fun session(context: Context): PushTokenRegistration.Session? {
        // The ids come from the session store of the current role.
        val (householdId, memberId) = when (RolePreferences.get(context)) {
            Role.PARENT -> HouseholdSession.householdId(context) to HouseholdSession.memberId(context)
            Role.FAMILY, Role.CAREGIVER ->
                FamilySession.householdId(context) to FamilySession.memberId(context)
            null -> return null
        }
        // If either id is missing, there is no session, and flush sends nothing.
        return if (householdId == null || memberId == null) null
        else PushTokenRegistration.Session(householdId, memberId)
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("push_tokens", Context.MODE_PRIVATE)

    private const val KEY_TOKEN = "token"
    private const val KEY_LAST_STAMP = "last_sent_stamp"
}
