package com.pritevo.app.health

import java.time.LocalDate

/**
 * Motor puro de conteo por día: decide a qué día pertenecen los pasos del contador acumulado del
 * sensor.
 */
object StepDay {

    /**
     * Salto máximo creíble entre dos lecturas. Arriba de esto se rebasea en vez de crear pasos
     * fantasma.
     */
    const val MAX_JUMP = 30_000L

    /**
     * Avanza [s] con la lectura [sensor] del contador acumulado en el día [today]. Devuelve el
     * estado nuevo y, si se pasó a un día posterior, el día cerrado con sus pasos.
     */
    fun update(s: StepDayState, sensor: Long, today: LocalDate): StepDayUpdate {
        // Lectura inválida: el estado no cambia.
        if (sensor < 0) return StepDayUpdate(s, null)

        // First valid reading: base = last = sensor, so the day starts at 0 steps.
        val day = s.day
            ?: return StepDayUpdate(StepDayState(today, sensor, 0, sensor), null)

        // Reboot (el contador bajó) o salto absurdo: la lectura actual pasa a ser el origen nuevo.
        val rebaseline = sensor < s.last || (sensor - s.last) > MAX_JUMP

        // The date changed in either direction. Only a later date closes the old day; an earlier
        // one restarts with nothing closed.
        if (day != today) {
            // Solo un día anterior a hoy se cierra como terminado.
            val finished = if (day < today) FinishedStepDay(day, s.steps) else null
            // Sin reboot ni salto, el día nuevo cuenta desde la última lectura.
            val base = if (rebaseline) sensor else s.last
            // `carried` resets to 0. For example, last 10 000 and sensor 10 500 with no rebaseline
            // give base 10 000, so the new day opens with 500 steps.
            return StepDayUpdate(StepDayState(today, base, 0L, sensor), finished)
        }

        // Mismo día: si el contador no bajó ni dio un salto absurdo, se atribuye normal. Si sí,
        // rebasea desde lo ya acumulado para seguir el día en vivo.
        return if (!rebaseline) {
            // For example, base 1 000, last 3 000 and sensor 3 200 give 2 200 steps.
            StepDayUpdate(s.copy(last = sensor), null)
        } else {
            // Pasos de hoy = carried + (last - base) = total ya sensado hoy; arrancar el nuevo origen
            // ahí (carried=ese total, base=last=sensor) los mantiene y sigue contando desde la lectura.
            StepDayUpdate(
                StepDayState(today, sensor, s.steps.toLong(), sensor),
                null,
            )
        }
    }
}
