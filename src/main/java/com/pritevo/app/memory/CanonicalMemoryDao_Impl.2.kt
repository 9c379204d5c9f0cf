package com.pritevo.app.memory

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName"])
public class CanonicalMemoryDao_Impl(
  __db: RoomDatabase,
) : CanonicalMemoryDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }


  /**
   * A single converter instance is shared by every query in this DAO. It turns stored text into
   * the enum, tag and embedding types.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  override suspend fun findById(id: String): CanonicalMemory? {
    val _sql: String = "SELECT * FROM canonical_memory WHERE id = ?"
    // The flags mark this as a read-only use of the connection with no transaction. Each call
    // therefore sees a single statement's snapshot, not a consistent view across several queries.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // SQLite parameters are 1-based, so the single placeholder in the query is bound at index
        // 1.
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name, not by position, because the query uses SELECT *.
        // Renaming or dropping any of these columns makes this lookup throw before a row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfObjectValue: Int = getColumnIndexOrThrow(_stmt, "objectValue")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSourceConversationRef: Int = getColumnIndexOrThrow(_stmt, "sourceConversationRef")
        val _columnIndexOfSourceTextHash: Int = getColumnIndexOrThrow(_stmt, "sourceTextHash")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfConfirmationLevel: Int = getColumnIndexOrThrow(_stmt, "confirmationLevel")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfConsentStatus: Int = getColumnIndexOrThrow(_stmt, "consentStatus")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "validFrom")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfLastConfirmedAt: Int = getColumnIndexOrThrow(_stmt, "lastConfirmedAt")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfEmbedding: Int = getColumnIndexOrThrow(_stmt, "embedding")
        val _columnIndexOfRecurringMonthDay: Int = getColumnIndexOrThrow(_stmt, "recurringMonthDay")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "eventDate")
        val _columnIndexOfRetrievalEnabled: Int = getColumnIndexOrThrow(_stmt, "retrievalEnabled")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt, "supersedesMemoryId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
        val _result: CanonicalMemory?
        if (_stmt.step()) {
          val _tmpId: String
          // Columns read without an isNull check back non-null properties. The stored value is
          // expected never to be NULL.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: MemoryType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __memoryConverters.toMemoryType(_tmp)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpObjectValue: String
          _tmpObjectValue = _stmt.getText(_columnIndexOfObjectValue)
          val _tmpPersonId: String?
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId)
          }
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSourceConversationRef: String?
          if (_stmt.isNull(_columnIndexOfSourceConversationRef)) {
            _tmpSourceConversationRef = null
          } else {
            _tmpSourceConversationRef = _stmt.getText(_columnIndexOfSourceConversationRef)
          }
          val _tmpSourceTextHash: String
          _tmpSourceTextHash = _stmt.getText(_columnIndexOfSourceTextHash)
          val _tmpCaptureMethod: CaptureMethod
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCaptureMethod)
          _tmpCaptureMethod = __memoryConverters.toCaptureMethod(_tmp_1)
          val _tmpConfidence: Double
          // confidence and importance are stored as REAL and read back as Double without any range
          // check here.
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          val _tmpSensitivity: Sensitivity
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSensitivity)
          _tmpSensitivity = __memoryConverters.toSensitivity(_tmp_2)
          val _tmpConfirmationLevel: ConfirmationLevel
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfConfirmationLevel)
          _tmpConfirmationLevel = __memoryConverters.toConfirmationLevel(_tmp_3)
          val _tmpStability: Stability
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfStability)
          _tmpStability = __memoryConverters.toStability(_tmp_4)
          val _tmpConsentStatus: ConsentStatus
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfConsentStatus)
          _tmpConsentStatus = __memoryConverters.toConsentStatus(_tmp_5)
          val _tmpValidFrom: Long
          // Time values such as validFrom, lastConfirmedAt, createdAt and updatedAt are stored as
          // INTEGER and read as Long. validUntil and eventDate may be NULL.
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpLastConfirmedAt: Long
          _tmpLastConfirmedAt = _stmt.getLong(_columnIndexOfLastConfirmedAt)
          val _tmpImportance: Double
          _tmpImportance = _stmt.getDouble(_columnIndexOfImportance)
          val _tmpTags: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfTags)
          // Tags live in one text column. toTags turns it back into a list.
          _tmpTags = __memoryConverters.toTags(_tmp_6)
          val _tmpEmbedding: List<Float>
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
          }
          // toEmbedding accepts a null string and still returns a non-null List<Float>, so a
          // memory with no stored embedding still gets a list.
          _tmpEmbedding = __memoryConverters.toEmbedding(_tmp_7)
          val _tmpRecurringMonthDay: String?
          if (_stmt.isNull(_columnIndexOfRecurringMonthDay)) {
            _tmpRecurringMonthDay = null
          } else {
            _tmpRecurringMonthDay = _stmt.getText(_columnIndexOfRecurringMonthDay)
          }
          val _tmpEventDate: Long?
          if (_stmt.isNull(_columnIndexOfEventDate)) {
            _tmpEventDate = null
          } else {
            _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          }
          val _tmpRetrievalEnabled: Boolean
          val _tmp_8: Int
          // The flag is stored as an integer, and any nonzero value counts as enabled. For
          // example, 1 gives true and 0 gives false.
          _tmp_8 = _stmt.getLong(_columnIndexOfRetrievalEnabled).toInt()
          _tmpRetrievalEnabled = _tmp_8 != 0
          val _tmpStatus: CanonicalStatus
          val _tmp_9: String
          _tmp_9 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __memoryConverters.toCanonicalStatus(_tmp_9)
          val _tmpSupersedesMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesMemoryId)) {
            _tmpSupersedesMemoryId = null
          } else {
            _tmpSupersedesMemoryId = _stmt.getText(_columnIndexOfSupersedesMemoryId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDisplayText: String?
          if (_stmt.isNull(_columnIndexOfDisplayText)) {
            _tmpDisplayText = null
          } else {
            _tmpDisplayText = _stmt.getText(_columnIndexOfDisplayText)
          }
          // Arguments are positional. Their order must match the CanonicalMemory constructor
          // exactly, or values of the same type (for example, several Strings or Longs) would
          // silently land in the wrong properties.
          _result = CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally frees the prepared statement even when a column lookup or a converter
        // throws.
        _stmt.close()
      }
    }
  }

  override suspend fun findActiveByTriplet(
    subject: String,
    predicate: String,
    objectValue: String,
  ): CanonicalMemory? {
    // Only ACTIVE rows match. The literal is compared with the stored text, so it must be spelled
    // exactly as the status column holds it, the same text toCanonicalStatus reads back. With no
    // ORDER BY, LIMIT 1 leaves it undefined which row comes back when several active rows share
    // the same subject, predicate and objectValue.
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND subject = ? AND predicate = ? AND objectValue = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind order follows the placeholder order in the query: subject at 1, predicate at 2,
        // objectValue at 3. Reordering the WHERE clause requires moving these binds with it.
        _stmt.bindText(_argIndex, subject)
        _argIndex = 2
        _stmt.bindText(_argIndex, predicate)
        _argIndex = 3
        _stmt.bindText(_argIndex, objectValue)
        // This column set and the row mapping below repeat findById. A change to the table or to
        // CanonicalMemory has to be made in both places.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfObjectValue: Int = getColumnIndexOrThrow(_stmt, "objectValue")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSourceConversationRef: Int = getColumnIndexOrThrow(_stmt, "sourceConversationRef")
        val _columnIndexOfSourceTextHash: Int = getColumnIndexOrThrow(_stmt, "sourceTextHash")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfConfirmationLevel: Int = getColumnIndexOrThrow(_stmt, "confirmationLevel")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfConsentStatus: Int = getColumnIndexOrThrow(_stmt, "consentStatus")
        val _columnIndexOfValidFrom: Int = getColumnIndexOrThrow(_stmt, "validFrom")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfLastConfirmedAt: Int = getColumnIndexOrThrow(_stmt, "lastConfirmedAt")
        val _columnIndexOfImportance: Int = getColumnIndexOrThrow(_stmt, "importance")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfEmbedding: Int = getColumnIndexOrThrow(_stmt, "embedding")
        val _columnIndexOfRecurringMonthDay: Int = getColumnIndexOrThrow(_stmt, "recurringMonthDay")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "eventDate")
        val _columnIndexOfRetrievalEnabled: Int = getColumnIndexOrThrow(_stmt, "retrievalEnabled")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt, "supersedesMemoryId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
        val _result: CanonicalMemory?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: MemoryType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __memoryConverters.toMemoryType(_tmp)
          val _tmpNamespace: String
          _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpObjectValue: String
          _tmpObjectValue = _stmt.getText(_columnIndexOfObjectValue)
          val _tmpPersonId: String?
          if (_stmt.isNull(_columnIndexOfPersonId)) {
            _tmpPersonId = null
          } else {
            _tmpPersonId = _stmt.getText(_columnIndexOfPersonId)
          }
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSourceConversationRef: String?
          if (_stmt.isNull(_columnIndexOfSourceConversationRef)) {
            _tmpSourceConversationRef = null
          } else {
            _tmpSourceConversationRef = _stmt.getText(_columnIndexOfSourceConversationRef)
          }
          val _tmpSourceTextHash: String
          _tmpSourceTextHash = _stmt.getText(_columnIndexOfSourceTextHash)
          val _tmpCaptureMethod: CaptureMethod
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCaptureMethod)
          _tmpCaptureMethod = __memoryConverters.toCaptureMethod(_tmp_1)
          val _tmpConfidence: Double
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          val _tmpSensitivity: Sensitivity
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSensitivity)
          _tmpSensitivity = __memoryConverters.toSensitivity(_tmp_2)
          val _tmpConfirmationLevel: ConfirmationLevel
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfConfirmationLevel)
          _tmpConfirmationLevel = __memoryConverters.toConfirmationLevel(_tmp_3)
          val _tmpStability: Stability
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfStability)
          _tmpStability = __memoryConverters.toStability(_tmp_4)
          val _tmpConsentStatus: ConsentStatus
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfConsentStatus)
          _tmpConsentStatus = __memoryConverters.toConsentStatus(_tmp_5)
          val _tmpValidFrom: Long
          _tmpValidFrom = _stmt.getLong(_columnIndexOfValidFrom)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpLastConfirmedAt: Long
          _tmpLastConfirmedAt = _stmt.getLong(_columnIndexOfLastConfirmedAt)
          val _tmpImportance: Double
          _tmpImportance = _stmt.getDouble(_columnIndexOfImportance)
          val _tmpTags: List<String>
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfTags)
          _tmpTags = __memoryConverters.toTags(_tmp_6)
          val _tmpEmbedding: List<Float>
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
          }
          // Here too the embedding converter receives null for a NULL column and returns an empty
          // or default list, not null.
          _tmpEmbedding = __memoryConverters.toEmbedding(_tmp_7)
          val _tmpRecurringMonthDay: String?
          if (_stmt.isNull(_columnIndexOfRecurringMonthDay)) {
            _tmpRecurringMonthDay = null
          } else {
            _tmpRecurringMonthDay = _stmt.getText(_columnIndexOfRecurringMonthDay)
          }
          val _tmpEventDate: Long?
          if (_stmt.isNull(_columnIndexOfEventDate)) {
            _tmpEventDate = null
          } else {
            _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          }
          val _tmpRetrievalEnabled: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfRetrievalEnabled).toInt()
          _tmpRetrievalEnabled = _tmp_8 != 0
          val _tmpStatus: CanonicalStatus
          val _tmp_9: String
          _tmp_9 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __memoryConverters.toCanonicalStatus(_tmp_9)
          val _tmpSupersedesMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesMemoryId)) {
            _tmpSupersedesMemoryId = null
          } else {
            _tmpSupersedesMemoryId = _stmt.getText(_columnIndexOfSupersedesMemoryId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDisplayText: String?
          if (_stmt.isNull(_columnIndexOfDisplayText)) {
            _tmpDisplayText = null
          } else {
            _tmpDisplayText = _stmt.getText(_columnIndexOfDisplayText)
          }
          _result = CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // The statement is always closed, whether a row was found, no row matched, or mapping
        // failed.
        _stmt.close()
      }
    }
  }

}
