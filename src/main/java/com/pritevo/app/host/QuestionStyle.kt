/*
 * Whether questions are put to the host one at a time or several together.
 */
package com.pritevo.app.host

enum class QuestionStyle {
    ONE_AT_A_TIME,
    MULTIPLE,
}
