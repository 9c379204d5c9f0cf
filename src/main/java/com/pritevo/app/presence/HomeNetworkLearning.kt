package com.pritevo.app.presence

import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

// Aprendizaje de la red de casa a partir de las huellas de red vistas de NOCHE (1:00-5:00):
// se promueve a "red de casa" la huella vista en 3 noches distintas de las últimas 14.
//
// Las observaciones se inyectan (no se leen de SharedPreferences aquí): la ventana de las
// últimas 14 noches sale sola.
object HomeNetworkLearning {

    /** Inicio de la franja de aprendizaje (hora local), inclusivo. */
    const val NIGHT_START_HOUR = 1

    /** Fin de la franja (hora local), exclusivo: de 1:00 a 4:59 inclusive. */
    const val NIGHT_END_HOUR = 5

    /** Noches distintas necesarias para confirmar. */
    const val NIGHTS_TO_CONFIRM = 3

    /** Ventana de noches consideradas. */
    const val LOOKBACK_NIGHTS = 14

    /**
     * True from 1:00 up to 4:59:59; exactly 5:00 is outside.
     */
    fun isNightWindow(time: LocalTime): Boolean =
        time.hour in NIGHT_START_HOUR until NIGHT_END_HOUR

    /** La huella promovible a "red de casa", o null si aún no hay consenso.
     *  - >=3 noches distintas DENTRO de la ventana → consenso.
     *  - empate → gana la vista más recientemente (su última noche). */
    fun confirmedHome(observations: List<NightObservation>, today: LocalDate): String? =
        observations
            .filter { o ->
                val since = ChronoUnit.DAYS.between(o.date, today)
                // Today is 0 and 13 days ago is the oldest kept; future-dated observations are
                // dropped.
                since in 0 until LOOKBACK_NIGHTS.toLong()
            }
            .groupBy { it.fingerprint }
            .mapValues { (_, nights) -> nights.map { it.date }.toSet() }
            .filterValues { it.size >= NIGHTS_TO_CONFIRM }
            .entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Set<LocalDate>>> { it.value.size }
                    .thenByDescending { it.value.max() },
            )
            .firstOrNull()?.key
}
