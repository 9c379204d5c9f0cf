/*
 * Millisecond threshold that a summary's p95 must stay strictly below to pass.
 */
package com.pritevo.app.bench

const val LATENCY_GATE_MS = 500.0
