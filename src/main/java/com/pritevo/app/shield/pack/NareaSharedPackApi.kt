/*
 * Implements SharedPackApi by passing each call unchanged to the matching NareaApi request, so its
 * results and exceptions reach callers as they are.
 */
package com.pritevo.app.shield.pack

import com.pritevo.app.net.NareaApi
import com.pritevo.app.net.sharedPackFile

/** SharedPackApi 를 NareaApi 로 잇는 어댑터. */
class NareaSharedPackApi(
    private val api: NareaApi,
) : SharedPackApi {
    override suspend fun manifest(): ByteArray? = api.sharedPackManifest()
    override suspend fun signature(): String? = api.sharedPackSignature()
    /**
     * Unlike the manifest and signature calls, the file call returns a non-null ByteArray.
     */
    override suspend fun file(version: Int, name: String): ByteArray = api.sharedPackFile(version, name)
}
