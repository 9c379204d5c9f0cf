package com.pritevo.app.memory

/** What can be recorded against a memory record. */
enum class AuditAction {
    /**
     * Declaration order fixes each ordinal; reordering entries changes ordinal and compareTo.
     */
    CREATED,
    CONFIRMED,
    SUPERSEDED,
    CORRECTED,
    DELETED,
    FORGOTTEN,
    REJECTED_PROHIBITED,
    RETRIEVAL_DISABLED,
}
