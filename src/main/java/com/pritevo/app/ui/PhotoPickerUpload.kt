package com.pritevo.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.pritevo.app.data.HouseholdSession
import com.pritevo.app.data.Profile
import com.pritevo.app.net.NareaApi
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delegates entirely to uploadProfilePhotoIfNeeded; must be called from a coroutine.
 */
suspend fun uploadPickedPhoto(context: Context) {
    uploadProfilePhotoIfNeeded(context)
}

/**
 * Sends the profile photo to the household as a JPEG, unless this photo already went to this
 * household (Profile's upload key); nothing without a photo or a household.
 */
suspend fun uploadProfilePhotoIfNeeded(context: Context) {
    val householdId = HouseholdSession.householdId(context) ?: return
    val uri = Profile.photoUri(context) ?: return
    if (Profile.photoUploadedKey(context) == Profile.uploadKey(householdId, uri)) return
    val jpeg = withContext(Dispatchers.IO) {
        val bitmap = context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
            ?: return@withContext null
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
    } ?: return
    NareaApi(deviceTokenProvider = { HouseholdSession.deviceToken(context) }).uploadPhoto(householdId, jpeg)
    Profile.setPhotoUploadedKey(context, householdId, uri)
}
