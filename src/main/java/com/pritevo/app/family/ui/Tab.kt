/*
 * Lists the family app's tabs, each pairing a string resource for its label with a drawable
 * resource for its icon; `entries` and ordinals follow this declaration order.
 */
package com.pritevo.app.family.ui

import com.pritevo.app.R

enum class Tab(val labelRes: Int, val icon: Int) {
    STATUS(R.string.family_tab_status, R.drawable.ic_tab_status),
    CIRCLE(R.string.family_tab_circle, R.drawable.ic_tab_circle),
    REQUESTS(R.string.family_tab_requests, R.drawable.ic_tab_requests),
    MEDICATIE(R.string.family_tab_medicatie, R.drawable.ic_tab_medicatie),
    /**
     * Unlike most tabs, this icon is `ic_shopping_cart`, not an `ic_tab_` drawable.
     */
    BOODSCHAPPEN(R.string.family_tab_boodschappen, R.drawable.ic_shopping_cart),
    HISTORY(R.string.family_tab_history, R.drawable.ic_tab_history),
    SETTINGS(R.string.family_tab_settings, R.drawable.ic_settings),
}
