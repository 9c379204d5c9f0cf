package com.pritevo.app.host

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pritevo.app.memory.MemoryConverters
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class HostConsentDao_Impl(
  __db: RoomDatabase,
) : HostConsentDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfHostConsentEntry: EntityInsertAdapter<HostConsentEntry>

  private val __hostConverters: HostConverters = HostConverters()

  private val __memoryConverters: MemoryConverters = MemoryConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfHostConsentEntry = object : EntityInsertAdapter<HostConsentEntry>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `host_consent` (`scope`,`status`,`channels`,`maxFrequencyCount`,`maxFrequencyPeriod`,`allowedWindows`,`quietHoursOverride`,`shareWithCareCircle`,`revocable`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HostConsentEntry) {
        val _tmp: String = __hostConverters.fromConsentScope(entity.scope)
        statement.bindText(1, _tmp)
        val _tmp_1: String = __hostConverters.fromConsentState(entity.status)
        statement.bindText(2, _tmp_1)
        val _tmp_2: String = __memoryConverters.fromTags(entity.channels)
        statement.bindText(3, _tmp_2)
        val _tmpMaxFrequencyCount: Int? = entity.maxFrequencyCount
        if (_tmpMaxFrequencyCount == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpMaxFrequencyCount.toLong())
        }
        val _tmpMaxFrequencyPeriod: String? = entity.maxFrequencyPeriod
        if (_tmpMaxFrequencyPeriod == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpMaxFrequencyPeriod)
        }
        val _tmp_3: String = __hostConverters.fromTimeWindows(entity.allowedWindows)
        statement.bindText(6, _tmp_3)
        val _tmp_4: Int = if (entity.quietHoursOverride) 1 else 0
        statement.bindLong(7, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.shareWithCareCircle) 1 else 0
        statement.bindLong(8, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.revocable) 1 else 0
        statement.bindLong(9, _tmp_6.toLong())
      }
    }
  }

  public override suspend fun upsert(entry: HostConsentEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHostConsentEntry.insert(_connection, entry)
  }

  public override suspend fun all(): List<HostConsentEntry> {
    val _sql: String = "SELECT * FROM host_consent"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfChannels: Int = getColumnIndexOrThrow(_stmt, "channels")
        val _columnIndexOfMaxFrequencyCount: Int = getColumnIndexOrThrow(_stmt,
            "maxFrequencyCount")
        val _columnIndexOfMaxFrequencyPeriod: Int = getColumnIndexOrThrow(_stmt,
            "maxFrequencyPeriod")
        val _columnIndexOfAllowedWindows: Int = getColumnIndexOrThrow(_stmt, "allowedWindows")
        val _columnIndexOfQuietHoursOverride: Int = getColumnIndexOrThrow(_stmt,
            "quietHoursOverride")
        val _columnIndexOfShareWithCareCircle: Int = getColumnIndexOrThrow(_stmt,
            "shareWithCareCircle")
        val _columnIndexOfRevocable: Int = getColumnIndexOrThrow(_stmt, "revocable")
        val _result: MutableList<HostConsentEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: HostConsentEntry
          val _tmpScope: ConsentScope
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfScope)
          _tmpScope = __hostConverters.toConsentScope(_tmp)
          val _tmpStatus: ConsentState
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __hostConverters.toConsentState(_tmp_1)
          val _tmpChannels: List<String>
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfChannels)
          _tmpChannels = __memoryConverters.toTags(_tmp_2)
          val _tmpMaxFrequencyCount: Int?
          if (_stmt.isNull(_columnIndexOfMaxFrequencyCount)) {
            _tmpMaxFrequencyCount = null
          } else {
            _tmpMaxFrequencyCount = _stmt.getLong(_columnIndexOfMaxFrequencyCount).toInt()
          }
          val _tmpMaxFrequencyPeriod: String?
          if (_stmt.isNull(_columnIndexOfMaxFrequencyPeriod)) {
            _tmpMaxFrequencyPeriod = null
          } else {
            _tmpMaxFrequencyPeriod = _stmt.getText(_columnIndexOfMaxFrequencyPeriod)
          }
          val _tmpAllowedWindows: List<TimeWindow>
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfAllowedWindows)
          _tmpAllowedWindows = __hostConverters.toTimeWindows(_tmp_3)
          val _tmpQuietHoursOverride: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfQuietHoursOverride).toInt()
          _tmpQuietHoursOverride = _tmp_4 != 0
          val _tmpShareWithCareCircle: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfShareWithCareCircle).toInt()
          _tmpShareWithCareCircle = _tmp_5 != 0
          val _tmpRevocable: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfRevocable).toInt()
          _tmpRevocable = _tmp_6 != 0
          _item = HostConsentEntry(_tmpScope, _tmpStatus, _tmpChannels, _tmpMaxFrequencyCount,
              _tmpMaxFrequencyPeriod, _tmpAllowedWindows, _tmpQuietHoursOverride,
              _tmpShareWithCareCircle, _tmpRevocable)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setStatus(scope: ConsentScope, status: ConsentState): Unit {
    val _sql: String = "UPDATE host_consent SET status = ? WHERE scope = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __hostConverters.fromConsentState(status)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        val _tmp_1: String = __hostConverters.fromConsentScope(scope)
        _stmt.bindText(_argIndex, _tmp_1)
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
