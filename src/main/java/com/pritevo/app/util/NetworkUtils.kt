/*
 * Reports whether the default network offers internet, treating a missing connectivity service, no
 * active network or unknown capabilities as offline.
 */
package com.pritevo.app.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * True when the active network has the `NET_CAPABILITY_INTERNET` capability.
 */
fun isOnline(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return false
    val active = cm.activeNetwork ?: return false
    val caps = cm.getNetworkCapabilities(active) ?: return false
    // This capability means the network claims internet access, not that a connection was verified
    // to work.
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}
