/*
 * States a commitment can be in. Only OPEN rows are listed by openOnes and between.
 */
package com.pritevo.app.memory

enum class CommitmentState { OPEN, DONE, CANCELLED, SNOOZED, EXPIRED }
