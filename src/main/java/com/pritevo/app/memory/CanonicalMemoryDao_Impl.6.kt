package com.pritevo.app.memory

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/**
 * Maps CanonicalMemory to the `canonical_memory` table. Writes bind thirty fields by position, and
 * reads look columns up by name, then rebuild each entity through MemoryConverters.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class CanonicalMemoryDao_Impl(
  __db: RoomDatabase,
) : CanonicalMemoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCanonicalMemory: EntityInsertAdapter<CanonicalMemory>

  /**
   * One converter instance serves the insert adapter, the update adapter and every read, so enum
   * and list columns are written and read back through the same mapping.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  private val __updateAdapterOfCanonicalMemory: EntityDeleteOrUpdateAdapter<CanonicalMemory>
  init {
    this.__db = __db
    this.__insertAdapterOfCanonicalMemory = object : EntityInsertAdapter<CanonicalMemory>() {
      // OR REPLACE means that when this row conflicts with an existing row on a unique or primary
      // key constraint, SQLite deletes the existing row and inserts this one, instead of failing.
      // The thirty placeholders are positional, so bind index n must match the n-th column in this
      // list; for example, index 22 is `embedding` and index 30 is `displayText`.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `canonical_memory` (`id`,`type`,`namespace`,`subject`,`predicate`,`objectValue`,`personId`,`summary`,`sourceConversationRef`,`sourceTextHash`,`captureMethod`,`confidence`,`sensitivity`,`confirmationLevel`,`stability`,`consentStatus`,`validFrom`,`validUntil`,`lastConfirmedAt`,`importance`,`tags`,`embedding`,`recurringMonthDay`,`eventDate`,`retrievalEnabled`,`status`,`supersedesMemoryId`,`createdAt`,`updatedAt`,`displayText`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CanonicalMemory) {
        statement.bindText(1, entity.id)
        // Enum-typed fields are stored as the text that MemoryConverters produces, so queries that
        // compare these columns to literals depend on that text.
        val _tmp: String = __memoryConverters.fromMemoryType(entity.type)
        statement.bindText(2, _tmp)
        statement.bindText(3, entity.namespace)
        statement.bindText(4, entity.subject)
        statement.bindText(5, entity.predicate)
        statement.bindText(6, entity.objectValue)
        val _tmpPersonId: String? = entity.personId
        if (_tmpPersonId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPersonId)
        }
        statement.bindText(8, entity.summary)
        val _tmpSourceConversationRef: String? = entity.sourceConversationRef
        if (_tmpSourceConversationRef == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceConversationRef)
        }
        statement.bindText(10, entity.sourceTextHash)
        val _tmp_1: String = __memoryConverters.fromCaptureMethod(entity.captureMethod)
        statement.bindText(11, _tmp_1)
        statement.bindDouble(12, entity.confidence)
        val _tmp_2: String = __memoryConverters.fromSensitivity(entity.sensitivity)
        statement.bindText(13, _tmp_2)
        val _tmp_3: String = __memoryConverters.fromConfirmationLevel(entity.confirmationLevel)
        statement.bindText(14, _tmp_3)
        val _tmp_4: String = __memoryConverters.fromStability(entity.stability)
        statement.bindText(15, _tmp_4)
        val _tmp_5: String = __memoryConverters.fromConsentStatus(entity.consentStatus)
        statement.bindText(16, _tmp_5)
        // Timestamps and dates are bound as 64-bit integers and read back with getLong, so they
        // keep their full Long range.
        statement.bindLong(17, entity.validFrom)
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpValidUntil)
        }
        statement.bindLong(19, entity.lastConfirmedAt)
        statement.bindDouble(20, entity.importance)
        val _tmp_6: String = __memoryConverters.fromTags(entity.tags)
        statement.bindText(21, _tmp_6)
        // A null result from fromEmbedding is stored as SQL NULL. Only those rows can be returned
        // by activeWithoutEmbedding, which filters on `embedding IS NULL`.
        val _tmp_7: String? = __memoryConverters.fromEmbedding(entity.embedding)
        if (_tmp_7 == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmp_7)
        }
        val _tmpRecurringMonthDay: String? = entity.recurringMonthDay
        if (_tmpRecurringMonthDay == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpRecurringMonthDay)
        }
        val _tmpEventDate: Long? = entity.eventDate
        if (_tmpEventDate == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpEventDate)
        }
        // The boolean is stored as the integer 1 or 0, because SQLite has no boolean type. On
        // read, any nonzero value becomes true.
        val _tmp_8: Int = if (entity.retrievalEnabled) 1 else 0
        statement.bindLong(25, _tmp_8.toLong())
        val _tmp_9: String = __memoryConverters.fromCanonicalStatus(entity.status)
        statement.bindText(26, _tmp_9)
        val _tmpSupersedesMemoryId: String? = entity.supersedesMemoryId
        if (_tmpSupersedesMemoryId == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpSupersedesMemoryId)
        }
        statement.bindLong(28, entity.createdAt)
        statement.bindLong(29, entity.updatedAt)
        val _tmpDisplayText: String? = entity.displayText
        if (_tmpDisplayText == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpDisplayText)
        }
      }
    }
    // Binds the same thirty columns in the same order as the insert adapter. Any column added to
    // one adapter must be added to the other, and the WHERE id placeholder must stay last.
    this.__updateAdapterOfCanonicalMemory = object : EntityDeleteOrUpdateAdapter<CanonicalMemory>() {
      // OR ABORT makes a constraint violation fail this one statement and undo its changes,
      // without rolling back earlier statements in the same transaction. Unlike the insert's OR
      // REPLACE, it never deletes a conflicting row.
      protected override fun createQuery(): String = "UPDATE OR ABORT `canonical_memory` SET `id` = ?,`type` = ?,`namespace` = ?,`subject` = ?,`predicate` = ?,`objectValue` = ?,`personId` = ?,`summary` = ?,`sourceConversationRef` = ?,`sourceTextHash` = ?,`captureMethod` = ?,`confidence` = ?,`sensitivity` = ?,`confirmationLevel` = ?,`stability` = ?,`consentStatus` = ?,`validFrom` = ?,`validUntil` = ?,`lastConfirmedAt` = ?,`importance` = ?,`tags` = ?,`embedding` = ?,`recurringMonthDay` = ?,`eventDate` = ?,`retrievalEnabled` = ?,`status` = ?,`supersedesMemoryId` = ?,`createdAt` = ?,`updatedAt` = ?,`displayText` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CanonicalMemory) {
        statement.bindText(1, entity.id)
        val _tmp: String = __memoryConverters.fromMemoryType(entity.type)
        statement.bindText(2, _tmp)
        statement.bindText(3, entity.namespace)
        statement.bindText(4, entity.subject)
        statement.bindText(5, entity.predicate)
        statement.bindText(6, entity.objectValue)
        val _tmpPersonId: String? = entity.personId
        if (_tmpPersonId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPersonId)
        }
        statement.bindText(8, entity.summary)
        val _tmpSourceConversationRef: String? = entity.sourceConversationRef
        if (_tmpSourceConversationRef == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceConversationRef)
        }
        statement.bindText(10, entity.sourceTextHash)
        val _tmp_1: String = __memoryConverters.fromCaptureMethod(entity.captureMethod)
        statement.bindText(11, _tmp_1)
        statement.bindDouble(12, entity.confidence)
        val _tmp_2: String = __memoryConverters.fromSensitivity(entity.sensitivity)
        statement.bindText(13, _tmp_2)
        val _tmp_3: String = __memoryConverters.fromConfirmationLevel(entity.confirmationLevel)
        statement.bindText(14, _tmp_3)
        val _tmp_4: String = __memoryConverters.fromStability(entity.stability)
        statement.bindText(15, _tmp_4)
        val _tmp_5: String = __memoryConverters.fromConsentStatus(entity.consentStatus)
        statement.bindText(16, _tmp_5)
        statement.bindLong(17, entity.validFrom)
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpValidUntil)
        }
        statement.bindLong(19, entity.lastConfirmedAt)
        statement.bindDouble(20, entity.importance)
        val _tmp_6: String = __memoryConverters.fromTags(entity.tags)
        statement.bindText(21, _tmp_6)
        // The embedding is handled as on insert: a null converter result is stored as NULL, which
        // is what activeWithoutEmbedding selects.
        val _tmp_7: String? = __memoryConverters.fromEmbedding(entity.embedding)
        if (_tmp_7 == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmp_7)
        }
        val _tmpRecurringMonthDay: String? = entity.recurringMonthDay
        if (_tmpRecurringMonthDay == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpRecurringMonthDay)
        }
        val _tmpEventDate: Long? = entity.eventDate
        if (_tmpEventDate == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpEventDate)
        }
        val _tmp_8: Int = if (entity.retrievalEnabled) 1 else 0
        statement.bindLong(25, _tmp_8.toLong())
        val _tmp_9: String = __memoryConverters.fromCanonicalStatus(entity.status)
        statement.bindText(26, _tmp_9)
        val _tmpSupersedesMemoryId: String? = entity.supersedesMemoryId
        if (_tmpSupersedesMemoryId == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpSupersedesMemoryId)
        }
        statement.bindLong(28, entity.createdAt)
        statement.bindLong(29, entity.updatedAt)
        val _tmpDisplayText: String? = entity.displayText
        if (_tmpDisplayText == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpDisplayText)
        }
        // The id is bound a second time for the WHERE clause, at index 31 after the thirty SET
        // values. SET `id` and WHERE `id` take the same value, so this update can never change a
        // row's id. It only overwrites the other columns of the row whose id matches, and if no
        // row has that id nothing changes.
        statement.bindText(31, entity.id)
      }
    }
  }

  // Runs the activeByTag query on the given connection and maps every row to a CanonicalMemory.
  private fun activeByTagQuery(_sql: String, tag: String, _connection: SQLiteConnection): List<CanonicalMemory> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The tag fills the first placeholder, so the query passed in must have it as parameter 1.
      // The query must also return every column looked up below.
      _stmt.bindText(_argIndex, tag)
      // Column positions are looked up by name once, before the row loop. A result set that lacks
      // any of these columns throws here, before any row is read.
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
      // step() returns false once there are no more rows, so a query that matches nothing yields
      // an empty list rather than null.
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
        // Any nonzero stored value counts as enabled, not only 1.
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
        // The arguments are positional, so their order must follow CanonicalMemory's constructor
        // parameters exactly. Swapping two fields of the same type, such as createdAt and
        // updatedAt, would compile but store the values the wrong way round.
        _item =
            CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        _result.add(_item)
      }
      return _result
    } finally {
      // The statement is closed even when binding, a converter or a column lookup throws, so a
      // failed read does not leave it open on the connection.
      _stmt.close()
    }
  }

  /**
   * Returns up to `limit` active memories whose embedding column is NULL.
   */
  public override suspend fun activeWithoutEmbedding(limit: Int): List<CanonicalMemory> {
    // The query matches only if the literal 'ACTIVE' equals the text that fromCanonicalStatus
    // stores for the active status. There is no ORDER BY, so which rows fill the limit is not
    // defined. A limit of 0 returns an empty list, and a negative limit means no limit in SQLite.
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND embedding IS NULL LIMIT ?"
    // The two flags run the block on a read-only connection and outside a transaction, so the
    // statement must not write.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind parameters start at 1, while the column indexes returned by getColumnIndexOrThrow
        // start at 0. The limit is therefore parameter 1 even though `id` may be column 0.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Each column is resolved by name once, and a missing column throws before any row is
        // read. `SELECT *` keeps all of them present as long as the table has them.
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
        // The loop stops when step() returns false. When no row matches, the empty list is
        // returned.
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
          // The arguments are passed by position and must follow the order of CanonicalMemory's
          // constructor. Fields of the same type, such as subject and predicate, would compile
          // when swapped.
          _item =
              CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed on every path, including exceptions thrown inside the loop.
        _stmt.close()
      }
    }
  }
}
