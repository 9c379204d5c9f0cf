/*
 * Runs the period query behind ReminderStatsDao.sources and turns each result row into a
 * ReminderStatSource. The two window bounds are bound as parameters, the statement is stepped row
 * by row, and each column is read by its fixed position in the SELECT list. The last-interaction
 * columns can be null. The statement is closed whether reading succeeds or fails.
 */
package com.pritevo.app.reminder

import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class ReminderStatsDao_Impl(
  __db: RoomDatabase,
) : ReminderStatsDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public override suspend fun sources(
    fromMillis: Long,
    untilMillis: Long,
  ): List<ReminderStatSource> {
    val _sql: String =
        "SELECT t.sourceType AS sourceType, t.scheduledAt AS scheduledAt, t.status AS status, (SELECT i.state FROM proactive_interaction i WHERE i.triggerId = t.id ORDER BY i.createdAt DESC LIMIT 1) AS lastState, (SELECT i.resolvedAction FROM proactive_interaction i WHERE i.triggerId = t.id ORDER BY i.createdAt DESC LIMIT 1) AS lastAction FROM trigger_candidate t WHERE t.scheduledAt >= ? AND t.scheduledAt < ?"
    // Read-only access, without an explicit transaction, since the query only selects.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Index 1 is the inclusive lower bound; index 2 is the exclusive upper bound, so with 1000
        // and 2000 a candidate at 2000 is left out.
        _stmt.bindLong(_argIndex, fromMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, untilMillis)
        // Positions follow the order of the SELECT list, not the column names.
        val _columnIndexOfSourceType: Int = 0
        val _columnIndexOfScheduledAt: Int = 1
        val _columnIndexOfStatus: Int = 2
        val _columnIndexOfLastState: Int = 3
        val _columnIndexOfLastAction: Int = 4
        val _result: MutableList<ReminderStatSource> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReminderStatSource
          val _tmpSourceType: String
          _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Null when the candidate has no interaction, because the subquery then returns no row.
          val _tmpLastState: String?
          if (_stmt.isNull(_columnIndexOfLastState)) {
            _tmpLastState = null
          } else {
            _tmpLastState = _stmt.getText(_columnIndexOfLastState)
          }
          val _tmpLastAction: String?
          if (_stmt.isNull(_columnIndexOfLastAction)) {
            _tmpLastAction = null
          } else {
            _tmpLastAction = _stmt.getText(_columnIndexOfLastAction)
          }
          _item =
              ReminderStatSource(_tmpSourceType,_tmpScheduledAt,_tmpStatus,_tmpLastState,_tmpLastAction)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even if step or a read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
