/*
 * Implements PackStoreOps over one PackStore built from the given root, forwarding each call
 * unchanged so results and exceptions pass straight through.
 */
package com.pritevo.app.shield.pack

import com.pritevo.app.shield.pack.shared.PackStore
import com.pritevo.app.shield.pack.shared.VerifiedPack
import java.io.File

/** [PackStoreOps]의 실제 구현 — [root]의 PackStore에 그대로 위임한다. */
class RealPackStoreOps(root: File) : PackStoreOps {
    /**
     * Created once per instance; every method below shares this store.
     */
    private val store = PackStore(root)

    override fun current(): PackStore.Stored? = store.current()
    override fun floor(): Int = store.floor()
    override fun install(pack: VerifiedPack): PackStore.InstallResult = store.install(pack)
    override fun markBad(version: Int) = store.markBad(version)
    override fun prune(keep: Int) = store.prune(keep)
}
