/*
 * Implements QuietWindowDao on a RoomDatabase. Upserts go through one INSERT OR REPLACE adapter,
 * while reads bind the time arguments to a prepared SELECT and map each row back into a
 * QuietWindow. Writes run through performSuspending as not read-only and inside a transaction, and
 * reads run as read-only. The kind column passes through ProactiveConverters both ways, so the
 * text that fromQuietWindowKind writes must be what toQuietWindowKind accepts.
 */
package com.pritevo.app.proactive

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("BooleanMethodIsAlwaysInverted", "ClassName", "RedundantVisibilityModifier", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveExplicitTypeArguments", "PrivatePropertyName", "unused")
public class QuietWindowDao_Impl(
  __db: RoomDatabase,
) : QuietWindowDao {
  private val __db: RoomDatabase

  /**
   * Converts QuietWindowKind to and from the text stored in the kind column; one instance serves
   * the insert adapter and both reads.
   */
  private val __proactiveConverters: ProactiveConverters = ProactiveConverters()

  private val __insertAdapterOfQuietWindow: EntityInsertAdapter<QuietWindow>

  init {
    this.__db = __db
    // INSERT OR REPLACE makes id a replace key: upserting id appt_7 twice leaves one row holding
    // the second call's values.
    this.__insertAdapterOfQuietWindow = object : EntityInsertAdapter<QuietWindow>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `quiet_window` (`id`,`startAt`,`endAt`,`reason`,`sourceCommitmentId`,`createdAt`,`kind`) VALUES (?,?,?,?,?,?,?)"

      // Placeholders are 1-based and follow createQuery's column list, so both must change
      // together.
      protected override fun bind(statement: SQLiteStatement, entity: QuietWindow) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.startAt)
        statement.bindLong(3, entity.endAt)
        statement.bindText(4, entity.reason)
        val _tmpSourceCommitmentId: String? = entity.sourceCommitmentId
        // A null sourceCommitmentId is bound as SQL NULL rather than as text, which the reads
        // detect with isNull.
        if (_tmpSourceCommitmentId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceCommitmentId)
        }
        statement.bindLong(6, entity.createdAt)
        val _tmp: String = __proactiveConverters.fromQuietWindowKind(entity.kind)
        statement.bindText(7, _tmp)
      }
    }
  }

  /**
   * Runs as a write inside a transaction, per the false/true flags passed to performSuspending.
   */
  public override suspend fun upsert(window: QuietWindow): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuietWindow.insert(_connection, window)
  }

  public override suspend fun active(now: Long): List<QuietWindow> {
    // endAt > now is strict, matching the half-open [startAt, endAt) test in quietWindowCovering:
    // with now 1000, a window ending at 1000 is left out. Rows come back sorted by startAt.
    val _sql: String = "SELECT * FROM quiet_window WHERE endAt > ? ORDER BY startAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        // Column positions are looked up once per query before stepping; a missing column throws
        // instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfSourceCommitmentId: Int = getColumnIndexOrThrow(_stmt, "sourceCommitmentId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<QuietWindow> = mutableListOf()
        // step returns true while another row is available, so the loop builds one QuietWindow per
        // matching row and yields an empty list when none match.
        while (_stmt.step()) {
          val _item: QuietWindow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpSourceCommitmentId: String?
          if (_stmt.isNull(_columnIndexOfSourceCommitmentId)) {
            _tmpSourceCommitmentId = null
          } else {
            _tmpSourceCommitmentId = _stmt.getText(_columnIndexOfSourceCommitmentId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          val _tmpKind: QuietWindowKind
          _tmpKind = __proactiveConverters.toQuietWindowKind(_tmp)
          _item = QuietWindow(_tmpId,_tmpStartAt,_tmpEndAt,_tmpReason,_tmpSourceCommitmentId,_tmpCreatedAt,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun between(from: Long, to: Long): List<QuietWindow> {
    // Selects windows overlapping the half-open range [from, to): with from 100 and to 200, a
    // window [50, 100) is excluded, [199, 300) is included and one starting at 200 is excluded.
    val _sql: String = "SELECT * FROM quiet_window WHERE endAt > ? AND startAt < ? ORDER BY startAt"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStartAt: Int = getColumnIndexOrThrow(_stmt, "startAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfSourceCommitmentId: Int = getColumnIndexOrThrow(_stmt, "sourceCommitmentId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<QuietWindow> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuietWindow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpStartAt: Long
          _tmpStartAt = _stmt.getLong(_columnIndexOfStartAt)
          val _tmpEndAt: Long
          _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpSourceCommitmentId: String?
          if (_stmt.isNull(_columnIndexOfSourceCommitmentId)) {
            _tmpSourceCommitmentId = null
          } else {
            _tmpSourceCommitmentId = _stmt.getText(_columnIndexOfSourceCommitmentId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          val _tmpKind: QuietWindowKind
          _tmpKind = __proactiveConverters.toQuietWindowKind(_tmp)
          _item = QuietWindow(_tmpId,_tmpStartAt,_tmpEndAt,_tmpReason,_tmpSourceCommitmentId,_tmpCreatedAt,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteEndedBefore(before: Long): Unit {
    // endAt < before is strict, so a row ending exactly at before survives even though
    // active(before) already skips it.
    val _sql: String = "DELETE FROM quiet_window WHERE endAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        // A single step executes the DELETE; it returns no rows to read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no converters to be supplied from outside; ProactiveConverters is created directly
     * in __proactiveConverters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
