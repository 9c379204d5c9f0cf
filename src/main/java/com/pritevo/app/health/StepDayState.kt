package com.pritevo.app.health

import java.time.LocalDate

/**
 * Estado persistido del contador del día. Todo lo de abajo es `Long` para correr contra el contador
 * del sensor acumulado. [steps] recorta a [Int] solo en la lectura.
 */
data class StepDayState(
    /** Día de calendario que se está sumando; `null` si aún no hubo lectura. */
    val day: LocalDate?,
    /** Contador del sensor cuando el día empezó a contarse. */
    val base: Long,
    /** Pasos ya atribuidos a este día antes del origen vigente. Distinto de 0 nada más después de un
     * reboot o salto absurdo del sensor, para que no borre lo caminado. El cambio de día lo deja
     * en 0.*/
    val carried: Long,
    /** Última lectura del sensor procesada. Sirve para detectar reboot o salto absurdo. */
    val last: Long,
) {
    /**
     * Clamped to 0..Int.MAX_VALUE. For example, carried 0, base 5 000 and last 4 000 give 0, not
     * -1 000.
     */
    val steps: Int
        get() = (carried + (last - base)).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()

    companion object {
        // A null day makes the next valid reading start a fresh day.
        val EMPTY = StepDayState(day = null, base = 0, carried = 0, last = 0)
    }
}
