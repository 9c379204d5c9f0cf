/*
 * The two verdicts that RoomCheck.assess can return.
 */
package com.pritevo.app.voice

enum class RoomVerdict { QUIET, NOISY }
