package com.pritevo.app.proactive

/** Hoe een nieuw binnenkomend voorstel de al zichtbare overlay raakt. */
enum class OverlayArrival {
    /**
     * decide() returns this for an empty arrival or an alarm already showing.
     */
    IGNORE,

    REPLACE,

    MERGE,
}
