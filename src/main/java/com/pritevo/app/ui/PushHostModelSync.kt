/*
 * A suspending wrapper that runs one push on the given host model sync service.
 */
package com.pritevo.app.ui

import com.pritevo.app.host.HostModelSyncService

suspend fun pushHostModelSync(sync: HostModelSyncService) {
    sync.push()
}
