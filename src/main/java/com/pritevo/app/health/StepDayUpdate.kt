package com.pritevo.app.health

/**
 * Pairs the stored state with the day it closed, if one closed.
 */
data class StepDayUpdate(
    val state: StepDayState,
    /** The day that was closed by this update, if any. */
    val finished: FinishedStepDay?,
) {
    /** Today's steps as the UI shows them. */
    val todaySteps: Int get() = state.steps
}
