/*
 * Groups the pack store calls into one interface whose every method may throw IOException, so
 * callers can use any implementation of it.
 */
package com.pritevo.app.shield.pack

import com.pritevo.app.shield.pack.shared.PackStore
import com.pritevo.app.shield.pack.shared.VerifiedPack
import java.io.IOException

/** 팩 저장소 작업을 한 계약으로 묶은 것. */
interface PackStoreOps {
    /**
     * A null result is allowed, so callers must handle the case where no pack is stored.
     */
    @Throws(IOException::class) fun current(): PackStore.Stored?
    @Throws(IOException::class) fun install(pack: VerifiedPack): PackStore.InstallResult
    @Throws(IOException::class) fun markBad(version: Int)
    @Throws(IOException::class) fun floor(): Int
    @Throws(IOException::class) fun prune(keep: Int)
}
