package com.pritevo.app.companion

import kotlinx.serialization.Serializable

class CloudCompanionEngine : CompanionEngine {
  // A single chat message as sent over the wire.
  @Serializable
  private data class WireMsg(
    val role: String,
    val text: String,
  )

  /**
   * Every field has a default, so a payload missing any key still decodes, as empty or false.
   */
  @Serializable
  private data class WellbeingConcernAction(
    val concernType: String = "",
    val familyOffered: Boolean = false,
    val familyDeclined: Boolean = false,
    val improved: Boolean = false,
    val checkinDeclined: Boolean = false,
  )

  private companion object

  /**
   * A missing type decodes as "error".
   */
  @Serializable
  internal data class SseErrorEvent(
    val type: String = "error",
    val message: String = "",
  )
}
