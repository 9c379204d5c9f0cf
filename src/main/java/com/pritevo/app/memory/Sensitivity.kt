/*
 * Three sensitivity levels, declared in order NORMAL, PERSONAL, SENSITIVE.
 */
package com.pritevo.app.memory

enum class Sensitivity { NORMAL, PERSONAL, SENSITIVE }
