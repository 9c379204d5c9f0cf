package com.pritevo.app.host

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pritevo.app.memory.MemoryConverters
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HostCommunicationProfileDao_Impl(
  __db: RoomDatabase,
) : HostCommunicationProfileDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfHostCommunicationProfile: EntityInsertAdapter<HostCommunicationProfile>

  private val __hostConverters: HostConverters = HostConverters()

  private val __memoryConverters: MemoryConverters = MemoryConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfHostCommunicationProfile = object :
        EntityInsertAdapter<HostCommunicationProfile>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `host_communication_profile` (`id`,`formality`,`preferredLanguage`,`secondaryLanguages`,`speechRate`,`responseLength`,`questionStyle`,`confirmationFrequency`,`humourPreference`,`avoidTopics`,`repeatWithoutReference`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HostCommunicationProfile) {
        statement.bindText(1, entity.id)
        val _tmp: String = __hostConverters.fromFormality(entity.formality)
        statement.bindText(2, _tmp)
        statement.bindText(3, entity.preferredLanguage)
        val _tmp_1: String = __memoryConverters.fromTags(entity.secondaryLanguages)
        statement.bindText(4, _tmp_1)
        val _tmp_2: String = __hostConverters.fromSpeechRate(entity.speechRate)
        statement.bindText(5, _tmp_2)
        val _tmp_3: String = __hostConverters.fromResponseLength(entity.responseLength)
        statement.bindText(6, _tmp_3)
        val _tmp_4: String = __hostConverters.fromQuestionStyle(entity.questionStyle)
        statement.bindText(7, _tmp_4)
        val _tmp_5: String = __hostConverters.fromConfirmationFrequency(entity.confirmationFrequency)
        statement.bindText(8, _tmp_5)
        val _tmp_6: String = __hostConverters.fromHumourPreference(entity.humourPreference)
        statement.bindText(9, _tmp_6)
        val _tmp_7: String = __memoryConverters.fromTags(entity.avoidTopics)
        statement.bindText(10, _tmp_7)
        val _tmp_8: Int = if (entity.repeatWithoutReference) 1 else 0
        statement.bindLong(11, _tmp_8.toLong())
      }
    }
  }

  public override suspend fun upsert(profile: HostCommunicationProfile): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHostCommunicationProfile.insert(_connection, profile)
  }

  public override suspend fun `get`(): HostCommunicationProfile? {
    val _sql: String = "SELECT * FROM host_communication_profile WHERE id = 'local_host' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFormality: Int = getColumnIndexOrThrow(_stmt, "formality")
        val _columnIndexOfPreferredLanguage: Int = getColumnIndexOrThrow(_stmt, "preferredLanguage")
        val _columnIndexOfSecondaryLanguages: Int =
            getColumnIndexOrThrow(_stmt, "secondaryLanguages")
        val _columnIndexOfSpeechRate: Int = getColumnIndexOrThrow(_stmt, "speechRate")
        val _columnIndexOfResponseLength: Int = getColumnIndexOrThrow(_stmt, "responseLength")
        val _columnIndexOfQuestionStyle: Int = getColumnIndexOrThrow(_stmt, "questionStyle")
        val _columnIndexOfConfirmationFrequency: Int =
            getColumnIndexOrThrow(_stmt, "confirmationFrequency")
        val _columnIndexOfHumourPreference: Int = getColumnIndexOrThrow(_stmt, "humourPreference")
        val _columnIndexOfAvoidTopics: Int = getColumnIndexOrThrow(_stmt, "avoidTopics")
        val _columnIndexOfRepeatWithoutReference: Int =
            getColumnIndexOrThrow(_stmt, "repeatWithoutReference")
        val _result: HostCommunicationProfile?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFormality: Formality
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfFormality)
          _tmpFormality = __hostConverters.toFormality(_tmp)
          val _tmpPreferredLanguage: String
          _tmpPreferredLanguage = _stmt.getText(_columnIndexOfPreferredLanguage)
          val _tmpSecondaryLanguages: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSecondaryLanguages)
          _tmpSecondaryLanguages = __memoryConverters.toTags(_tmp_1)
          val _tmpSpeechRate: SpeechRate
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSpeechRate)
          _tmpSpeechRate = __hostConverters.toSpeechRate(_tmp_2)
          val _tmpResponseLength: ResponseLength
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfResponseLength)
          _tmpResponseLength = __hostConverters.toResponseLength(_tmp_3)
          val _tmpQuestionStyle: QuestionStyle
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfQuestionStyle)
          _tmpQuestionStyle = __hostConverters.toQuestionStyle(_tmp_4)
          val _tmpConfirmationFrequency: ConfirmationFrequency
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfConfirmationFrequency)
          _tmpConfirmationFrequency = __hostConverters.toConfirmationFrequency(_tmp_5)
          val _tmpHumourPreference: HumourPreference
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfHumourPreference)
          _tmpHumourPreference = __hostConverters.toHumourPreference(_tmp_6)
          val _tmpAvoidTopics: List<String>
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfAvoidTopics)
          _tmpAvoidTopics = __memoryConverters.toTags(_tmp_7)
          val _tmpRepeatWithoutReference: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfRepeatWithoutReference).toInt()
          _tmpRepeatWithoutReference = _tmp_8 != 0
          _result = HostCommunicationProfile(_tmpId, _tmpFormality, _tmpPreferredLanguage,
              _tmpSecondaryLanguages, _tmpSpeechRate, _tmpResponseLength, _tmpQuestionStyle,
              _tmpConfirmationFrequency, _tmpHumourPreference, _tmpAvoidTopics,
              _tmpRepeatWithoutReference)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
