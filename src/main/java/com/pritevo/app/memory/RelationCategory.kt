/*
 * Enumerates seven relation categories; the declaration order sets each constant's ordinal.
 */
package com.pritevo.app.memory

enum class RelationCategory {
    KIND,

    KLEINKIND,

    PARTNER,

    FAMILIE,

    VRIEND_KENNIS,

    ZORGMEDEWERKER_MANTELZORGER,

    OVERIG,
}
