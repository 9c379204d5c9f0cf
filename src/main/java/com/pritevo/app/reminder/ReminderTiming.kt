package com.pritevo.app.reminder

object ReminderTiming {
    fun decide(title: String, forceAlarm: Boolean, hostStatedTime: Boolean): Timing = when {
        // Alarme forçado: toca no horário do evento.
        forceAlarm -> Timing(0, true)
        // Horário declarado: lembra no próprio horário, como notificação, não como alarme.
        hostStatedTime -> Timing(0, false)
        // Sem horário declarado: antecedência pelo título; alarme só quando não há antecedência.
        else -> {
            val lead = TravelLeadTime.leadMinutesFor(title)
            // Alarm only when there is no lead; a positive lead always yields a notification, even
            // for alarm titles.
            Timing(lead, lead == 0 && TravelLeadTime.isAlarm(title))
        }
    }
}
