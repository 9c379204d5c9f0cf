@file:JvmName("ShieldFoldKt")

package com.pritevo.app.shield.pack

/**
 * Key-sorted code-point → fold-result table parsed by [ShieldFold].
 */
const val FOLD_TABLE: String = ""
