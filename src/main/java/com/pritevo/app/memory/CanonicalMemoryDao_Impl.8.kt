package com.pritevo.app.memory

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

public class CanonicalMemoryDao_Impl(
  private val __db: RoomDatabase,
) : CanonicalMemoryDao {
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  public override suspend fun setRetrievalEnabledForAll(enabled: Boolean):
      Unit {
    // No WHERE clause, so DELETED rows, wiped ones included, get the flag too.
    val _sql: String = "UPDATE canonical_memory SET retrievalEnabled = ?"
    // Not read-only and run in a transaction, so the update is applied as one unit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Booleans are stored as 1 or 0; the reader treats any nonzero value as true.
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _stmt.step()
      } finally {
        // Closed in finally, so the statement is released even if step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun setActiveRetrievalEnabled(enabled: Boolean): Unit {
    val _sql: String =
        "UPDATE canonical_memory SET retrievalEnabled = ? WHERE status = 'ACTIVE'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun softDelete(id: String, now: Long): Unit {
    val _sql: String =
        "UPDATE canonical_memory SET status = 'DELETED', updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes are 1-based and follow the order of the ? marks: updatedAt first, then id.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun wipe(id: String, now: Long): Unit {
    val _sql: String =
        "UPDATE canonical_memory SET status = 'DELETED', summary = '', subject = '', predicate = '', objectValue = '', embedding = NULL, displayText = NULL, tags = '', recurringMonthDay = NULL, eventDate = NULL, personId = NULL, sourceConversationRef = NULL, retrievalEnabled = 0, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Runs the given query and maps every row to a CanonicalMemory.
  private fun __query_all_NOT_ACTIVE(
    _sql: String,
    __connection: SQLiteConnection,
  ): List<CanonicalMemory> {
    val _stmt: SQLiteStatement = __connection.prepare(_sql)
    try {
      // Each column index is looked up once by name, before any rows are read. If the query does
      // not return every column, this throws before the loop runs. An empty result gives an empty
      // list.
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
      val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt,
          "supersedesMemoryId")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
      val _result: MutableList<CanonicalMemory> = mutableListOf()
      while (_stmt.step()) {
        val _item: CanonicalMemory
        val _tmpId: String
        // Non-null fields are read without an isNull check, so these columns must hold values.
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
        // An empty tags string, as written by wipe, is also passed through this converter.
        _tmpTags = __memoryConverters.toTags(_tmp_6)
        val _tmpEmbedding: List<Float>
        val _tmp_7: String?
        if (_stmt.isNull(_columnIndexOfEmbedding)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
        }
        // A NULL embedding reaches the converter as null. The converter must still return a
        // List<Float>.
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
        // A nonzero value gives true, and zero gives false.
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
        // Arguments are positional, so their order must match the CanonicalMemory constructor
        // exactly.
        _item = CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty. This DAO builds its own MemoryConverters instance, and nothing needs to
     * be supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
