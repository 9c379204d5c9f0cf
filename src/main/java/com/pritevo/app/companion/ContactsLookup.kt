package com.pritevo.app.companion

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract

import androidx.core.content.ContextCompat

/**
 * Read-only view of the phone's **address book** (NOT call history).
 *
 * READ_CONTACTS is a runtime permission: ContextCompat.checkSelfPermission returns
 * PERMISSION_DENIED until it's granted. While it isn't, every lookup returns false / null.
 * Every query also falls back to false / null when it throws.
 */
object ContactsLookup {
  /** True if the user granted READ_CONTACTS. */
  fun isGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(
      context, android.Manifest.permission.READ_CONTACTS,
    ) == PackageManager.PERMISSION_GRANTED

  /**
   * True if the phone's contact lookup ([ContactsContract.PhoneLookup]) finds at least one contact
   * for [number].
   */
  fun hasContactWithNumber(context: Context, number: String): Boolean {
    // The permission check comes first, so a missing grant returns false without querying. A blank
    // number never reaches the provider.
    if (!isGranted(context) || number.isBlank()) return false
    // Uri.encode escapes characters such as '/' or '#', so the whole number stays a single path
    // segment.
    val uri = Uri.withAppendedPath(
      ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number),
    )
    // A thrown query and a null cursor both end as false. Only _ID is projected because only row
    // existence matters.
    return runCatching {
      context.contentResolver
        .query(uri, /* projection = */ arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
        ?.use { it.moveToFirst() }
        ?: false
    }.getOrDefault(false)
  }

  /**
   * True if any phone contact's display name matches [name] per [ContactNameMatch.matches].
   * Walks all rows of the CommonDataKinds.Phone table.
   */
  fun hasContactNamed(context: Context, name: String): Boolean {
    if (!isGranted(context) || name.isBlank()) return false
    return runCatching {
      context.contentResolver
        .query(
          ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
          arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
          null, null, null,
        )
        ?.use { c ->
          val ni = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
          // getColumnIndex returns -1 for an absent column, which is treated as no match.
          if (ni < 0) return@use false
          // Matching runs in Kotlin over every row, stopping at the first hit, so cost grows with
          // the number of phone entries.
          while (c.moveToNext()) {
            val displayName = c.getString(ni)
            // Rows with a null DISPLAY_NAME are skipped.
            if (displayName != null && ContactNameMatch.matches(name, displayName)) return@use true
          }
          false
        }
        ?: false
    }.getOrDefault(false)
  }

  /**
   * The number of the first phone contact whose display name contains [query] (trimmed, SQL
   * `LIKE %query%`), or null if none is found, the query is blank, or permission isn't granted.
   */
  fun findNumber(context: Context, query: String): String? {
    if (!isGranted(context) || query.isBlank()) return null
    // DB-filtered to contacts whose display name LIKE %query%; the first row wins.
    return runCatching {
      // The query is bound as a selection argument, so quotes can't alter the SQL, but '%' or '_'
      // typed by the user still act as wildcards. For example, " Ann " becomes "%Ann%".
      context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        arrayOf(
          ContactsContract.CommonDataKinds.Phone.NUMBER,
          ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ),
        "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?",
        arrayOf("%${query.trim()}%"),
        null,
      )?.use { c ->
        val ni = c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
        // Only the first row is read. With several matching rows, the provider's default order
        // decides.
        if (c.moveToFirst()) c.getString(ni) else null
      }
    }.getOrNull()
  }

  /**
   * The Data URI of the first WhatsApp voip.call row (regular or Business) whose display name
   * contains [query]. Null when there is none, the query is blank, or permission isn't granted.
   */
  fun findWhatsAppCall(context: Context, query: String): Uri? {
    if (!isGranted(context) || query.isBlank()) return null
    // The IN clause has two placeholders, so this array must keep exactly two entries.
    val voipMimes = arrayOf(
      "vnd.android.cursor.item/vnd.com.whatsapp.voip.call",
      "vnd.android.cursor.item/vnd.com.whatsapp.w4b.voip.call",
    )
    return runCatching {
      context.contentResolver.query(
        ContactsContract.Data.CONTENT_URI,
        arrayOf(
          ContactsContract.Data._ID,
          ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
        ),
        "${ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME} LIKE ?" +
          " AND ${ContactsContract.Data.MIMETYPE} IN (?, ?)",
        arrayOf("%${query.trim()}%") + voipMimes,
        null,
      )?.use { c ->
        val idIx = c.getColumnIndexOrThrow(ContactsContract.Data._ID)
        if (c.moveToFirst())
          // The URI addresses the Data row itself, not the contact.
          ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(idIx))
        else null
      }
    }.getOrNull()
  }
}
