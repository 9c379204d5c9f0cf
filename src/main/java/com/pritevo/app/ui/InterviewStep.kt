/*
 * Lists the steps of an interview flow. AGE is its only step.
 */
package com.pritevo.app.ui

enum class InterviewStep {
    AGE,
}
