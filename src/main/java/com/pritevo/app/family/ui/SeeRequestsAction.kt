package com.pritevo.app.family.ui

/** Click handler that forwards to [onSeeRequests]. */
internal fun seeRequestsAction(onSeeRequests: () -> Unit): () -> Unit = { onSeeRequests() }
