package com.pritevo.app.memory

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

public class CanonicalMemoryDao_Impl(
  __db: RoomDatabase,
) : CanonicalMemoryDao {
  /**
   * One converter instance belongs to each DAO and is shared by every query in it.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  // Runs the given query and maps every row into a CanonicalMemory.
  private fun allActiveRetrievableQuery(
    _sql: String,
    owner: CanonicalMemoryDao_Impl,
    _connection: SQLiteConnection,
  ): List<CanonicalMemory> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Columns are found by name once, before the loop, so the column order produced by SELECT *
      // does not matter. A renamed or missing column fails here, before any row is read.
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
      // If no row matches, the result is an empty list, not null.
      val _result: MutableList<CanonicalMemory> = mutableListOf()
      while (_stmt.step()) {
        val _item: CanonicalMemory
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpType: MemoryType
        val _tmp: String
        _tmp = _stmt.getText(_columnIndexOfType)
        // Enum-like columns are stored as text and turned back into types by MemoryConverters. A
        // stored string the converter does not accept surfaces here, in the middle of the loop.
        _tmpType = owner.__memoryConverters.toMemoryType(_tmp)
        val _tmpNamespace: String
        _tmpNamespace = _stmt.getText(_columnIndexOfNamespace)
        val _tmpSubject: String
        _tmpSubject = _stmt.getText(_columnIndexOfSubject)
        val _tmpPredicate: String
        _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
        val _tmpObjectValue: String
        _tmpObjectValue = _stmt.getText(_columnIndexOfObjectValue)
        // Nullable columns are checked with isNull first, so SQL NULL becomes Kotlin null instead
        // of being read as text. Columns read without this check are assumed never to hold NULL.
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
        _tmpCaptureMethod = owner.__memoryConverters.toCaptureMethod(_tmp_1)
        val _tmpConfidence: Double
        _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
        val _tmpSensitivity: Sensitivity
        val _tmp_2: String
        _tmp_2 = _stmt.getText(_columnIndexOfSensitivity)
        _tmpSensitivity = owner.__memoryConverters.toSensitivity(_tmp_2)
        val _tmpConfirmationLevel: ConfirmationLevel
        val _tmp_3: String
        _tmp_3 = _stmt.getText(_columnIndexOfConfirmationLevel)
        _tmpConfirmationLevel = owner.__memoryConverters.toConfirmationLevel(_tmp_3)
        val _tmpStability: Stability
        val _tmp_4: String
        _tmp_4 = _stmt.getText(_columnIndexOfStability)
        _tmpStability = owner.__memoryConverters.toStability(_tmp_4)
        val _tmpConsentStatus: ConsentStatus
        val _tmp_5: String
        _tmp_5 = _stmt.getText(_columnIndexOfConsentStatus)
        _tmpConsentStatus = owner.__memoryConverters.toConsentStatus(_tmp_5)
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
        _tmpTags = owner.__memoryConverters.toTags(_tmp_6)
        val _tmpEmbedding: List<Float>
        val _tmp_7: String?
        if (_stmt.isNull(_columnIndexOfEmbedding)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
        }
        // The embedding column may be NULL, but the field is a non-null List<Float>. Whatever the
        // converter returns for null becomes the value.
        _tmpEmbedding = owner.__memoryConverters.toEmbedding(_tmp_7)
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
        // SQLite has no boolean type, so the flag is stored as an integer and any non-zero value
        // reads as true. For example, 1 gives true and 0 gives false.
        val _tmpRetrievalEnabled: Boolean
        val _tmp_8: Int
        _tmp_8 = _stmt.getLong(_columnIndexOfRetrievalEnabled).toInt()
        _tmpRetrievalEnabled = _tmp_8 != 0
        val _tmpStatus: CanonicalStatus
        val _tmp_9: String
        _tmp_9 = _stmt.getText(_columnIndexOfStatus)
        _tmpStatus = owner.__memoryConverters.toCanonicalStatus(_tmp_9)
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
        // The arguments are positional and must follow the CanonicalMemory constructor order.
        // Several String and Long fields sit next to each other, so swapping two of them still
        // compiles but silently puts values in the wrong fields.
        _item =
            CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        _result.add(_item)
      }
      return _result
    } finally {
      // The statement is closed even when a converter or a column lookup throws partway through.
      // If that happens, no partial list is returned.
      _stmt.close()
    }
  }

  public override suspend fun activeByNamespace(namespace: String): List<CanonicalMemory> {
    // The 'ACTIVE' literal is compared with the stored text, so it only matches if the status is
    // written to the column as exactly that string. Rows also need retrievalEnabled stored as 1.
    // There is no ORDER BY, so SQLite does not define the order of the rows.
    val _sql: String =
        "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND retrievalEnabled = 1 AND namespace = ?"
    // The two flags are Room's isReadOnly = true and inTransaction = false: this is a single read
    // with no transaction around it.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // SQLite bind indexes start at 1, so the single placeholder is index 1.
        _stmt.bindText(_argIndex, namespace)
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
          val _tmpEmbedding: List<Float>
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
        _stmt.close()
      }
    }
  }

  public override suspend fun activeByTag(tag: String): List<CanonicalMemory> {
    // LIKE with the argument wrapped in % matches any row whose stored tags text contains the
    // argument anywhere, not just whole tags. For example, "art" also matches a row tagged
    // "party". The argument is bound as given, so any % or _ in it also act as LIKE wildcards.
    // Unlike activeByNamespace, this query does not filter on retrievalEnabled.
    val _sql: String =
        "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND tags LIKE '%' || ? || '%'"
    // The row mapping is delegated to activeByTagQuery, with this DAO passed as the owner of the
    // converters.
    return performSuspending(__db, true, false) { _connection ->
      return@performSuspending activeByTagQuery(_sql, tag, this@CanonicalMemoryDao_Impl, _connection)
    }
  }

}
