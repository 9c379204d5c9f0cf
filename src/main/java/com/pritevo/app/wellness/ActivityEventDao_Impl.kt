/*
 * Stores and reads ActivityEvent rows in the activity_log table through Room's SQLiteStatement
 * API. Inserts go through one insert adapter built in init. The two queries each prepare a SELECT,
 * bind the lower time bound and step through the rows, building an ActivityEvent from each row's
 * three columns. deleteOlderThan binds one bound and steps its DELETE once. since and forBaseline
 * run the same SQL with the same mapping, so for the same argument they return the same rows.
 */
package com.pritevo.app.wellness

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room access to the activity_log table, written in the form of Room's generated code.
 * Reads run read-only without a transaction, writes run writable inside one; every statement
 * is closed in a finally block.
 */
@Suppress(names = ["UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier"])
public class ActivityEventDao_Impl(
  __db: RoomDatabase,
) : ActivityEventDao {
  /**
   * The database every call passes to performSuspending; it is set only in init.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT text and the column binding that insert reuses on every call.
   */
  private val __insertAdapterOfActivityEvent: EntityInsertAdapter<ActivityEvent>

  init {
    this.__db = __db
    this.__insertAdapterOfActivityEvent = object : EntityInsertAdapter<ActivityEvent>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `activity_log` (`id`,`timestamp`,`eventType`) VALUES (nullif(?, 0),?,?)"

      // Bind indexes start at 1 and follow the column order of the INSERT: id, timestamp,
      // eventType.
      protected override fun bind(statement: SQLiteStatement, entity: ActivityEvent) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindText(3, entity.eventType)
      }
    }
  }

  /**
   * The id SQLite assigns is not returned to the caller.
   */
  public override suspend fun insert(event: ActivityEvent): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActivityEvent.insert(_connection, event)
  }

  /**
   * The bound is inclusive and rows come oldest first: with since = 1000, events at 1000 and 1500
   * are returned but one at 999 is not. An empty match gives an empty list.
   */
  public override suspend fun since(since: Long): List<ActivityEvent> {
    val _sql: String = "SELECT * FROM activity_log WHERE timestamp >= ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        // Columns are looked up by name once, before the loop, because SELECT * fixes no column
        // order. A missing column throws instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _result: MutableList<ActivityEvent> = mutableListOf()
        // step() is true once per row and false after the last one, so the list keeps the ORDER BY
        // order.
        while (_stmt.step()) {
          val _item: ActivityEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          _item = ActivityEvent(_tmpId,_tmpTimestamp,_tmpEventType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same SQL and mapping as since, so a change to one query does not carry over to the other.
   */
  public override suspend fun forBaseline(since: Long): List<ActivityEvent> {
    val _sql: String = "SELECT * FROM activity_log WHERE timestamp >= ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _result: MutableList<ActivityEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActivityEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpEventType: String
          _tmpEventType = _stmt.getText(_columnIndexOfEventType)
          _item = ActivityEvent(_tmpId,_tmpTimestamp,_tmpEventType)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteOlderThan(before: Long) {
    // The comparison is strict: an event at exactly before survives, and since(before) would still
    // return it.
    val _sql: String = "DELETE FROM activity_log WHERE timestamp < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        // A single step runs the DELETE, and no row count is reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because ActivityEvent's columns map straight to Long and String and need no type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
