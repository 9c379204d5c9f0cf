package com.pritevo.app.family.ui

import kotlin.jvm.internal.Lambda

// Key function for list items without an explicit key.
class CircleScreenNoKey : Lambda<Any?>(1), (Any?) -> Any? {
    /**
     * Returns null for every item. INSTANCE shares one object instead of allocating per use.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE: CircleScreenNoKey = CircleScreenNoKey()
    }
}
