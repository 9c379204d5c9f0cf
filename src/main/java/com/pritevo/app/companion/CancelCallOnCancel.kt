package com.pritevo.app.companion

import okhttp3.Call

/** Cancels [call] when its `suspendCancellableCoroutine`'s continuation is cancelled. */
internal class CancelCallOnCancel(private val call: Call) : (Throwable) -> Unit {
    /**
     * A cancelled call fails through onFailure, which skips the inactive continuation.
     */
    override fun invoke(cause: Throwable) {
        call.cancel()
    }
}
