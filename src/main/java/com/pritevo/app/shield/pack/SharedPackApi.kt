package com.pritevo.app.shield.pack

/** Remote source of the shared pack: manifest, its signature and versioned files. */
interface SharedPackApi {
    /**
     * Files are fetched by an integer version plus a file name.
     */
    suspend fun file(
        version: Int,
        name: String,
    ): ByteArray

    suspend fun manifest(): ByteArray?

    suspend fun signature(): String?
}
