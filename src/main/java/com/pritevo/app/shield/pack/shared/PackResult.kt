package com.pritevo.app.shield.pack.shared

/** The outcome of verifying an incoming pack. */
sealed class PackResult {

    /**
     * Every gate passed.
     *
     * `equals` is identity.
     */
    class Verified(val pack: VerifiedPack) : PackResult() {
        /**
         * Shows only the manifest version, never the pack contents.
         */
        override fun toString() = "Verified(${pack.manifest.version})"
    }

    /** The pack was refused; [reason] says why. */
    class Reject(val reason: String) : PackResult() {
        /**
         * Two rejects are equal when their reasons match; `hashCode` agrees.
         */
        override fun equals(other: Any?) = other is Reject && other.reason == reason

        override fun hashCode() = reason.hashCode()

        override fun toString() = "Reject($reason)"
    }
}
