package com.pritevo.app.shield.watch

/**
 * Why a protection was seen OFF — judged on the device, from whether a
 * fingerprint change just preceded the drop.
 */
enum class OffCause(val key: String) {
    /** The device changed build shortly before the drop. */
    SYSTEM_UPDATE("system_update"),

    /** No visible cause. */
    UNKNOWN("unknown"),
}
