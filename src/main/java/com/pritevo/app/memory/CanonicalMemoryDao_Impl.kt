/*
 * Persists CanonicalMemory records in the SQLite table canonical_memory and reads them back,
 * mapping thirty columns to and from entity fields. Writes run on a writer connection inside a
 * transaction. They go either through the two statement adapters built once in init or through
 * fixed UPDATE statements that toggle retrieval, soft-delete or wipe rows. Each read prepares a
 * SELECT, binds its arguments, resolves every column index by name, steps through the rows and
 * closes the statement in a finally block. One MemoryConverters instance serves every write and
 * read, so the text it produces for status and tags decides which rows the literal 'ACTIVE' and
 * 'DELETED' filters and the LIKE tag search match.
 */
package com.pritevo.app.memory

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room implementation of CanonicalMemoryDao. The insert and update adapters bind a
 * CanonicalMemory to the columns of the `canonical_memory` table.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName"])
public class CanonicalMemoryDao_Impl(
  __db: RoomDatabase,
) : CanonicalMemoryDao {
  /**
   * Database that every method passes to performSuspending or performInTransactionSuspending; the
   * connection each block receives is used only inside that block and never kept in a field.
   */
  private val __db: RoomDatabase

  /**
   * Converts the enum-like fields, the tag list and the embedding to stored text and back. The
   * same instance serves both adapters and every reader, so text written by a fromX method is
   * always read back by the matching toX method. If a pair stops round-tripping, rows already
   * stored will load with different values.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  /**
   * Holds the INSERT statement text and binds an entity into its thirty placeholders; insert hands
   * it a connection and the entity, and the adapter prepares, binds and executes the statement on
   * that connection.
   */
  private val __insertAdapterOfCanonicalMemory: EntityInsertAdapter<CanonicalMemory>

  /**
   * Holds the UPDATE statement keyed by id and binds an entity into it; update calls its handle
   * method, which executes the statement and reports how many rows changed.
   */
  private val __updateAdapterOfCanonicalMemory: EntityDeleteOrUpdateAdapter<CanonicalMemory>
  /**
   * The fields above are declared without values, so init must assign each one before the
   * constructor returns. __memoryConverters already holds its value here, because its initializer
   * sits above this block and Kotlin runs property initializers and init blocks in source order.
   */
  init {
    // The constructor parameter has the same name as the field, so this. is needed to reach the
    // field rather than the parameter.
    this.__db = __db
    // The anonymous adapter keeps a reference to this DAO and reads __memoryConverters each time
    // bind runs, so conversions happen when a row is written, not when the adapter is built.
    this.__insertAdapterOfCanonicalMemory = object : EntityInsertAdapter<CanonicalMemory>() {
      // Column order in this list fixes the placeholder numbers: id is 1, type 2 and so on up to
      // displayText at 30, and bind below must use the same numbers. OR ABORT means a constraint
      // failure, such as a clash on a unique column, stops this statement, undoes its own changes
      // and throws, and the transaction around insert then rolls back.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `canonical_memory` (`id`,`type`,`namespace`,`subject`,`predicate`,`objectValue`,`personId`,`summary`,`sourceConversationRef`,`sourceTextHash`,`captureMethod`,`confidence`,`sensitivity`,`confirmationLevel`,`stability`,`consentStatus`,`validFrom`,`validUntil`,`lastConfirmedAt`,`importance`,`tags`,`embedding`,`recurringMonthDay`,`eventDate`,`retrievalEnabled`,`status`,`supersedesMemoryId`,`createdAt`,`updatedAt`,`displayText`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list, so confidence, the twelfth column, is
      // bound with bindDouble(12). Each nullable field gets an explicit null test, because
      // bindText and bindLong take non-null values while bindNull is what stores SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: CanonicalMemory) {
        // The id is bound as text with no null test because the entity field is non-null; the
        // update adapter binds the same value at both 1 and 31.
        statement.bindText(1, entity.id)
        // The converted text, not the object, reaches the statement, and readers turn it back with
        // toMemoryType. Every MemoryType must therefore convert to a distinct text, or two types
        // would load as the same one.
        val _tmpType: String = __memoryConverters.fromMemoryType(entity.type)
        statement.bindText(2, _tmpType)
        // namespace, subject, predicate and objectValue are non-null strings bound exactly as
        // given. activeByNamespace, findActiveByTriplet and findActiveContradicting compare these
        // columns with SQL = or !=, so any normalisation of spelling must happen before insert.
        statement.bindText(3, entity.namespace)
        statement.bindText(4, entity.subject)
        statement.bindText(5, entity.predicate)
        statement.bindText(6, entity.objectValue)
        // personId may be null. A NULL stored here never equals any argument in
        // findActiveByPerson, so a memory without a person is reachable only through queries that
        // do not filter on personId.
        val _tmpPersonId: String? = entity.personId
        if (_tmpPersonId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPersonId)
        }
        // summary is non-null text; wipe later overwrites it with an empty string rather than
        // NULL, which keeps this column non-null for every reader.
        statement.bindText(8, entity.summary)
        val _tmpSourceConversationRef: String? = entity.sourceConversationRef
        if (_tmpSourceConversationRef == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceConversationRef)
        }
        // sourceTextHash is bound as given with no conversion; wipe leaves this column unchanged.
        statement.bindText(10, entity.sourceTextHash)
        val _tmpCaptureMethod: String = __memoryConverters.fromCaptureMethod(entity.captureMethod)
        statement.bindText(11, _tmpCaptureMethod)
        // confidence, and importance at 20, are stored as SQLite REAL values through bindDouble;
        // readers use getDouble, so the Double comes back as it was written.
        statement.bindDouble(12, entity.confidence)
        val _tmpSensitivity: String = __memoryConverters.fromSensitivity(entity.sensitivity)
        statement.bindText(13, _tmpSensitivity)
        val _tmpConfirmationLevel: String = __memoryConverters.fromConfirmationLevel(entity.confirmationLevel)
        statement.bindText(14, _tmpConfirmationLevel)
        val _tmpStability: String = __memoryConverters.fromStability(entity.stability)
        statement.bindText(15, _tmpStability)
        val _tmpConsentStatus: String = __memoryConverters.fromConsentStatus(entity.consentStatus)
        statement.bindText(16, _tmpConsentStatus)
        // validFrom is a non-null Long. validUntil, next, is nullable and stored as NULL when
        // absent, which readers map back to null rather than to 0.
        statement.bindLong(17, entity.validFrom)
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpValidUntil)
        }
        // lastConfirmedAt is a non-null Long written exactly as the caller set it; this adapter
        // stamps no time of its own.
        statement.bindLong(19, entity.lastConfirmedAt)
        statement.bindDouble(20, entity.importance)
        // tags become one text value through fromTags. activeByTag searches this text with LIKE,
        // so the separators and quoting that fromTags uses decide what a tag search can match.
        val _tmpTags: String = __memoryConverters.fromTags(entity.tags)
        statement.bindText(21, _tmpTags)
        // The embedding list goes through fromEmbedding even when it is null, and the column
        // becomes NULL exactly when the converter returns null. activeWithoutEmbedding selects
        // rows on that NULL.
        val _tmpEmbedding: List<Float>? = entity.embedding
        val _tmpEmbeddingText: String? = __memoryConverters.fromEmbedding(_tmpEmbedding)
        if (_tmpEmbeddingText == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpEmbeddingText)
        }
        // recurringMonthDay is stored as the caller's text, with no parsing or validation at this
        // point.
        val _tmpRecurringMonthDay: String? = entity.recurringMonthDay
        if (_tmpRecurringMonthDay == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpRecurringMonthDay)
        }
        // eventDate is a nullable Long, stored either as NULL or as an integer.
        val _tmpEventDate: Long? = entity.eventDate
        if (_tmpEventDate == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpEventDate)
        }
        // The column stores no boolean type here: true is written as 1 and false as 0. The queries
        // that filter on retrievalEnabled = 1 rely on true being written as exactly 1 rather than
        // some other non-zero value.
        val _tmp: Int = if (entity.retrievalEnabled) 1 else 0
        statement.bindLong(25, _tmp.toLong())
        // status is stored as converter text, and several queries compare it with the literals
        // 'ACTIVE' and 'DELETED'. Those literals must equal what fromCanonicalStatus returns for
        // the matching statuses, or those queries return no rows without any error.
        val _tmpStatus: String = __memoryConverters.fromCanonicalStatus(entity.status)
        statement.bindText(26, _tmpStatus)
        // supersedesMemoryId is nullable text bound as given; no lookup of the referenced row
        // happens here.
        val _tmpSupersedesMemoryId: String? = entity.supersedesMemoryId
        if (_tmpSupersedesMemoryId == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpSupersedesMemoryId)
        }
        // createdAt and updatedAt are written as given. The update adapter overwrites createdAt as
        // well, so callers must carry the original value forward in the entity they pass.
        statement.bindLong(28, entity.createdAt)
        statement.bindLong(29, entity.updatedAt)
        // displayText is the last column, placeholder 30, and may be null.
        val _tmpDisplayText: String? = entity.displayText
        if (_tmpDisplayText == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpDisplayText)
        }
      }
    }
    // Binds the same thirty columns in the same order as the insert adapter, then binds the id
    // again for the WHERE clause.
    this.__updateAdapterOfCanonicalMemory = object : EntityDeleteOrUpdateAdapter<CanonicalMemory>() {
      // SET lists every column, id included, and WHERE id = ? picks the row, giving 31
      // placeholders. Because 1 and 31 receive the same entity.id, the id never changes, and an id
      // with no row updates nothing and raises no error. OR ABORT makes a constraint failure throw
      // and undo this statement.
      protected override fun createQuery(): String = "UPDATE OR ABORT `canonical_memory` SET `id` = ?,`type` = ?,`namespace` = ?,`subject` = ?,`predicate` = ?,`objectValue` = ?,`personId` = ?,`summary` = ?,`sourceConversationRef` = ?,`sourceTextHash` = ?,`captureMethod` = ?,`confidence` = ?,`sensitivity` = ?,`confirmationLevel` = ?,`stability` = ?,`consentStatus` = ?,`validFrom` = ?,`validUntil` = ?,`lastConfirmedAt` = ?,`importance` = ?,`tags` = ?,`embedding` = ?,`recurringMonthDay` = ?,`eventDate` = ?,`retrievalEnabled` = ?,`status` = ?,`supersedesMemoryId` = ?,`createdAt` = ?,`updatedAt` = ?,`displayText` = ? WHERE `id` = ?"

      // Placeholders 1 to 30 mirror the insert bind exactly. A column added to the table must be
      // added to both SQL strings and both bind methods with matching numbers, or values land in
      // the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CanonicalMemory) {
        // The id bound here sets the id column to its current value; the copy that selects the row
        // is bound again at 31.
        statement.bindText(1, entity.id)
        // type is converted again on every update, so a changed converter rewrites the stored text
        // of any row updated afterwards.
        val _tmpType: String = __memoryConverters.fromMemoryType(entity.type)
        statement.bindText(2, _tmpType)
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
        // sourceTextHash is overwritten with the entity's value; the stored hash is not kept.
        statement.bindText(10, entity.sourceTextHash)
        val _tmpCaptureMethod: String = __memoryConverters.fromCaptureMethod(entity.captureMethod)
        statement.bindText(11, _tmpCaptureMethod)
        statement.bindDouble(12, entity.confidence)
        val _tmpSensitivity: String = __memoryConverters.fromSensitivity(entity.sensitivity)
        statement.bindText(13, _tmpSensitivity)
        val _tmpConfirmationLevel: String = __memoryConverters.fromConfirmationLevel(entity.confirmationLevel)
        statement.bindText(14, _tmpConfirmationLevel)
        val _tmpStability: String = __memoryConverters.fromStability(entity.stability)
        statement.bindText(15, _tmpStability)
        val _tmpConsentStatus: String = __memoryConverters.fromConsentStatus(entity.consentStatus)
        statement.bindText(16, _tmpConsentStatus)
        statement.bindLong(17, entity.validFrom)
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpValidUntil)
        }
        // Every column is overwritten, lastConfirmedAt included. Passing an entity read earlier
        // therefore reverts any field that another write changed since that read.
        statement.bindLong(19, entity.lastConfirmedAt)
        statement.bindDouble(20, entity.importance)
        // The tag list is rewritten in full from the entity; one tag cannot be updated on its own.
        val _tmpTags: String = __memoryConverters.fromTags(entity.tags)
        statement.bindText(21, _tmpTags)
        val _tmpEmbedding: List<Float>? = entity.embedding
        // A null embedding in the entity clears a stored embedding to NULL, which puts an active
        // row back into the results of activeWithoutEmbedding.
        val _tmpEmbeddingText: String? = __memoryConverters.fromEmbedding(_tmpEmbedding)
        if (_tmpEmbeddingText == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpEmbeddingText)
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
        // Same 0/1 encoding as in the insert bind, so updated rows keep matching or failing
        // retrievalEnabled = 1 correctly.
        val _tmp: Int = if (entity.retrievalEnabled) 1 else 0
        statement.bindLong(25, _tmp.toLong())
        // Changing status through this adapter moves a row into or out of every query that tests
        // 'ACTIVE'; softDelete and wipe change status without needing an entity.
        val _tmpStatus: String = __memoryConverters.fromCanonicalStatus(entity.status)
        statement.bindText(26, _tmpStatus)
        val _tmpSupersedesMemoryId: String? = entity.supersedesMemoryId
        if (_tmpSupersedesMemoryId == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpSupersedesMemoryId)
        }
        statement.bindLong(28, entity.createdAt)
        // updatedAt comes from the entity, not from a clock, so a caller that leaves it unchanged
        // keeps the old timestamp.
        statement.bindLong(29, entity.updatedAt)
        val _tmpDisplayText: String? = entity.displayText
        if (_tmpDisplayText == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpDisplayText)
        }
        // The WHERE placeholder is bound last because it follows every SET placeholder in the SQL
        // text.
        statement.bindText(31, entity.id)
      }
    }
  }

  /**
   * The arguments false, true request a writer connection and a transaction, so an insert that
   * throws leaves the table unchanged. Nothing is returned, since the caller already holds
   * entity.id.
   */
  public override suspend fun insert(memory: CanonicalMemory): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCanonicalMemory.insert(_connection, memory)
  }

  /**
   * handle reports how many rows changed, but that count is discarded. An update of an unknown id
   * therefore completes normally with nothing written.
   */
  public override suspend fun update(memory: CanonicalMemory): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCanonicalMemory.handle(_connection, memory)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun updateIfActive(memory: CanonicalMemory): Boolean = performInTransactionSuspending(__db) {
    // The default body runs with this DAO as receiver, so every DAO method it calls joins the open
    // transaction. If any of them throws, all of its writes roll back; otherwise the Boolean it
    // returns is passed through unchanged.
    super.updateIfActive(memory)
  }

  /**
   * Looks up one row by id regardless of status or retrievalEnabled, so soft-deleted and wiped
   * rows are found as well.
   */
  override suspend fun findById(id: String): CanonicalMemory? {
    val _sql: String = "SELECT * FROM canonical_memory WHERE id = ?"
    // true, false requests a read-only connection and no transaction; the method runs a single
    // SELECT, which sees one consistent state on its own.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholder numbering starts at 1; this query has one placeholder, so the index never
      // advances.
      var _argIndex: Int = 1
      try {
        // The id is bound as text; an id that matches no row makes the first step return false.
        _stmt.bindText(_argIndex, id)
        // Indexes are resolved by name once, before any row is read, so the column order of SELECT
        // * need not match the constructor order. getColumnIndexOrThrow throws if the result lacks
        // a column the entity needs.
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
        // The result is declared without a value and assigned on both branches below, so the
        // compiler checks that every path sets it.
        val _result: CanonicalMemory?
        if (_stmt.step()) {
          val _tmpId: String
          // Non-null columns are read with getText and no isNull test, because the adapters and
          // wipe always write text to them, never NULL.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: MemoryType
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfType)
          // The stored text goes back through toMemoryType; what happens to text the converter
          // does not recognise is decided by the converter, not here.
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
          // toTags rebuilds the list from the single text that fromTags produced when the row was
          // written.
          _tmpTags = __memoryConverters.toTags(_tmp_6)
          val _tmpEmbedding: List<Float>?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
          }
          // toEmbedding receives null when the column is NULL, so the converter decides the
          // field's value for rows that have no embedding.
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
          // The integer is read as a Long and narrowed to Int. Any non-zero value counts as true,
          // so 1 gives true and 0 gives false.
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
          // The arguments are positional, so they must follow CanonicalMemory's parameter order.
          // Several neighbouring parameters share a type, such as subject, predicate and
          // objectValue as Strings, so a reordered constructor would still compile but fill the
          // wrong fields.
          _result = CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        } else {
          // When no row matches, the nullable result is null rather than an exception.
          _result = null
        }
        // The labelled return makes _result the value of the performSuspending block; the finally
        // below still runs before the block exits.
        return@performSuspending _result
      } finally {
        // Closing in finally releases the prepared statement even when a getter or a converter
        // throws partway through a row.
        _stmt.close()
      }
    }
  }

  /**
   * Finds an active memory whose subject, predicate and objectValue all equal the arguments.
   * retrievalEnabled is not checked, so rows with retrieval disabled still count as matches.
   */
  override suspend fun findActiveByTriplet(
    subject: String,
    predicate: String,
    objectValue: String,
  ): CanonicalMemory? {
    // LIMIT 1 with no ORDER BY means that, if several active rows share the three values, which
    // one comes back is not fixed.
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND subject = ? AND predicate = ? AND objectValue = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Arguments are bound in the order their placeholders appear: subject 1, predicate 2,
        // objectValue 3. Swapping two of these calls would search the wrong columns without any
        // error.
        _stmt.bindText(_argIndex, subject)
        _argIndex = 2
        _stmt.bindText(_argIndex, predicate)
        _argIndex = 3
        _stmt.bindText(_argIndex, objectValue)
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
          // retrievalEnabled is read back for the caller even though the query did not filter on
          // it, so a returned row can have it false.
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
          // The object is built only after every column of the row has been read, so no partly
          // filled entity escapes if a converter throws midway.
          _result = CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every active row that shares subject and predicate with a candidate but holds a
   * different objectValue. With active rows (A, likes, tea) and (A, likes, coffee), a call with A,
   * likes, tea returns only the coffee row, and a call with A, likes, milk returns both.
   */
  public override suspend fun findActiveContradicting(
    subject: String,
    predicate: String,
    excludingObjectValue: String,
  ): List<CanonicalMemory> {
    // objectValue != ? drops the row equal to the argument. objectValue is always written as
    // non-null text, so the NULL case of != does not arise for rows written through this class.
    // retrievalEnabled is not filtered.
    val _sql: String =
        "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND subject = ? AND predicate = ? AND objectValue != ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, subject)
        _argIndex = 2
        _stmt.bindText(_argIndex, predicate)
        _argIndex = 3
        // excludingObjectValue fills the third placeholder, the one used by the != comparison.
        _stmt.bindText(_argIndex, excludingObjectValue)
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
        // The list starts empty, so a query with no match returns an empty list, never null.
        val _result: MutableList<CanonicalMemory> = mutableListOf()
        // Loops until step returns false, turning each row into one entity; with no ORDER BY, the
        // list order is whatever SQLite produces.
        while (_stmt.step()) {
          val _item: CanonicalMemory
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: MemoryType
          // The converter is applied directly to the result of getText; other readers do the same
          // conversion through a temporary variable.
          _tmpType = __memoryConverters.toMemoryType(_stmt.getText(_columnIndexOfType))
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
          _tmpCaptureMethod = __memoryConverters.toCaptureMethod(_stmt.getText(_columnIndexOfCaptureMethod))
          val _tmpConfidence: Double
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          val _tmpSensitivity: Sensitivity
          _tmpSensitivity = __memoryConverters.toSensitivity(_stmt.getText(_columnIndexOfSensitivity))
          val _tmpConfirmationLevel: ConfirmationLevel
          _tmpConfirmationLevel = __memoryConverters.toConfirmationLevel(_stmt.getText(_columnIndexOfConfirmationLevel))
          val _tmpStability: Stability
          _tmpStability = __memoryConverters.toStability(_stmt.getText(_columnIndexOfStability))
          val _tmpConsentStatus: ConsentStatus
          _tmpConsentStatus = __memoryConverters.toConsentStatus(_stmt.getText(_columnIndexOfConsentStatus))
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
          _tmpTags = __memoryConverters.toTags(_stmt.getText(_columnIndexOfTags))
          val _tmpEmbedding: List<Float>?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEmbedding)
          }
          _tmpEmbedding = __memoryConverters.toEmbedding(_tmp)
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRetrievalEnabled).toInt()
          _tmpRetrievalEnabled = _tmp_1 != 0
          val _tmpStatus: CanonicalStatus
          _tmpStatus = __memoryConverters.toCanonicalStatus(_stmt.getText(_columnIndexOfStatus))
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
          // _item is a fresh object on each pass, assigned once the row's thirty columns are read,
          // so list elements never share state.
          _item =
              CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
          _result.add(_item)
        }
        // As the last expression of try, the list becomes the block's result; finally closes the
        // statement after that expression is evaluated.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns active, retrieval-enabled rows tied to one personId. Rows whose personId is NULL never
   * match, because NULL = ? is never true in SQL.
   */
  public override suspend fun findActiveByPerson(personId: String): List<CanonicalMemory> {
    val _sql: String =
        "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND retrievalEnabled = 1 AND personId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // personId is bound as text; an empty string matches only rows that store an empty
        // personId, not rows that store NULL.
        _stmt.bindText(_argIndex, personId)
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
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpType: MemoryType
          _tmpType = __memoryConverters.toMemoryType(_stmt.getText(_columnIndexOfType))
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
          _tmpCaptureMethod = __memoryConverters.toCaptureMethod(_stmt.getText(_columnIndexOfCaptureMethod))
          val _tmpConfidence: Double
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence)
          val _tmpSensitivity: Sensitivity
          _tmpSensitivity = __memoryConverters.toSensitivity(_stmt.getText(_columnIndexOfSensitivity))
          val _tmpConfirmationLevel: ConfirmationLevel
          _tmpConfirmationLevel = __memoryConverters.toConfirmationLevel(_stmt.getText(_columnIndexOfConfirmationLevel))
          val _tmpStability: Stability
          _tmpStability = __memoryConverters.toStability(_stmt.getText(_columnIndexOfStability))
          val _tmpConsentStatus: ConsentStatus
          _tmpConsentStatus = __memoryConverters.toConsentStatus(_stmt.getText(_columnIndexOfConsentStatus))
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
          _tmpTags = __memoryConverters.toTags(_stmt.getText(_columnIndexOfTags))
          val _tmpEmbedding: List<Float>?
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfEmbedding)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfEmbedding)
          }
          _tmpEmbedding = __memoryConverters.toEmbedding(_tmp)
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
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfRetrievalEnabled).toInt()
          // Every row here passed the retrievalEnabled = 1 filter, so this is always true in this
          // method's results.
          _tmpRetrievalEnabled = _tmp_1 != 0
          val _tmpStatus: CanonicalStatus
          // Likewise, status always converts from the 'ACTIVE' text in this method.
          _tmpStatus = __memoryConverters.toCanonicalStatus(_stmt.getText(_columnIndexOfStatus))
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
        // The list holds every match with no paging or limit, so a person with many memories
        // yields one list of all of them.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns active rows with a given predicate across all subjects; unlike findActiveByPerson, it
   * keeps rows whose retrievalEnabled is 0.
   */
  override suspend fun findActiveByPredicate(predicate: String): List<CanonicalMemory> {
    // status and predicate are the only filters, so the result can mix several subjects and
    // persons.
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND predicate = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // predicate fills the query's only placeholder.
        _stmt.bindText(_argIndex, predicate)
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
        _stmt.close()
      }
    }
  }

  /**
   * Returns every ACTIVE row, whether retrieval is enabled or not. The method takes no arguments,
   * so nothing is bound and no _argIndex is needed.
   */
  override suspend fun allActive(): List<CanonicalMemory> {
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try opens right after prepare, so the statement is closed even if a column lookup
      // throws.
      try {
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
        _stmt.close()
      }
    }
  }

  /**
   * Returns active rows whose retrievalEnabled is exactly 1; setActiveRetrievalEnabled(false)
   * empties this result without touching status.
   */
  override suspend fun allActiveRetrievable(): List<CanonicalMemory> {
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND retrievalEnabled = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
          // Always true here, because of the query's retrievalEnabled filter.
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

  // Runs the given query and maps every row into a CanonicalMemory.
  private fun allActiveRetrievableQuery(
    _sql: String,
    owner: CanonicalMemoryDao_Impl,
    _connection: SQLiteConnection,
  ): List<CanonicalMemory> {
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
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
        _tmpType = owner.__memoryConverters.toMemoryType(_tmp)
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
        val _tmpEmbedding: List<Float>?
        val _tmp_7: String?
        if (_stmt.isNull(_columnIndexOfEmbedding)) {
          _tmp_7 = null
        } else {
          _tmp_7 = _stmt.getText(_columnIndexOfEmbedding)
        }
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
        _item =
            CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns active, retrieval-enabled rows in one namespace, compared with plain SQL = and no
   * pattern matching.
   */
  public override suspend fun activeByNamespace(namespace: String): List<CanonicalMemory> {
    // All three conditions must hold, so a row in the right namespace with retrieval disabled is
    // left out.
    val _sql: String =
        "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND retrievalEnabled = 1 AND namespace = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // namespace fills the single placeholder; an empty string matches only rows whose
        // namespace is empty.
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
        _stmt.close()
      }
    }
  }

  /**
   * Returns active rows whose stored tags text contains the given tag anywhere; retrievalEnabled
   * is not checked.
   */
  public override suspend fun activeByTag(tag: String): List<CanonicalMemory> {
    // || joins '%', the bound tag and '%' into one LIKE pattern, so the tag work becomes %work%
    // and matches any tags text containing those four letters, even inside a longer tag. SQLite
    // LIKE ignores ASCII case by default, and a % or _ inside the tag acts as a wildcard. An empty
    // tag gives %%, which matches every non-null tags text.
    val _sql: String =
        "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND tags LIKE '%' || ? || '%'"
    // The row mapping is delegated to activeByTagQuery.
    return performSuspending(__db, true, false) { _connection ->
      return@performSuspending activeByTagQuery(_sql, tag, _connection)
    }
  }

  // Runs the activeByTag query on the given connection and maps every row to a CanonicalMemory.
  private fun activeByTagQuery(_sql: String, tag: String, _connection: SQLiteConnection): List<CanonicalMemory> {
    // Uses the connection that performSuspending supplied, so it must run inside such a block; it
    // owns only the statement, which it closes.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The tag is bound rather than spliced into the SQL, so a quote inside it is read as text,
      // not as SQL syntax.
      _stmt.bindText(_argIndex, tag)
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
      // A plain return from this function; the finally still closes the statement before the list
      // reaches activeByTag.
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns active rows whose embedding column is NULL, at most limit of them.
   */
  public override suspend fun activeWithoutEmbedding(limit: Int): List<CanonicalMemory> {
    // SQLite reads a negative LIMIT as no limit and LIMIT 0 as no rows. With limit 20 and 35
    // matching rows, 20 come back, and without ORDER BY which 20 is not fixed. Rows that wipe set
    // to NULL are not returned, because wipe also sets status to DELETED.
    val _sql: String = "SELECT * FROM canonical_memory WHERE status = 'ACTIVE' AND embedding IS NULL LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // limit is widened from Int to Long because the LIMIT value is bound with bindLong.
        _stmt.bindLong(_argIndex, limit.toLong())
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
          // The embedding column is NULL for every row this query returns, so toEmbedding always
          // receives null here.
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

  /**
   * Returns one active row recorded against a given conversation reference, or null.
   */
  override suspend fun findBySourceConversationRef(ref: String): CanonicalMemory? {
    // Rows with a NULL sourceConversationRef never match. wipe sets this column to NULL, so a
    // wiped row is never found here, quite apart from its status. If several active rows share one
    // reference, LIMIT 1 picks one of them, and which one is not fixed.
    val _sql: String = "SELECT * FROM canonical_memory WHERE sourceConversationRef = ? AND status = 'ACTIVE' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // _argIndex is declared inside try here rather than before it, which has the same effect.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ref)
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
          // Named arguments make this call independent of CanonicalMemory's parameter order,
          // unlike the positional calls elsewhere in this class.
          _result = CanonicalMemory(
            id = _tmpId,
            type = _tmpType,
            namespace = _tmpNamespace,
            subject = _tmpSubject,
            predicate = _tmpPredicate,
            objectValue = _tmpObjectValue,
            personId = _tmpPersonId,
            summary = _tmpSummary,
            sourceConversationRef = _tmpSourceConversationRef,
            sourceTextHash = _tmpSourceTextHash,
            captureMethod = _tmpCaptureMethod,
            confidence = _tmpConfidence,
            sensitivity = _tmpSensitivity,
            confirmationLevel = _tmpConfirmationLevel,
            stability = _tmpStability,
            consentStatus = _tmpConsentStatus,
            validFrom = _tmpValidFrom,
            validUntil = _tmpValidUntil,
            lastConfirmedAt = _tmpLastConfirmedAt,
            importance = _tmpImportance,
            tags = _tmpTags,
            embedding = _tmpEmbedding,
            recurringMonthDay = _tmpRecurringMonthDay,
            eventDate = _tmpEventDate,
            retrievalEnabled = _tmpRetrievalEnabled,
            status = _tmpStatus,
            supersedesMemoryId = _tmpSupersedesMemoryId,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            displayText = _tmpDisplayText,
          )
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
   * Returns every row whose status text is not 'DELETED': active rows plus rows of any other
   * status, with retrievalEnabled ignored. Soft-deleted and wiped rows are left out.
   */
  override suspend fun allNonDeleted(): List<CanonicalMemory> {
    val _sql: String = "SELECT * FROM canonical_memory WHERE status != 'DELETED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt, "supersedesMemoryId")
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
          _item = CanonicalMemory(
            id = _tmpId,
            type = _tmpType,
            namespace = _tmpNamespace,
            subject = _tmpSubject,
            predicate = _tmpPredicate,
            objectValue = _tmpObjectValue,
            personId = _tmpPersonId,
            summary = _tmpSummary,
            sourceConversationRef = _tmpSourceConversationRef,
            sourceTextHash = _tmpSourceTextHash,
            captureMethod = _tmpCaptureMethod,
            confidence = _tmpConfidence,
            sensitivity = _tmpSensitivity,
            confirmationLevel = _tmpConfirmationLevel,
            stability = _tmpStability,
            consentStatus = _tmpConsentStatus,
            validFrom = _tmpValidFrom,
            validUntil = _tmpValidUntil,
            lastConfirmedAt = _tmpLastConfirmedAt,
            importance = _tmpImportance,
            tags = _tmpTags,
            embedding = _tmpEmbedding,
            recurringMonthDay = _tmpRecurringMonthDay,
            eventDate = _tmpEventDate,
            retrievalEnabled = _tmpRetrievalEnabled,
            status = _tmpStatus,
            supersedesMemoryId = _tmpSupersedesMemoryId,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            displayText = _tmpDisplayText,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose status is not 'ACTIVE', including 'DELETED' rows; wiped rows come back
   * with empty text fields and null optional fields.
   */
  override suspend fun allNotActive(): List<CanonicalMemory> {
    // status != 'ACTIVE' also matches statuses other than 'DELETED', so this list and
    // allNonDeleted overlap on those rows.
    val _sql: String = "SELECT * FROM canonical_memory WHERE status != 'ACTIVE'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        val _columnIndexOfSupersedesMemoryId: Int = getColumnIndexOrThrow(_stmt, "supersedesMemoryId")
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
          // For wiped rows this is the empty string that wipe stored, so toTags receives empty
          // text.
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
          _item = CanonicalMemory(
            id = _tmpId,
            type = _tmpType,
            namespace = _tmpNamespace,
            subject = _tmpSubject,
            predicate = _tmpPredicate,
            objectValue = _tmpObjectValue,
            personId = _tmpPersonId,
            summary = _tmpSummary,
            sourceConversationRef = _tmpSourceConversationRef,
            sourceTextHash = _tmpSourceTextHash,
            captureMethod = _tmpCaptureMethod,
            confidence = _tmpConfidence,
            sensitivity = _tmpSensitivity,
            confirmationLevel = _tmpConfirmationLevel,
            stability = _tmpStability,
            consentStatus = _tmpConsentStatus,
            validFrom = _tmpValidFrom,
            validUntil = _tmpValidUntil,
            lastConfirmedAt = _tmpLastConfirmedAt,
            importance = _tmpImportance,
            tags = _tmpTags,
            embedding = _tmpEmbedding,
            recurringMonthDay = _tmpRecurringMonthDay,
            eventDate = _tmpEventDate,
            retrievalEnabled = _tmpRetrievalEnabled,
            status = _tmpStatus,
            supersedesMemoryId = _tmpSupersedesMemoryId,
            createdAt = _tmpCreatedAt,
            updatedAt = _tmpUpdatedAt,
            displayText = _tmpDisplayText,
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the retrieval flag on every row of the table.
   */
  public override suspend fun setRetrievalEnabledForAll(enabled: Boolean):
      Unit {
    // There is no WHERE clause, so rows of every status change, including deleted rows that wipe
    // had set to 0. setActiveRetrievalEnabled limits the change to active rows.
    val _sql: String = "UPDATE canonical_memory SET retrievalEnabled = ?"
    // Runs on a writer connection in a transaction, so either every row changes or none does.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Uses the same 0/1 encoding as the adapters, so queries testing retrievalEnabled = 1 see
        // the new value.
        val _tmp: Int = if (enabled) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // An UPDATE yields no rows, so one step runs it; the Boolean that step returns is dropped,
        // and so is the count of changed rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes the flag only on ACTIVE rows; rows of other statuses keep their value.
   */
  public override suspend fun setActiveRetrievalEnabled(enabled: Boolean): Unit {
    // After a call with true, allActiveRetrievable returns the same rows as allActive, since every
    // active row now holds 1.
    val _sql: String =
        "UPDATE canonical_memory SET retrievalEnabled = ? WHERE status = 'ACTIVE'"
    // Runs as a write in one transaction, so the flag changes on all active rows together.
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

  /**
   * Marks one row DELETED and stamps updatedAt with now, leaving every content column intact.
   */
  public override suspend fun softDelete(id: String, now: Long): Unit {
    // Only status and updatedAt change, so allNotActive and findById still return the full content
    // of a soft-deleted row; wipe is the call that blanks it. An unknown id changes nothing and
    // raises no error, and a repeat call only restamps updatedAt.
    val _sql: String =
        "UPDATE canonical_memory SET status = 'DELETED', updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now goes to placeholder 1 because updatedAt = ? comes before WHERE id = ? in the SQL
        // text; the id goes to 2.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one row DELETED and erases its content in a single UPDATE.
   */
  public override suspend fun wipe(id: String, now: Long): Unit {
    // Non-null text columns get '' and nullable columns get NULL, so readers that call getText
    // without isNull can still load the row, and retrievalEnabled becomes 0. Sixteen columns keep
    // their values: id, type, namespace, sourceTextHash, captureMethod, confidence, sensitivity,
    // confirmationLevel, stability, consentStatus, validFrom, validUntil, lastConfirmedAt,
    // importance, supersedesMemoryId and createdAt.
    val _sql: String =
        "UPDATE canonical_memory SET status = 'DELETED', summary = '', subject = '', predicate = '', objectValue = '', embedding = NULL, displayText = NULL, tags = '', recurringMonthDay = NULL, eventDate = NULL, personId = NULL, sourceConversationRef = NULL, retrievalEnabled = 0, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 takes updatedAt and 2 takes the id, following their order in the SQL text.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        // One step executes the UPDATE inside the write transaction, so the row is either fully
        // wiped or left untouched.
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
        _item = CanonicalMemory(_tmpId,_tmpType,_tmpNamespace,_tmpSubject,_tmpPredicate,_tmpObjectValue,_tmpPersonId,_tmpSummary,_tmpSourceConversationRef,_tmpSourceTextHash,_tmpCaptureMethod,_tmpConfidence,_tmpSensitivity,_tmpConfirmationLevel,_tmpStability,_tmpConsentStatus,_tmpValidFrom,_tmpValidUntil,_tmpLastConfirmedAt,_tmpImportance,_tmpTags,_tmpEmbedding,_tmpRecurringMonthDay,_tmpEventDate,_tmpRetrievalEnabled,_tmpStatus,_tmpSupersedesMemoryId,_tmpCreatedAt,_tmpUpdatedAt,_tmpDisplayText)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * The database reads this companion to learn which converter instances must be supplied to it
   * from outside.
   */
  public companion object {
    /**
     * The list is empty because this class creates its own MemoryConverters in a field, so the
     * database builder needs no converter instance for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
