/*
 * Maps rows of the memory_candidate table to MemoryCandidate objects and back, with one fixed SQL
 * statement per DAO method. Writes go through one insert adapter built in init, which replaces a
 * row on key conflict, and through targeted UPDATE statements that change the status, set the
 * superseded memory id or blank the stored text. Reads prepare SELECT *, look up all 24 columns by
 * name, then step once for single-row lookups or loop for lists, turning enum text and 0/1
 * integers back into Kotlin types. markStaleExpired and emptyStale both compare expiresAt with a
 * caller-supplied now, and expireStale runs the interface's default logic inside one transaction.
 */
package com.pritevo.app.memory

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room access to the memory_candidate table, written in the form of Room's generated code. Enums
 * are stored by name through [MemoryConverters], so the status literals in the queries are
 * CandidateStatus names.
 * Reads run read-only without a transaction, writes run writable inside one; every statement
 * is closed in a finally block.
 */
@Suppress(names = ["UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier"])
public class MemoryCandidateDao_Impl(
  __db: RoomDatabase,
) : MemoryCandidateDao {
  /**
   * The database every method hands to performSuspending or performInTransactionSuspending; each
   * call gets its connection from it, so this DAO keeps no connection or statement between calls.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance serves both directions, enum to text in bind and in the query
   * arguments, and text back to enum when rows are read, so a stored value and its query literal
   * always go through the same mapping.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  /**
   * Built once in init and reused by every insert call; it owns the INSERT text and the mapping
   * from entity fields to the 24 placeholders.
   */
  private val __insertAdapterOfMemoryCandidate: EntityInsertAdapter<MemoryCandidate>

  /**
   * The constructor parameter has the same name as the property, so `this.__db` is needed to
   * assign the field rather than the parameter to itself.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMemoryCandidate = object : EntityInsertAdapter<MemoryCandidate>() {
      // INSERT OR REPLACE deletes any row whose key or unique constraint conflicts and writes the
      // new one, so insert also overwrites an existing candidate with the same id. The column list
      // order here fixes the placeholder indices 1 to 24 that bind uses.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `memory_candidate` (`id`,`conversationRef`,`type`,`proposedSubject`,`proposedPredicate`,`proposedObject`,`sourceText`,`captureMethod`,`confidence`,`sensitivity`,`stability`,`futureUtility`,`confirmationLevel`,`isCorrection`,`prohibitedDataDetected`,`contradictionOf`,`status`,`createdAt`,`expiresAt`,`eventDate`,`recurringMonthDay`,`relationCategoryHint`,`displayText`,`supersedesMemoryId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Each bindX index must match the position of its column in createQuery; shifting one column
      // without the others would write values into the wrong columns with no error from SQLite as
      // long as the types are accepted.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryCandidate) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.conversationRef)
        // Enum fields are stored as text through the converter, so the status literals 'PENDING',
        // 'AWAITING_CONFIRMATION' and 'EXPIRED' in the queries below only match if the converter
        // writes those same strings.
        val _tmp: String = __memoryConverters.fromMemoryType(entity.type)
        statement.bindText(3, _tmp)
        statement.bindText(4, entity.proposedSubject)
        statement.bindText(5, entity.proposedPredicate)
        statement.bindText(6, entity.proposedObject)
        statement.bindText(7, entity.sourceText)
        val _tmp_1: String = __memoryConverters.fromCaptureMethod(entity.captureMethod)
        statement.bindText(8, _tmp_1)
        statement.bindDouble(9, entity.confidence)
        val _tmp_2: String = __memoryConverters.fromSensitivity(entity.sensitivity)
        statement.bindText(10, _tmp_2)
        val _tmp_3: String = __memoryConverters.fromStability(entity.stability)
        statement.bindText(11, _tmp_3)
        statement.bindDouble(12, entity.futureUtility)
        val _tmp_4: String = __memoryConverters.fromConfirmationLevel(entity.confirmationLevel)
        statement.bindText(13, _tmp_4)
        // Booleans go in as INTEGER 1 or 0; the read side treats any non-zero value as true, so a
        // row written with 2 elsewhere would still read back as true.
        val _tmp_5: Int = if (entity.isCorrection) 1 else 0
        statement.bindLong(14, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.prohibitedDataDetected) 1 else 0
        statement.bindLong(15, _tmp_6.toLong())
        val _tmpContradictionOf: String? = entity.contradictionOf
        // Nullable fields need a null branch because bindText and bindLong take non-null values; a
        // null contradictionOf becomes SQL NULL, which the read side detects with isNull.
        if (_tmpContradictionOf == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpContradictionOf)
        }
        val _tmp_7: String = __memoryConverters.fromCandidateStatus(entity.status)
        statement.bindText(17, _tmp_7)
        // createdAt and expiresAt are bound as raw longs; emptyStale and markStaleExpired compare
        // expiresAt with the now a caller passes, so both must use the same unit and epoch.
        statement.bindLong(18, entity.createdAt)
        statement.bindLong(19, entity.expiresAt)
        val _tmpEventDate: Long? = entity.eventDate
        if (_tmpEventDate == null) {
          statement.bindNull(20)
        } else {
          statement.bindLong(20, _tmpEventDate)
        }
        val _tmpRecurringMonthDay: String? = entity.recurringMonthDay
        if (_tmpRecurringMonthDay == null) {
          statement.bindNull(21)
        } else {
          statement.bindText(21, _tmpRecurringMonthDay)
        }
        // The converter is only called for a non-null hint; a null hint skips it and binds NULL at
        // index 22.
        val _tmp_8: RelationCategory? = entity.relationCategoryHint
        val _tmp_9: String? = if (_tmp_8 == null) null else __memoryConverters.fromRelationCategory(_tmp_8)
        if (_tmp_9 == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmp_9)
        }
        val _tmpDisplayText: String? = entity.displayText
        if (_tmpDisplayText == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpDisplayText)
        }
        val _tmpSupersedesMemoryId: String? = entity.supersedesMemoryId
        if (_tmpSupersedesMemoryId == null) {
          statement.bindNull(24)
        } else {
          statement.bindText(24, _tmpSupersedesMemoryId)
        }
      }
    }
  }

  /**
   * Runs writable and inside a transaction, so the single insert commits on its own when the block
   * returns.
   */
  public override suspend fun insert(candidate: MemoryCandidate): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryCandidate.insert(_connection, candidate)
  }

  /**
   * Returns the row with this id or null when none exists; read-only and without a transaction.
   */
  public override suspend fun findById(id: String): MemoryCandidate? {
    val _sql: String = "SELECT * FROM memory_candidate WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Placeholder indices are 1-based, so the single id argument goes to index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Columns are resolved by name rather than by position, so the column order of SELECT *
        // does not matter; getColumnIndexOrThrow throws if the table lacks a named column, which
        // surfaces a schema mismatch at read time.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationRef: Int = getColumnIndexOrThrow(_stmt, "conversationRef")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfProposedSubject: Int = getColumnIndexOrThrow(_stmt, "proposedSubject")
        val _columnIndexOfProposedPredicate: Int = getColumnIndexOrThrow(_stmt, "proposedPredicate")
        val _columnIndexOfProposedObject: Int = getColumnIndexOrThrow(_stmt, "proposedObject")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfFutureUtility: Int = getColumnIndexOrThrow(_stmt, "futureUtility")
        val _columnIndexOfConfirmationLevel: Int = getColumnIndexOrThrow(_stmt, "confirmationLevel")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfProhibitedDataDetected: Int = getColumnIndexOrThrow(_stmt, "prohibitedDataDetected")
        val _columnIndexOfContradictionOf: Int = getColumnIndexOrThrow(_stmt, "contradictionOf")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "eventDate")
        val _columnIndexOfRecurringMonthDay: Int = getColumnIndexOrThrow(_stmt, "recurringMonthDay")
        val _columnIndexOfRelationCategoryHint: Int = getColumnIndexOrThrow(_stmt, "relationCategoryHint")
        val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt, "supersedesMemoryId")
        val _result: MemoryCandidate?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationRef: String
          _tmpConversationRef = _stmt.getText(_columnIndexOfConversationRef)
          val _tmpType: MemoryType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __memoryConverters.toMemoryType(_tmp)
          val _tmpProposedSubject: String
          _tmpProposedSubject = _stmt.getText(_columnIndexOfProposedSubject)
          val _tmpProposedPredicate: String
          _tmpProposedPredicate = _stmt.getText(_columnIndexOfProposedPredicate)
          val _tmpProposedObject: String
          _tmpProposedObject = _stmt.getText(_columnIndexOfProposedObject)
          val _tmpSourceText: String
          _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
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
          val _tmpStability: Stability
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfStability)
          _tmpStability = __memoryConverters.toStability(_tmp_3)
          val _tmpFutureUtility: Double
          _tmpFutureUtility = _stmt.getDouble(_columnIndexOfFutureUtility)
          val _tmpConfirmationLevel: ConfirmationLevel
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfConfirmationLevel)
          _tmpConfirmationLevel = __memoryConverters.toConfirmationLevel(_tmp_4)
          val _tmpIsCorrection: Boolean
          val _tmp_5: Int
          // The stored integer is narrowed to Int and compared with 0, giving false only for 0.
          _tmp_5 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_5 != 0
          val _tmpProhibitedDataDetected: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfProhibitedDataDetected).toInt()
          _tmpProhibitedDataDetected = _tmp_6 != 0
          val _tmpContradictionOf: String?
          if (_stmt.isNull(_columnIndexOfContradictionOf)) {
            _tmpContradictionOf = null
          } else {
            _tmpContradictionOf = _stmt.getText(_columnIndexOfContradictionOf)
          }
          val _tmpStatus: CandidateStatus
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __memoryConverters.toCandidateStatus(_tmp_7)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpEventDate: Long?
          if (_stmt.isNull(_columnIndexOfEventDate)) {
            _tmpEventDate = null
          } else {
            _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          }
          val _tmpRecurringMonthDay: String?
          if (_stmt.isNull(_columnIndexOfRecurringMonthDay)) {
            _tmpRecurringMonthDay = null
          } else {
            _tmpRecurringMonthDay = _stmt.getText(_columnIndexOfRecurringMonthDay)
          }
          val _tmpRelationCategoryHint: RelationCategory?
          if (_stmt.isNull(_columnIndexOfRelationCategoryHint)) {
            _tmpRelationCategoryHint = null
          } else {
            val _tmp_8: String = _stmt.getText(_columnIndexOfRelationCategoryHint)
            _tmpRelationCategoryHint = __memoryConverters.toRelationCategory(_tmp_8)
          }
          val _tmpDisplayText: String?
          if (_stmt.isNull(_columnIndexOfDisplayText)) {
            _tmpDisplayText = null
          } else {
            _tmpDisplayText = _stmt.getText(_columnIndexOfDisplayText)
          }
          val _tmpSupersedesMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesMemoryId)) {
            _tmpSupersedesMemoryId = null
          } else {
            _tmpSupersedesMemoryId = _stmt.getText(_columnIndexOfSupersedesMemoryId)
          }
          // Arguments are positional, so their order must follow the MemoryCandidate constructor
          // exactly; two adjacent String or Double fields swapped here would still compile.
          _result = MemoryCandidate(_tmpId,_tmpConversationRef,_tmpType,_tmpProposedSubject,_tmpProposedPredicate,_tmpProposedObject,_tmpSourceText,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpStability,_tmpFutureUtility,_tmpConfirmationLevel,_tmpIsCorrection,_tmpProhibitedDataDetected,_tmpContradictionOf,_tmpStatus,_tmpCreatedAt,_tmpExpiresAt,_tmpEventDate,_tmpRecurringMonthDay,_tmpRelationCategoryHint,_tmpDisplayText,_tmpSupersedesMemoryId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every candidate still open, PENDING or AWAITING_CONFIRMATION, newest first by createdAt;
   * candidates with equal createdAt come back in no fixed order relative to each other.
   */
  public override suspend fun openCandidates(): List<MemoryCandidate> {
    val _sql: String = "SELECT * FROM memory_candidate WHERE status IN ('PENDING','AWAITING_CONFIRMATION') ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationRef: Int = getColumnIndexOrThrow(_stmt, "conversationRef")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfProposedSubject: Int = getColumnIndexOrThrow(_stmt, "proposedSubject")
        val _columnIndexOfProposedPredicate: Int = getColumnIndexOrThrow(_stmt, "proposedPredicate")
        val _columnIndexOfProposedObject: Int = getColumnIndexOrThrow(_stmt, "proposedObject")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfFutureUtility: Int = getColumnIndexOrThrow(_stmt, "futureUtility")
        val _columnIndexOfConfirmationLevel: Int = getColumnIndexOrThrow(_stmt, "confirmationLevel")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfProhibitedDataDetected: Int = getColumnIndexOrThrow(_stmt, "prohibitedDataDetected")
        val _columnIndexOfContradictionOf: Int = getColumnIndexOrThrow(_stmt, "contradictionOf")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "eventDate")
        val _columnIndexOfRecurringMonthDay: Int = getColumnIndexOrThrow(_stmt, "recurringMonthDay")
        val _columnIndexOfRelationCategoryHint: Int = getColumnIndexOrThrow(_stmt, "relationCategoryHint")
        val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt, "supersedesMemoryId")
        val _result: MutableList<MemoryCandidate> = mutableListOf()
        // The loop reads rows until step() returns false, so a table with no open candidates gives
        // an empty list, never null.
        while (_stmt.step()) {
          val _item: MemoryCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationRef: String
          _tmpConversationRef = _stmt.getText(_columnIndexOfConversationRef)
          val _tmpType: MemoryType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __memoryConverters.toMemoryType(_tmp)
          val _tmpProposedSubject: String
          _tmpProposedSubject = _stmt.getText(_columnIndexOfProposedSubject)
          val _tmpProposedPredicate: String
          _tmpProposedPredicate = _stmt.getText(_columnIndexOfProposedPredicate)
          val _tmpProposedObject: String
          _tmpProposedObject = _stmt.getText(_columnIndexOfProposedObject)
          val _tmpSourceText: String
          _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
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
          val _tmpStability: Stability
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfStability)
          _tmpStability = __memoryConverters.toStability(_tmp_3)
          val _tmpFutureUtility: Double
          _tmpFutureUtility = _stmt.getDouble(_columnIndexOfFutureUtility)
          val _tmpConfirmationLevel: ConfirmationLevel
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfConfirmationLevel)
          _tmpConfirmationLevel = __memoryConverters.toConfirmationLevel(_tmp_4)
          val _tmpIsCorrection: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_5 != 0
          val _tmpProhibitedDataDetected: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfProhibitedDataDetected).toInt()
          _tmpProhibitedDataDetected = _tmp_6 != 0
          val _tmpContradictionOf: String?
          if (_stmt.isNull(_columnIndexOfContradictionOf)) {
            _tmpContradictionOf = null
          } else {
            _tmpContradictionOf = _stmt.getText(_columnIndexOfContradictionOf)
          }
          val _tmpStatus: CandidateStatus
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __memoryConverters.toCandidateStatus(_tmp_7)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpEventDate: Long?
          if (_stmt.isNull(_columnIndexOfEventDate)) {
            _tmpEventDate = null
          } else {
            _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          }
          val _tmpRecurringMonthDay: String?
          if (_stmt.isNull(_columnIndexOfRecurringMonthDay)) {
            _tmpRecurringMonthDay = null
          } else {
            _tmpRecurringMonthDay = _stmt.getText(_columnIndexOfRecurringMonthDay)
          }
          val _tmpRelationCategoryHint: RelationCategory?
          if (_stmt.isNull(_columnIndexOfRelationCategoryHint)) {
            _tmpRelationCategoryHint = null
          } else {
            val _tmp_8: String = _stmt.getText(_columnIndexOfRelationCategoryHint)
            _tmpRelationCategoryHint = __memoryConverters.toRelationCategory(_tmp_8)
          }
          val _tmpDisplayText: String?
          if (_stmt.isNull(_columnIndexOfDisplayText)) {
            _tmpDisplayText = null
          } else {
            _tmpDisplayText = _stmt.getText(_columnIndexOfDisplayText)
          }
          val _tmpSupersedesMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesMemoryId)) {
            _tmpSupersedesMemoryId = null
          } else {
            _tmpSupersedesMemoryId = _stmt.getText(_columnIndexOfSupersedesMemoryId)
          }
          _item = MemoryCandidate(_tmpId,_tmpConversationRef,_tmpType,_tmpProposedSubject,_tmpProposedPredicate,_tmpProposedObject,_tmpSourceText,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpStability,_tmpFutureUtility,_tmpConfirmationLevel,_tmpIsCorrection,_tmpProhibitedDataDetected,_tmpContradictionOf,_tmpStatus,_tmpCreatedAt,_tmpExpiresAt,_tmpEventDate,_tmpRecurringMonthDay,_tmpRelationCategoryHint,_tmpDisplayText,_tmpSupersedesMemoryId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status of one candidate; an unknown id matches no row, and the statement then changes
   * nothing and raises no error.
   */
  public override suspend fun updateStatus(id: String, status: CandidateStatus) {
    val _sql: String = "UPDATE memory_candidate SET status = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The status is converted to its stored name so later queries that filter on status
        // literals see it.
        val _tmp: String = __memoryConverters.fromCandidateStatus(status)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records which memory this candidate supersedes; like updateStatus, an unknown id changes
   * nothing.
   */
  public override suspend fun setSupersedes(id: String, supersedesMemoryId: String) {
    val _sql: String = "UPDATE memory_candidate SET supersedesMemoryId = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, supersedesMemoryId)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Keeps the row with its status and other fields but overwrites sourceText and displayText with
   * empty strings; displayText becomes '' rather than NULL, so it reads back as an empty string,
   * not null.
   */
  public override suspend fun emptyContent(id: String) {
    val _sql: String = "UPDATE memory_candidate SET sourceText = '', displayText = '' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blanks the text of every row that is EXPIRED or whose expiresAt is at or before now, whatever
   * its status. Example: now = 1000 blanks a row with expiresAt = 1000 (<= holds) and one with
   * status EXPIRED and expiresAt = 5000, but not a PENDING row with expiresAt = 1001.
   */
  public override suspend fun emptyStale(now: Long) {
    val _sql: String = "UPDATE memory_candidate SET sourceText = '', displayText = '' WHERE status = 'EXPIRED' OR expiresAt <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves only open candidates past their expiry to EXPIRED. Example: with now = 1000, a PENDING
   * row with expiresAt = 999 becomes EXPIRED, while a row in any other status with the same
   * expiresAt keeps its status.
   */
  public override suspend fun markStaleExpired(now: Long) {
    val _sql: String = "UPDATE memory_candidate SET status = 'EXPIRED' WHERE status IN ('PENDING','AWAITING_CONFIRMATION') AND expiresAt <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Runs the interface's default implementation inside one transaction.
  public override suspend fun expireStale(now: Long): Unit = performInTransactionSuspending(__db) {
    // Because this runs inside performInTransactionSuspending, everything the default body writes
    // is committed together, and an exception thrown from it rolls all of it back.
    super.expireStale(now)
  }

  /**
   * Looks for an open candidate with exactly the same type, subject, predicate and object,
   * returning null when there is none.
   */
  public override suspend fun findOpenDuplicate(
    type: MemoryType,
    subject: String,
    predicate: String,
    objectValue: String,
  ): MemoryCandidate? {
    // There is no ORDER BY, so when several open rows match, LIMIT 1 returns whichever SQLite
    // reaches first, not a defined one such as the newest.
    val _sql: String = "SELECT * FROM memory_candidate WHERE type = ? AND proposedSubject = ? AND proposedPredicate = ? AND proposedObject = ? AND status IN ('PENDING','AWAITING_CONFIRMATION') LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The type is bound as its converted name so it matches the text stored by the insert
        // adapter.
        val _tmp: String = __memoryConverters.fromMemoryType(type)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, subject)
        _argIndex = 3
        _stmt.bindText(_argIndex, predicate)
        _argIndex = 4
        _stmt.bindText(_argIndex, objectValue)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfConversationRef: Int = getColumnIndexOrThrow(_stmt, "conversationRef")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfProposedSubject: Int = getColumnIndexOrThrow(_stmt, "proposedSubject")
        val _columnIndexOfProposedPredicate: Int = getColumnIndexOrThrow(_stmt, "proposedPredicate")
        val _columnIndexOfProposedObject: Int = getColumnIndexOrThrow(_stmt, "proposedObject")
        val _columnIndexOfSourceText: Int = getColumnIndexOrThrow(_stmt, "sourceText")
        val _columnIndexOfCaptureMethod: Int = getColumnIndexOrThrow(_stmt, "captureMethod")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfStability: Int = getColumnIndexOrThrow(_stmt, "stability")
        val _columnIndexOfFutureUtility: Int = getColumnIndexOrThrow(_stmt, "futureUtility")
        val _columnIndexOfConfirmationLevel: Int = getColumnIndexOrThrow(_stmt, "confirmationLevel")
        val _columnIndexOfIsCorrection: Int = getColumnIndexOrThrow(_stmt, "isCorrection")
        val _columnIndexOfProhibitedDataDetected: Int = getColumnIndexOrThrow(_stmt, "prohibitedDataDetected")
        val _columnIndexOfContradictionOf: Int = getColumnIndexOrThrow(_stmt, "contradictionOf")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "eventDate")
        val _columnIndexOfRecurringMonthDay: Int = getColumnIndexOrThrow(_stmt, "recurringMonthDay")
        val _columnIndexOfRelationCategoryHint: Int = getColumnIndexOrThrow(_stmt, "relationCategoryHint")
        val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt, "supersedesMemoryId")
        val _result: MemoryCandidate?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpConversationRef: String
          _tmpConversationRef = _stmt.getText(_columnIndexOfConversationRef)
          val _tmpType: MemoryType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          _tmpType = __memoryConverters.toMemoryType(_tmp)
          val _tmpProposedSubject: String
          _tmpProposedSubject = _stmt.getText(_columnIndexOfProposedSubject)
          val _tmpProposedPredicate: String
          _tmpProposedPredicate = _stmt.getText(_columnIndexOfProposedPredicate)
          val _tmpProposedObject: String
          _tmpProposedObject = _stmt.getText(_columnIndexOfProposedObject)
          val _tmpSourceText: String
          _tmpSourceText = _stmt.getText(_columnIndexOfSourceText)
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
          val _tmpStability: Stability
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfStability)
          _tmpStability = __memoryConverters.toStability(_tmp_3)
          val _tmpFutureUtility: Double
          _tmpFutureUtility = _stmt.getDouble(_columnIndexOfFutureUtility)
          val _tmpConfirmationLevel: ConfirmationLevel
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfConfirmationLevel)
          _tmpConfirmationLevel = __memoryConverters.toConfirmationLevel(_tmp_4)
          val _tmpIsCorrection: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfIsCorrection).toInt()
          _tmpIsCorrection = _tmp_5 != 0
          val _tmpProhibitedDataDetected: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfProhibitedDataDetected).toInt()
          _tmpProhibitedDataDetected = _tmp_6 != 0
          val _tmpContradictionOf: String?
          if (_stmt.isNull(_columnIndexOfContradictionOf)) {
            _tmpContradictionOf = null
          } else {
            _tmpContradictionOf = _stmt.getText(_columnIndexOfContradictionOf)
          }
          val _tmpStatus: CandidateStatus
          val _tmp_7: String
          _tmp_7 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __memoryConverters.toCandidateStatus(_tmp_7)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpExpiresAt: Long
          _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          val _tmpEventDate: Long?
          if (_stmt.isNull(_columnIndexOfEventDate)) {
            _tmpEventDate = null
          } else {
            _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          }
          val _tmpRecurringMonthDay: String?
          if (_stmt.isNull(_columnIndexOfRecurringMonthDay)) {
            _tmpRecurringMonthDay = null
          } else {
            _tmpRecurringMonthDay = _stmt.getText(_columnIndexOfRecurringMonthDay)
          }
          val _tmpRelationCategoryHint: RelationCategory?
          if (_stmt.isNull(_columnIndexOfRelationCategoryHint)) {
            _tmpRelationCategoryHint = null
          } else {
            val _tmp_8: String = _stmt.getText(_columnIndexOfRelationCategoryHint)
            _tmpRelationCategoryHint = __memoryConverters.toRelationCategory(_tmp_8)
          }
          val _tmpDisplayText: String?
          if (_stmt.isNull(_columnIndexOfDisplayText)) {
            _tmpDisplayText = null
          } else {
            _tmpDisplayText = _stmt.getText(_columnIndexOfDisplayText)
          }
          val _tmpSupersedesMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesMemoryId)) {
            _tmpSupersedesMemoryId = null
          } else {
            _tmpSupersedesMemoryId = _stmt.getText(_columnIndexOfSupersedesMemoryId)
          }
          _result = MemoryCandidate(_tmpId,_tmpConversationRef,_tmpType,_tmpProposedSubject,_tmpProposedPredicate,_tmpProposedObject,_tmpSourceText,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpStability,_tmpFutureUtility,_tmpConfirmationLevel,_tmpIsCorrection,_tmpProhibitedDataDetected,_tmpContradictionOf,_tmpStatus,_tmpCreatedAt,_tmpExpiresAt,_tmpEventDate,_tmpRecurringMonthDay,_tmpRelationCategoryHint,_tmpDisplayText,_tmpSupersedesMemoryId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The list is empty because this DAO creates its own MemoryConverters instance instead of
   * receiving one from the database.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
