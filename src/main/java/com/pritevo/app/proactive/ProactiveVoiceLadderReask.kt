package com.pritevo.app.proactive

import android.content.Context
import com.pritevo.app.wellness.reaskTrigger

/**
 * Speaks an armed trigger again now, through every guard of the first delivery; the re-ask itself
 * lives in the care side's [reaskTrigger].
 */
suspend fun ProactiveVoiceLadder.reask(context: Context, triggerId: String) = reaskTrigger(context, triggerId)
