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
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class JournalPatternDao_Impl(
  __db: RoomDatabase,
) : JournalPatternDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfJournalPattern: EntityUpsertAdapter<JournalPattern>
  init {
    this.__db = __db
    this.__upsertAdapterOfJournalPattern = EntityUpsertAdapter<JournalPattern>(object :
        EntityInsertAdapter<JournalPattern>() {
      protected override fun createQuery(): String =
          "INSERT INTO `journal_pattern` (`id`,`journalEventId`,`description`,`spokenMessage`,`spokenVariations`,`visualMessage`,`timeOfDay`,`daysOfWeek`,`active`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: JournalPattern) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.journalEventId)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.spokenMessage)
        val _tmpSpokenVariations: String? = entity.spokenVariations
        if (_tmpSpokenVariations == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSpokenVariations)
        }
        statement.bindText(6, entity.visualMessage)
        statement.bindText(7, entity.timeOfDay)
        statement.bindText(8, entity.daysOfWeek)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.createdAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<JournalPattern>() {
      protected override fun createQuery(): String =
          "UPDATE `journal_pattern` SET `id` = ?,`journalEventId` = ?,`description` = ?,`spokenMessage` = ?,`spokenVariations` = ?,`visualMessage` = ?,`timeOfDay` = ?,`daysOfWeek` = ?,`active` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: JournalPattern) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.journalEventId)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.spokenMessage)
        val _tmpSpokenVariations: String? = entity.spokenVariations
        if (_tmpSpokenVariations == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSpokenVariations)
        }
        statement.bindText(6, entity.visualMessage)
        statement.bindText(7, entity.timeOfDay)
        statement.bindText(8, entity.daysOfWeek)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.createdAt)
        statement.bindText(11, entity.id)
      }
    })
  }

  public override suspend fun upsert(pattern: JournalPattern): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfJournalPattern.upsert(_connection, pattern)
  }

  public override suspend fun activePatterns(): List<JournalPattern> {
    val _sql: String = "SELECT * FROM journal_pattern WHERE active = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJournalEventId: Int = getColumnIndexOrThrow(_stmt, "journalEventId")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfSpokenVariations: Int = getColumnIndexOrThrow(_stmt, "spokenVariations")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfTimeOfDay: Int = getColumnIndexOrThrow(_stmt, "timeOfDay")
        val _columnIndexOfDaysOfWeek: Int = getColumnIndexOrThrow(_stmt, "daysOfWeek")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<JournalPattern> = mutableListOf()
        while (_stmt.step()) {
          val _item: JournalPattern
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJournalEventId: String
          _tmpJournalEventId = _stmt.getText(_columnIndexOfJournalEventId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpSpokenVariations: String?
          if (_stmt.isNull(_columnIndexOfSpokenVariations)) {
            _tmpSpokenVariations = null
          } else {
            _tmpSpokenVariations = _stmt.getText(_columnIndexOfSpokenVariations)
          }
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpTimeOfDay: String
          _tmpTimeOfDay = _stmt.getText(_columnIndexOfTimeOfDay)
          val _tmpDaysOfWeek: String
          _tmpDaysOfWeek = _stmt.getText(_columnIndexOfDaysOfWeek)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          val _tmpActive: Boolean
          _tmpActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = JournalPattern(_tmpId,_tmpJournalEventId,_tmpDescription,_tmpSpokenMessage,_tmpSpokenVariations,_tmpVisualMessage,_tmpTimeOfDay,_tmpDaysOfWeek,_tmpActive,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun findByJournalEventId(journalEventId: String): JournalPattern? {
    val _sql: String = "SELECT * FROM journal_pattern WHERE journalEventId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, journalEventId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJournalEventId: Int = getColumnIndexOrThrow(_stmt, "journalEventId")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfSpokenVariations: Int = getColumnIndexOrThrow(_stmt, "spokenVariations")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfTimeOfDay: Int = getColumnIndexOrThrow(_stmt, "timeOfDay")
        val _columnIndexOfDaysOfWeek: Int = getColumnIndexOrThrow(_stmt, "daysOfWeek")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: JournalPattern?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpJournalEventId: String
          _tmpJournalEventId = _stmt.getText(_columnIndexOfJournalEventId)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpSpokenVariations: String?
          if (_stmt.isNull(_columnIndexOfSpokenVariations)) {
            _tmpSpokenVariations = null
          } else {
            _tmpSpokenVariations = _stmt.getText(_columnIndexOfSpokenVariations)
          }
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpTimeOfDay: String
          _tmpTimeOfDay = _stmt.getText(_columnIndexOfTimeOfDay)
          val _tmpDaysOfWeek: String
          _tmpDaysOfWeek = _stmt.getText(_columnIndexOfDaysOfWeek)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
          val _tmpActive: Boolean
          _tmpActive = _tmp != 0
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = JournalPattern(_tmpId,_tmpJournalEventId,_tmpDescription,_tmpSpokenMessage,_tmpSpokenVariations,_tmpVisualMessage,_tmpTimeOfDay,_tmpDaysOfWeek,_tmpActive,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
