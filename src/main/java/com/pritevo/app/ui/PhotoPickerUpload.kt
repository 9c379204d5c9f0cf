package com.pritevo.app.ui

import android.content.Context

/**
 * Delegates entirely to uploadProfilePhotoIfNeeded; must be called from a coroutine.
 */
suspend fun uploadPickedPhoto(context: Context) {
    uploadProfilePhotoIfNeeded(context)
}
