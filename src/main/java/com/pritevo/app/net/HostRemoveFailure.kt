package com.pritevo.app.net

/** Typed failure reasons for host removal. */
enum class HostRemoveFailure { NOT_ALLOWED, NOT_FOUND, DISCONNECTED, OTHER }
