/*
 * Room implementation of JournalSyncStateDao. The constructor builds one upsert adapter from an
 * insert statement and an update statement. upsert runs that adapter inside a writable
 * transaction. isProcessed reads a single EXISTS value on a read-only connection without a
 * transaction. Both calls suspend through performSuspending on the same database.
 */
package com.pritevo.app.memory

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "SUSPICIOUS_CALL_ON_COLLECTION", "UNCHECKED_CAST")
public class JournalSyncStateDao_Impl(
  __db: RoomDatabase,
) : JournalSyncStateDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfJournalSyncState: EntityUpsertAdapter<JournalSyncState>
  init {
    this.__db = __db
    // Room's upsert adapter tries the insert first and runs the update only when the insert hits
    // the primary-key conflict.
    this.__upsertAdapterOfJournalSyncState = EntityUpsertAdapter<JournalSyncState>(object :
        EntityInsertAdapter<JournalSyncState>() {
      protected override fun createQuery(): String =
          "INSERT INTO `journal_sync_state` (`journalEventId`,`processedAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: JournalSyncState) {
        statement.bindText(1, entity.journalEventId)
        statement.bindLong(2, entity.processedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<JournalSyncState>() {
      protected override fun createQuery(): String =
          "UPDATE `journal_sync_state` SET `journalEventId` = ?,`processedAt` = ? WHERE `journalEventId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: JournalSyncState) {
        statement.bindText(1, entity.journalEventId)
        statement.bindLong(2, entity.processedAt)
        // The WHERE key is the same id that is set in the first bind, so the row keeps its
        // identity and only processedAt changes.
        statement.bindText(3, entity.journalEventId)
      }
    })
  }

  public override suspend fun upsert(state: JournalSyncState): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfJournalSyncState.upsert(_connection, state)
  }

  public override suspend fun isProcessed(journalEventId: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM journal_sync_state WHERE journalEventId = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, journalEventId)
        val _result: Boolean
        // EXISTS yields one row whose single column is 0 or 1, so any nonzero value maps to true.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding or stepping throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The entity's columns are only String and Long, so it needs no type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
