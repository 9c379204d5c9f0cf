package com.pritevo.app.family.ui

/** Historietypes, elk bij een tab; `ALL` hoort bij geen tab. */
enum class HistoryType(val tab: HistoryTab?) {
    /**
     * Only ALL has a null tab; every other type has one tab.
     */
    ALL(null),
    SOS(HistoryTab.REQUESTS), MESSAGE(HistoryTab.REQUESTS), NO_RESPONSE(HistoryTab.REQUESTS),
    BLOCKED(HistoryTab.THREATS), WAS_ME(HistoryTab.THREATS), EXPIRED(HistoryTab.THREATS),
}
