/*
 * Scam kinds an assessment may name; benign messages carry no category.
 */
package com.pritevo.app.shield

enum class ScamCategory {
  GRANDPARENT_EMERGENCY,
  ROMANCE_PIG_BUTCHERING,
  AUTHORITY_IMPERSONATION,
  TECH_SUPPORT_TRAP,
}
