/*
 * Shows a full-screen morning alarm whose text comes from string resources and whose colours come
 * from the chosen palette. The only way out is the large button. Tapping it reports the stop
 * through MorningAlarmSignal.hostStopped with the trigger id from the launching intent, then
 * finishes the activity. The layout is built in code rather than inflated, and it uses sizes in dp
 * scaled by the screen density.
 */
package com.pritevo.app.proactive

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb
import com.pritevo.app.R
import com.pritevo.app.ui.theme.chosenPalette
import com.pritevo.app.ui.theme.followPalette

/**
 * Het volledige scherm van het ochtendalarm met één knop. Tikken meldt de app
 * dat de wekker gestopt is en sluit het scherm.
 */
class MorningAlarmActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // This may be null if the intent carries no "trigger_id" extra. The value is passed to
        // hostStopped as it stands.
        val triggerId = intent?.getStringExtra("trigger_id")
        val density = resources.displayMetrics.density
        val palette = chosenPalette(this)
        window.followPalette(palette)
        // 24 dp in pixels. For example, at density 2.0 this gives 48 px, used both as outer
        // padding and as the gap around the body text.
        val pad = (24 * density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            // The palette colours are Compose Color values, so toArgb converts them to the int
            // form that classic views expect.
            setBackgroundColor(palette.background.toArgb())
        }
        root.addView(TextView(this).apply {
            text = getString(R.string.morning_alarm_title)
            textSize = 36f
            setTextColor(palette.text.toArgb())
            gravity = android.view.Gravity.CENTER
        })
        root.addView(TextView(this).apply {
            text = getString(R.string.morning_alarm_text)
            textSize = 22f
            setTextColor(palette.text.toArgb())
            gravity = android.view.Gravity.CENTER
            setPadding(0, pad, 0, pad)
        })
        root.addView(Button(this).apply {
            text = getString(R.string.morning_alarm_button)
            textSize = 30f
            setOnClickListener {
                // The application context is used because the activity finishes right after this
                // call.
                MorningAlarmSignal.hostStopped(applicationContext, triggerId)
                finish()
            }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (120 * density).toInt(),
        ))
        setContentView(root)
    }
}
