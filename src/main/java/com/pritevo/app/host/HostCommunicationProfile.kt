/*
 * Room entity holding the host's communication preferences in the host_communication_profile
 * table. Every field except preferredLanguage has a default.
 */
package com.pritevo.app.host

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "host_communication_profile")
data class HostCommunicationProfile(
    @PrimaryKey val id: String = "local_host",
    val formality: Formality = Formality.INFORMAL_RESPECTFUL,
    val preferredLanguage: String,
    val secondaryLanguages: List<String> = emptyList(),
    val speechRate: SpeechRate = SpeechRate.NORMAL,
    val responseLength: ResponseLength = ResponseLength.SHORT,
    val questionStyle: QuestionStyle = QuestionStyle.ONE_AT_A_TIME,
    val confirmationFrequency: ConfirmationFrequency = ConfirmationFrequency.MEDIUM,
    val humourPreference: HumourPreference = HumourPreference.LIGHT,
    val avoidTopics: List<String> = emptyList(),
    val repeatWithoutReference: Boolean = true
)
