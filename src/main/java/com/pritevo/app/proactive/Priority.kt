/*
 * Five priority levels, P0 through P4, stored by name through ProactiveConverters.
 */
package com.pritevo.app.proactive

enum class Priority { P0, P1, P2, P3, P4 }
