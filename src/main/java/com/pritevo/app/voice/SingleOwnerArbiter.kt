/*
 * Keeps at most one active owner by swapping owners atomically and stopping whoever was replaced.
 * claim returns a Releasable tied to that exact owner instance, so a late release by an owner that
 * was already replaced or preempted does nothing.
 */
package com.pritevo.app.voice

import java.util.concurrent.atomic.AtomicReference

/**
 * Houdt bij wie er nu eigenaar is, zodat er maar één eigenaar tegelijk is.
 * Een nieuwe claim stopt eerst de vorige eigenaar.
 */
class SingleOwnerArbiter {

    data class Owner(val label: String, val stop: () -> Unit)

    private val current = AtomicReference<Owner?>(null)

    /**
     * Eigendom opeisen. Een eerdere eigenaar wordt eerst gestopt ([stop]).
     * Geeft een [Releasable] terug; roep [Releasable.release] aan als je klaar bent.
     */
    fun claim(label: String, stop: () -> Unit): Releasable {
        val me = Owner(label, stop)
        /**
         * The previous owner's stop runs on the claiming thread after the swap, even when it has
         * the same label. Claiming twice stops your own first claim.
         */
        current.getAndSet(me)?.stop?.invoke()
        return Releasable(me)
    }

    fun currentLabel(): String? = current.get()?.label

    /** Stopt de huidige eigenaar en maakt het eigendom vrij, zonder zelf te claimen. */
    fun preempt() {
        // Nobody takes over. Any outstanding Releasable then finds nothing of its own to clear.
        current.getAndSet(null)?.stop?.invoke()
    }

    /** Eigendom teruggeven - maar alleen als je het nog hebt. */
    inner class Releasable(private val owner: Owner) {
        fun release() {
            // compareAndSet compares by reference, not by data-class equality. Another Owner with
            // the same label and stop is therefore never cleared by this handle.
            current.compareAndSet(owner, null)
        }
    }

    /** Test-hook: maak de arbiter leeg tussen testen. */
    internal fun reset() {
        current.set(null)
    }
}
