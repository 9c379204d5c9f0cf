package com.pritevo.app.companion

import okhttp3.Call

/** Cancels [call] when its `suspendCancellableCoroutine`'s continuation is cancelled. */
internal class CancelStreamingOnCancel(private val call: Call) : (Throwable) -> Unit {
    /**
     * Cancelling closes the stream, so the pending read throws and ends.
     */
    override fun invoke(cause: Throwable) {
        call.cancel()
    }
}
