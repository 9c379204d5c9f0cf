/*
 * Schedules the inactivity check by handing the application to the manager.
 */
package com.pritevo.app.ui

import android.app.Application

import com.pritevo.app.wellness.InactivityCheckManager

/**
 * (Ré)arme le contrôle d'inactivité.
 */
internal suspend fun scheduleInactivityCheck(app: Application) {
    InactivityCheckManager.schedule(app)
}
