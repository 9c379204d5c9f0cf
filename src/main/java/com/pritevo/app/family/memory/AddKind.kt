package com.pritevo.app.family.memory

/** The four kinds of memory the member can add. */
enum class AddKind(val wireType: String) {
    /**
     * wireType, not the enum name, is the transmitted value; DATE and EVENT differ.
     */
    RELATION("RELATIONSHIP"),
    PREFERENCE("PREFERENCE"),
    DATE("LONG_TERM_DATE"),
    EVENT("EPISODIC"),
}
