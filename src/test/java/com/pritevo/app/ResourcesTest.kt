package com.pritevo.app

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appStringsResolve() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertEquals("Narea", ctx.getString(R.string.app_name))
    }
}
