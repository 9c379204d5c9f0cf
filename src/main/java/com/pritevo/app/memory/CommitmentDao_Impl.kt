/*
 * Stores and reads Commitment rows in the commitment table through Room, turning each column to
 * and from the fields of Commitment in one fixed order. Writes go through a single insert adapter
 * or through UPDATE and DELETE statements, each run by performSuspending with read-only false and
 * inside a transaction, while every read runs read-only and outside a transaction. Every read
 * prepares a statement, binds any arguments by 1-based index, looks up the nine column indexes by
 * name, steps through the rows building a Commitment from each, and closes the statement in a
 * finally block. The kind and state enums pass through one shared MemoryConverters instance as
 * text, and several queries compare that text against fixed literals, so the converter's output
 * and those literals must stay in step.
 */
package com.pritevo.app.memory

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements CommitmentDao over the RoomDatabase passed in at construction, which every method
 * below uses for its connection.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class CommitmentDao_Impl(
  __db: RoomDatabase,
) : CommitmentDao {
  /**
   * Database handed to performSuspending by every method; it is assigned once in init and shared
   * by reads and writes.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance shared by the insert adapter, every read and updateState, mapping
   * CommitmentKind and CommitmentState to and from the text held in the kind and state columns.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  /**
   * Insert adapter built once in init so the INSERT text and binding logic are not rebuilt per
   * call; insert is its only user in this class.
   */
  private val __insertAdapterOfCommitment: EntityInsertAdapter<Commitment>
  init {
    this.__db = __db
    // Anonymous adapter: Room prepares the SQL from createQuery and calls bind with each entity to
    // fill the nine placeholders before running the statement.
    this.__insertAdapterOfCommitment = object : EntityInsertAdapter<Commitment>() {
      // INSERT OR REPLACE means a row whose primary or unique key already exists is deleted and
      // the new one written, so insert acts as an upsert; the column list order here fixes the
      // placeholder numbers that bind uses.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `commitment` (`id`,`description`,`dueAt`,`kind`,`sourceMemoryId`,`state`,`createdAt`,`completedAt`,`endAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list above: id 1, description 2, dueAt 3,
      // kind 4, sourceMemoryId 5, state 6, createdAt 7, completedAt 8, endAt 9; reordering one
      // side without the other writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Commitment) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.description)
        // Each nullable field is read into a local once and bound as SQL NULL when absent, since
        // bindLong and bindText take non-null values; dueAt, sourceMemoryId, completedAt and endAt
        // all follow this pattern.
        val _tmpDueAt: Long? = entity.dueAt
        if (_tmpDueAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpDueAt)
        }
        // Kind is stored as the converter's text; the queries below filter on kind =
        // 'APPOINTMENT', so they see a row only when this text equals that literal exactly.
        val _tmp: String = __memoryConverters.fromCommitmentKind(entity.kind)
        statement.bindText(4, _tmp)
        val _tmpSourceMemoryId: String? = entity.sourceMemoryId
        if (_tmpSourceMemoryId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceMemoryId)
        }
        val _tmp_1: String = __memoryConverters.fromCommitmentState(entity.state)
        statement.bindText(6, _tmp_1)
        // createdAt is non-null in the entity and is bound directly, with no null branch.
        statement.bindLong(7, entity.createdAt)
        val _tmpCompletedAt: Long? = entity.completedAt
        if (_tmpCompletedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpCompletedAt)
        }
        val _tmpEndAt: Long? = entity.endAt
        if (_tmpEndAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpEndAt)
        }
      }
    }
  }

  /**
   * Runs the adapter as a write inside a transaction; an existing row with the same key is
   * replaced rather than raising a conflict error.
   */
  public override suspend fun insert(commitment: Commitment) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfCommitment.insert(_connection, commitment)
    }
  }

  /**
   * Returns every commitment whose state text is 'OPEN', of any kind. SQLite sorts NULL first in
   * ascending order, so open items with no dueAt come before all dated ones: dueAt values 50,
   * null, 10 come back as null, 10, 50.
   */
  public override suspend fun openOnes(): List<Commitment> {
    val _sql: String = "SELECT * FROM commitment WHERE state = 'OPEN' ORDER BY dueAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when a column lookup, a read or a converter call
      // throws, so a failure never leaves the prepared statement open.
      try {
        // Column positions are found by name in the SELECT * result, so they do not depend on the
        // table's column order; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceMemoryId: Int = getColumnIndexOrThrow(_stmt, "sourceMemoryId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _result: MutableList<Commitment> = mutableListOf()
        // step returns true for each row and false once the result is exhausted; no matching rows
        // yields an empty list, never null.
        while (_stmt.step()) {
          val _item: Commitment
          val _tmpId: String
          // id, description, kind and state are read with getText into non-null types, so these
          // columns are taken to hold text in every row.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          // Nullable columns are checked with isNull first, because SQLite reads NULL as the
          // integer 0, and a missing dueAt would otherwise come back as time zero instead of null.
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpKind: CommitmentKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          // Reverse of fromCommitmentKind in bind; the two must map the same text to the same kind
          // for a row to round-trip unchanged.
          _tmpKind = __memoryConverters.toCommitmentKind(_tmp)
          val _tmpSourceMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSourceMemoryId)) {
            _tmpSourceMemoryId = null
          } else {
            _tmpSourceMemoryId = _stmt.getText(_columnIndexOfSourceMemoryId)
          }
          val _tmpState: CommitmentState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfState)
          _tmpState = __memoryConverters.toCommitmentState(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          // Values are passed positionally in the same order as the insert column list, so a
          // reordered Commitment constructor would need this call, and the matching ones below,
          // changed too.
          _item = Commitment(_tmpId,_tmpDescription,_tmpDueAt,_tmpKind,_tmpSourceMemoryId,_tmpState,_tmpCreatedAt,_tmpCompletedAt,_tmpEndAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one commitment by id, of any kind or state; LIMIT 1 and a single step mean at most
   * one row is read, and null is returned when no row has that id.
   */
  public override suspend fun getById(id: String): Commitment? {
    val _sql: String = "SELECT * FROM commitment WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The id is bound as a parameter rather than joined into the SQL text, so quotes or other
        // characters in it are matched literally.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceMemoryId: Int = getColumnIndexOrThrow(_stmt, "sourceMemoryId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _result: Commitment?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpKind: CommitmentKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __memoryConverters.toCommitmentKind(_tmp)
          val _tmpSourceMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSourceMemoryId)) {
            _tmpSourceMemoryId = null
          } else {
            _tmpSourceMemoryId = _stmt.getText(_columnIndexOfSourceMemoryId)
          }
          val _tmpState: CommitmentState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfState)
          _tmpState = __memoryConverters.toCommitmentState(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          _result = Commitment(_tmpId,_tmpDescription,_tmpDueAt,_tmpKind,_tmpSourceMemoryId,_tmpState,_tmpCreatedAt,_tmpCompletedAt,_tmpEndAt)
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
   * Open appointments whose dueAt lies in the inclusive range from..to, earliest first. With from
   * 100 and to 200, dueAt 100 and 200 are returned and 201 is not; a null dueAt never satisfies
   * BETWEEN, and from greater than to returns an empty list.
   */
  public override suspend fun between(from: Long, to: Long): List<Commitment> {
    val _sql: String =
        "SELECT * FROM commitment WHERE kind = 'APPOINTMENT' AND state = 'OPEN' AND dueAt BETWEEN ? AND ? ORDER BY dueAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bind order follows the placeholders: from is the lower bound at index 1 and to the upper
        // at index 2; swapping them gives an empty result, not a reversed range.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceMemoryId: Int = getColumnIndexOrThrow(_stmt, "sourceMemoryId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _result: MutableList<Commitment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Commitment
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpKind: CommitmentKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __memoryConverters.toCommitmentKind(_tmp)
          val _tmpSourceMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSourceMemoryId)) {
            _tmpSourceMemoryId = null
          } else {
            _tmpSourceMemoryId = _stmt.getText(_columnIndexOfSourceMemoryId)
          }
          val _tmpState: CommitmentState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfState)
          _tmpState = __memoryConverters.toCommitmentState(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          _item = Commitment(_tmpId,_tmpDescription,_tmpDueAt,_tmpKind,_tmpSourceMemoryId,_tmpState,_tmpCreatedAt,_tmpCompletedAt,_tmpEndAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same range filter as between but with no state condition, so completed or cancelled
   * appointments in the window come back too; for the same arguments its result contains every row
   * that between returns.
   */
  public override suspend fun appointmentsBetween(from: Long, to: Long): List<Commitment> {
    val _sql: String =
        "SELECT * FROM commitment WHERE kind = 'APPOINTMENT' AND dueAt BETWEEN ? AND ? ORDER BY dueAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceMemoryId: Int = getColumnIndexOrThrow(_stmt, "sourceMemoryId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _result: MutableList<Commitment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Commitment
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpKind: CommitmentKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __memoryConverters.toCommitmentKind(_tmp)
          val _tmpSourceMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSourceMemoryId)) {
            _tmpSourceMemoryId = null
          } else {
            _tmpSourceMemoryId = _stmt.getText(_columnIndexOfSourceMemoryId)
          }
          val _tmpState: CommitmentState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfState)
          _tmpState = __memoryConverters.toCommitmentState(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          _item = Commitment(_tmpId,_tmpDescription,_tmpDueAt,_tmpKind,_tmpSourceMemoryId,_tmpState,_tmpCreatedAt,_tmpCompletedAt,_tmpEndAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Appointments in any state except the one stored as 'CANCELLED', including those with a null
   * dueAt. There is no ORDER BY, so row order is whatever SQLite produces and callers cannot rely
   * on it.
   */
  public override suspend fun appointmentsNotCancelled(): List<Commitment> {
    val _sql: String = "SELECT * FROM commitment WHERE kind = 'APPOINTMENT' AND state != 'CANCELLED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceMemoryId: Int = getColumnIndexOrThrow(_stmt, "sourceMemoryId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _result: MutableList<Commitment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Commitment
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpKind: CommitmentKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __memoryConverters.toCommitmentKind(_tmp)
          val _tmpSourceMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSourceMemoryId)) {
            _tmpSourceMemoryId = null
          } else {
            _tmpSourceMemoryId = _stmt.getText(_columnIndexOfSourceMemoryId)
          }
          val _tmpState: CommitmentState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfState)
          _tmpState = __memoryConverters.toCommitmentState(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          _item = Commitment(_tmpId,_tmpDescription,_tmpDueAt,_tmpKind,_tmpSourceMemoryId,_tmpState,_tmpCreatedAt,_tmpCompletedAt,_tmpEndAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Appointments whose lowercased description contains q as a substring, ordered by dueAt with
   * null dueAt first. q is bound as one value inside '%' || q || '%', so q "dent" matches "Dentist
   * visit" once lowered to "dentist visit"; a % or _ inside q still acts as a LIKE wildcard.
   */
  public override suspend fun search(q: String): List<Commitment> {
    val _sql: String =
        "SELECT * FROM commitment WHERE kind = 'APPOINTMENT' AND lower(description) LIKE '%' || ? || '%' ORDER BY dueAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, q)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfSourceMemoryId: Int = getColumnIndexOrThrow(_stmt, "sourceMemoryId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _result: MutableList<Commitment> = mutableListOf()
        while (_stmt.step()) {
          val _item: Commitment
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpKind: CommitmentKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __memoryConverters.toCommitmentKind(_tmp)
          val _tmpSourceMemoryId: String?
          if (_stmt.isNull(_columnIndexOfSourceMemoryId)) {
            _tmpSourceMemoryId = null
          } else {
            _tmpSourceMemoryId = _stmt.getText(_columnIndexOfSourceMemoryId)
          }
          val _tmpState: CommitmentState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfState)
          _tmpState = __memoryConverters.toCommitmentState(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          _item = Commitment(_tmpId,_tmpDescription,_tmpDueAt,_tmpKind,_tmpSourceMemoryId,_tmpState,_tmpCreatedAt,_tmpCompletedAt,_tmpEndAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets state and completedAt together for one id. Passing null for completedAt writes NULL and
   * clears any earlier time, so a caller changing only state must pass the existing value to keep
   * it. An id with no row changes nothing and raises no error, and no changed-row count is
   * returned.
   */
  public override suspend fun updateState(
    id: String,
    state: CommitmentState,
    completedAt: Long?,
  ) {
    val _sql: String = "UPDATE commitment SET state = ?, completedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // State goes through the same converter as inserts, so the text written here is what
        // openOnes, between and appointmentsNotCancelled compare against.
        val _tmp: String = __memoryConverters.fromCommitmentState(state)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        if (completedAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, completedAt)
        }
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // A single step executes the UPDATE, which returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every appointment whose lowercased description contains q, using the same WHERE clause
   * as search, so search(q) lists exactly the rows this call would remove at that moment;
   * commitments of other kinds are never touched.
   */
  public override suspend fun deleteByQuery(q: String) {
    val _sql: String =
        "DELETE FROM commitment WHERE kind = 'APPOINTMENT' AND lower(description) LIKE '%' || ? || '%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, q)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets endAt for one id, or clears it when given null, leaving every other column as it was; an
   * unknown id changes nothing.
   */
  public override suspend fun updateEnd(id: String, endAt: Long?) {
    val _sql: String = "UPDATE commitment SET endAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // endAt is optional, so null has to go through bindNull, because bindLong takes a non-null
        // Long.
        if (endAt == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, endAt)
        }
        _argIndex = 2
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no converter types: MemoryConverters is constructed by this class itself rather than
   * supplied through the database.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
