package com.pritevo.app.push

/** Decisões puras (sem Android/IO) de quando (re)registrar o token. */
object PushTokenRegistration {
    /** Carimbo do último registro bem-sucedido: "token|householdId|memberId". */
    fun stamp(token: String, session: Session) =
        "$token|${session.householdId}|${session.memberId}"

    /**
     * Registra quando há token e sessão e o último registro foi pra OUTRA combinação
     * (token novo, outro household ou outro membro).
     */
    fun needsRegistration(token: String?, session: Session?, lastSent: String?): Boolean {
        // A blank token or a missing session never triggers registration.
        if (token.isNullOrBlank() || session == null) return false
        // A null lastSent always means registration is needed.
        return lastSent != stamp(token.trim(), session)
    }

    data class Session(val householdId: String, val memberId: String)
}
