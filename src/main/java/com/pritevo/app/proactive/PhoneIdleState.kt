package com.pritevo.app.proactive

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

/**
 * Is de telefoon in rust: scherm uit OF slot actief.
 */
object PhoneIdleState {

    /** Scherm dicht OF slot actief → de gebruiker heeft de telefoon niet in handen. */
    fun isIdleOrLocked(context: Context): Boolean {
        val km = context.getSystemService(KeyguardManager::class.java)
        val pm = context.getSystemService(PowerManager::class.java)
        // A missing KeyguardManager counts as unlocked and a missing PowerManager as screen on, so
        // without either service the phone is not idle.
        val locked = km?.isKeyguardLocked ?: false
        val screenOff = !(pm?.isInteractive ?: true)
        return locked || screenOff
    }

    /** Scherm aan EN ontgrendeld. */
    fun isAwakeAndUnlocked(context: Context): Boolean = !isIdleOrLocked(context)
}
