/*
 * Risk levels for an assessment, ordered from lowest to highest.
 */
package com.pritevo.app.shield

enum class ScamBand {
  LOW,
  MEDIUM,
  HIGH
}
