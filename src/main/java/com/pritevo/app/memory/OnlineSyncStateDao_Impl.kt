package com.pritevo.app.memory

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL"])
public class OnlineSyncStateDao_Impl(
  __db: RoomDatabase,
) : OnlineSyncStateDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfOnlineSyncState: EntityUpsertAdapter<OnlineSyncState>
  init {
    this.__db = __db
    this.__upsertAdapterOfOnlineSyncState = EntityUpsertAdapter<OnlineSyncState>(object : EntityInsertAdapter<OnlineSyncState>() {
      protected override fun createQuery(): String = "INSERT INTO `online_sync_state` (`memoryId`,`synced`,`lastAttempt`,`errorMessage`,`retryCount`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OnlineSyncState) {
        statement.bindText(1, entity.memoryId)
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpLastAttempt: Long? = entity.lastAttempt
        if (_tmpLastAttempt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastAttempt)
        }
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpErrorMessage)
        }
        statement.bindLong(5, entity.retryCount.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<OnlineSyncState>() {
      protected override fun createQuery(): String = "UPDATE `online_sync_state` SET `memoryId` = ?,`synced` = ?,`lastAttempt` = ?,`errorMessage` = ?,`retryCount` = ? WHERE `memoryId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: OnlineSyncState) {
        statement.bindText(1, entity.memoryId)
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        val _tmpLastAttempt: Long? = entity.lastAttempt
        if (_tmpLastAttempt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastAttempt)
        }
        val _tmpErrorMessage: String? = entity.errorMessage
        if (_tmpErrorMessage == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpErrorMessage)
        }
        statement.bindLong(5, entity.retryCount.toLong())
        statement.bindText(6, entity.memoryId)
      }
    })
  }

  public override suspend fun upsertState(state: OnlineSyncState): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfOnlineSyncState.upsert(_connection, state)
  }

  public override suspend fun getPendingSync(): List<OnlineSyncState> {
    val _sql: String = "SELECT * FROM online_sync_state WHERE synced = 0 AND retryCount < 8 ORDER BY lastAttempt ASC LIMIT 20"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMemoryId: Int = getColumnIndexOrThrow(_stmt, "memoryId")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfLastAttempt: Int = getColumnIndexOrThrow(_stmt, "lastAttempt")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _result: MutableList<OnlineSyncState> = mutableListOf()
        while (_stmt.step()) {
          val _item: OnlineSyncState
          val _tmpMemoryId: String
          _tmpMemoryId = _stmt.getText(_columnIndexOfMemoryId)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpLastAttempt: Long?
          if (_stmt.isNull(_columnIndexOfLastAttempt)) {
            _tmpLastAttempt = null
          } else {
            _tmpLastAttempt = _stmt.getLong(_columnIndexOfLastAttempt)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          _item = OnlineSyncState(_tmpMemoryId,_tmpSynced,_tmpLastAttempt,_tmpErrorMessage,_tmpRetryCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(id: String): OnlineSyncState? {
    val _sql: String = "SELECT * FROM online_sync_state WHERE memoryId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfMemoryId: Int = getColumnIndexOrThrow(_stmt, "memoryId")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfLastAttempt: Int = getColumnIndexOrThrow(_stmt, "lastAttempt")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "errorMessage")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _result: OnlineSyncState?
        if (_stmt.step()) {
          val _tmpMemoryId: String
          _tmpMemoryId = _stmt.getText(_columnIndexOfMemoryId)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpLastAttempt: Long?
          if (_stmt.isNull(_columnIndexOfLastAttempt)) {
            _tmpLastAttempt = null
          } else {
            _tmpLastAttempt = _stmt.getLong(_columnIndexOfLastAttempt)
          }
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          _result = OnlineSyncState(_tmpMemoryId,_tmpSynced,_tmpLastAttempt,_tmpErrorMessage,_tmpRetryCount)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSynced(id: String, now: Long) {
    val _sql: String = "UPDATE online_sync_state SET synced = 1, lastAttempt = ?, errorMessage = NULL WHERE memoryId = ?"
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

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
