/*
 * Declares four conversation phases as a plain enum with no data or behaviour.
 */
package com.pritevo.app.ui

enum class ConversationState { IDLE, LISTENING, THINKING, SPEAKING }
