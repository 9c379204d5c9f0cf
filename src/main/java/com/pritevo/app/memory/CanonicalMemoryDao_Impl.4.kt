package com.pritevo.app.memory

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

// Suspending read queries that load canonical memory rows from the database, mapping each
// column into a CanonicalMemory object.
@Suppress(
  "CAST_NEVER_SUCCEEDS",
  "NAME_SHADOWING",
  "RemoveRedundantQualifierName",
  "UNCHECKED_CAST",
  "UNNECESSARY_NOT_NULL_ASSERTION",
  "UNUSED_ANONYMOUS_PARAMETER",
)
class CanonicalMemoryDao_Impl(
  __db: RoomDatabase,
) : CanonicalMemoryDao {
  /**
   * One converter instance serves every query in this class.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  private val __db: RoomDatabase

  override suspend fun findActiveByPredicate(predicate: String): List<CanonicalMemory> {
    // The status literal is compared under SQLite's default binary collation, so only rows whose
    // stored text is exactly ACTIVE match; a row stored as active is skipped. The predicate is
    // bound as a parameter, so it is matched literally and case-sensitively, and an empty string
    // matches only an empty predicate. With no ORDER BY, rows come back in whatever order SQLite
    // returns them.
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND predicate = ?"
    // The two flags run this as a read-only operation outside a transaction. The caller suspends
    // instead of blocking its thread while the rows are read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // SQLite bind positions start at 1, so the single placeholder is position 1.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, predicate)
        // Column positions are looked up by name once, before the row loop, and reused for every
        // row. The SELECT * result must keep each of these columns: if one is renamed or dropped,
        // the lookup throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfObjectValue: Int = getColumnIndexOrThrow(_stmt, "objectValue")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSourceConversationRef: Int = getColumnIndexOrThrow(_stmt,
            "sourceConversationRef")
        val _columnIndexOfSourceTextHash: Int = getColumnIndexOrThrow(_stmt, "sourceTextHash")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfConfirmationLevel: Int = getColumnIndexOrThrow(_stmt,
            "confirmationLevel")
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
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt,
            "supersedesMemoryId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
        // When no row matches, the result is an empty list, never null.
        val _result: MutableList<CanonicalMemory> = mutableListOf()
        while (_stmt.step()) {
          val _item: CanonicalMemory
          val _tmpId: String
          // Columns mapped to non-null CanonicalMemory fields are read without a NULL check, so
          // the table must never hold NULL in them.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: MemoryType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          // Text columns holding enum-like values go through the shared converters. Any exception
          // a converter throws ends the query, and rows mapped so far are discarded because
          // _result is never returned.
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
          // Confidence and importance are read as Double, so an integer stored as 1 comes back as
          // 1.0.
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
          val _tmpEmbedding: List<Float>?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
          }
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
          // Any nonzero integer maps to true, so a stored 2 reads as enabled. The Long is narrowed
          // to Int first, which keeps only the low 32 bits. For example, 4294967296 becomes 0 and
          // reads as false.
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
          // Arguments are positional and must follow the CanonicalMemory constructor order.
          // Several neighbours share a type: subject, predicate and objectValue are all String,
          // and validFrom and lastConfirmedAt are both Long. A swap between them still compiles
          // and silently puts values in the wrong fields.
          _item =
              CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finishes or a converter
        // throws partway through a row.
        _stmt.close()
      }
    }
  }

  override suspend fun allActive(): List<CanonicalMemory> {
    // It returns every ACTIVE row whatever its retrievalEnabled value, under the same exact-match
    // rule for ACTIVE and with no defined order.
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE'"
    // This runs read-only and outside a transaction, like findActiveByPredicate.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This uses the same lookup and row mapping as findActiveByPredicate. A column added,
        // renamed or retyped must be handled the same way in all three queries, or they will
        // return differently shaped objects.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfObjectValue: Int = getColumnIndexOrThrow(_stmt, "objectValue")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSourceConversationRef: Int = getColumnIndexOrThrow(_stmt,
            "sourceConversationRef")
        val _columnIndexOfSourceTextHash: Int = getColumnIndexOrThrow(_stmt, "sourceTextHash")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfConfirmationLevel: Int = getColumnIndexOrThrow(_stmt,
            "confirmationLevel")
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
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt,
            "supersedesMemoryId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
        val _result: MutableList<CanonicalMemory> = mutableListOf()
        while (_stmt.step()) {
          val _item: CanonicalMemory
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
          val _tmpEmbedding: List<Float>?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
          }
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
          _item =
              CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released even if mapping a row throws.
        _stmt.close()
      }
    }
  }

  override suspend fun allActiveRetrievable(): List<CanonicalMemory> {
    // The filter accepts only retrievalEnabled exactly equal to 1, while the mapping treats any
    // nonzero value as true. A row holding 2 is therefore left out here, yet it reads as enabled
    // when loaded through allActive().
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND retrievalEnabled = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This mapping is identical to allActive() and findActiveByPredicate. Keep all three in
        // step when the table changes.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNamespace: Int = getColumnIndexOrThrow(_stmt, "namespace")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfObjectValue: Int = getColumnIndexOrThrow(_stmt, "objectValue")
        val _columnIndexOfPersonId: Int = getColumnIndexOrThrow(_stmt, "personId")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSourceConversationRef: Int = getColumnIndexOrThrow(_stmt,
            "sourceConversationRef")
        val _columnIndexOfSourceTextHash: Int = getColumnIndexOrThrow(_stmt, "sourceTextHash")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfConfirmationLevel: Int = getColumnIndexOrThrow(_stmt,
            "confirmationLevel")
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
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt,
            "supersedesMemoryId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
        val _result: MutableList<CanonicalMemory> = mutableListOf()
        while (_stmt.step()) {
          val _item: CanonicalMemory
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
          val _tmpEmbedding: List<Float>?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
          }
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
          _item =
              CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released even if mapping a row throws.
        _stmt.close()
      }
    }
  }
}
