package com.pritevo.app.memory

/** Een JSON-veld en het predikaat waarop het wordt afgebeeld. */
internal data class FieldMapping(
    val jsonKey: String,
    val predicate: String,
    /** true = veld is een JSON-array met mogelijk meerdere waarden;
     *  false = enkele scalar. */
    val isList: Boolean = false,
)
