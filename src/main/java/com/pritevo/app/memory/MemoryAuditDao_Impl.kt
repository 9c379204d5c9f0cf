/*
 * Writes audit ledger rows into the memory_audit table through Room. The constructor builds one
 * insert adapter that binds each entry field by position, turning action and actor into text with
 * a shared MemoryConverters instance. insert runs that adapter inside a suspending write
 * transaction.
 */
package com.pritevo.app.memory

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class MemoryAuditDao_Impl(
  __db: RoomDatabase,
) : MemoryAuditDao {
  private val __db: RoomDatabase

  private val __memoryConverters: MemoryConverters = MemoryConverters()

  private val __insertAdapterOfMemoryAuditEntry: EntityInsertAdapter<MemoryAuditEntry>
  init {
    this.__db = __db
    this.__insertAdapterOfMemoryAuditEntry = object : EntityInsertAdapter<MemoryAuditEntry>() {
      // INSERT OR ABORT fails on a duplicate id, so an existing ledger line is never replaced.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `memory_audit` (`id`,`at`,`action`,`memoryId`,`actor`,`reason`,`policyVersion`) VALUES (?,?,?,?,?,?,?)"

      // Bind indexes start at 1 and must follow the column order in the query above.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryAuditEntry) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, __memoryConverters.fromAuditAction(entity.action))
        statement.bindText(4, entity.memoryId)
        statement.bindText(5, __memoryConverters.fromActor(entity.actor))
        statement.bindText(6, entity.reason)
        statement.bindText(7, entity.policyVersion)
      }
    }
  }

  public override suspend fun insert(entry: MemoryAuditEntry): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfMemoryAuditEntry.insert(_connection, entry)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
