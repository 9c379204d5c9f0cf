package com.pritevo.app.support

/** Which support view is showing: the overview, a new ticket, or one ticket's detail. */
internal sealed interface SupportView {
    data object Overview : SupportView
    data object New : SupportView
    /**
     * Holds the id of the ticket whose detail is shown.
     */
    data class Detail(val id: String) : SupportView
}
