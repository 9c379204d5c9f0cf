/*
 * Defines exactly two actor values, HOST and SYSTEM, in that declared order.
 */
package com.pritevo.app.memory

enum class Actor { HOST, SYSTEM }
