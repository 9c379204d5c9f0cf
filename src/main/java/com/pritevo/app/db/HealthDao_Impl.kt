/*
 * Maps medications, their per-day logs and per-day step counts between SQLite rows and Kotlin
 * objects. Inserts go through three adapters built once in init; the single update and every read
 * prepare their own SQL, bind arguments, resolve column positions and step through the rows,
 * building one object per row. Date arguments pass through the same converter as stored values, so
 * a date compared in SQL has the same text form as the dates in the table. Nothing is cached
 * between calls: each method runs its own performSuspending block and closes its statement before
 * returning.
 */
package com.pritevo.app.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pritevo.app.health.DailySteps
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationLog
import java.time.LocalDate
import java.time.LocalTime
import kotlin.reflect.KClass

/**
 * Room access to the medications, medication_logs and daily_steps tables, written in the form of
 * Room's generated code. Dates and times go through [Converters] as ISO-8601 text.
 * Reads run read-only without a transaction, writes run writable inside one; every statement
 * is closed in a finally block.
 */
@Suppress(names = ["UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier"])
public class HealthDao_Impl(
  __db: RoomDatabase,
) : HealthDao {
  /**
   * The database that every query and insert runs against; set in init from the constructor
   * parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance per DAO, created here rather than supplied by the database, matching
   * the empty list from getRequiredConverters.
   */
  private val __converters: Converters = Converters()

  /**
   * Built once in init and used by both insertMedication and upsertMedication, so both calls run
   * the same INSERT OR REPLACE statement.
   */
  private val __insertAdapterOfMedication: EntityInsertAdapter<Medication>

  private val __insertAdapterOfMedicationLog: EntityInsertAdapter<MedicationLog>

  private val __insertAdapterOfDailySteps: EntityInsertAdapter<DailySteps>

  init {
    this.__db = __db
    // Binding order must match the column list in createQuery: SQL parameter n receives bind index
    // n, from id at 1 to active at 11.
    this.__insertAdapterOfMedication = object : EntityInsertAdapter<Medication>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a new medication built with id 0 lets SQLite
      // assign its id instead of being stored as 0; a non-zero id is kept and, under OR REPLACE,
      // overwrites a row it conflicts with.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `medications` (`id`,`name`,`dosage`,`timeOfDay`,`frequency`,`instructions`,`color`,`iconName`,`startDate`,`endDate`,`active`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Medication) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.dosage)
        statement.bindText(4, entity.timeOfDay)
        statement.bindText(5, entity.frequency)
        statement.bindText(6, entity.instructions)
        statement.bindText(7, entity.color)
        statement.bindText(8, entity.iconName)
        // A null from the converter is bound as SQL NULL, anything else as text. endDate below
        // follows the same pattern and may stay null, while a NULL startDate makes every later
        // read of this row throw.
        val _tmp: String? = __converters.fromLocalDate(entity.startDate)
        if (_tmp == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmp)
        }
        val _tmp_1: String? = __converters.fromLocalDate(entity.endDate)
        if (_tmp_1 == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmp_1)
        }
        // Booleans are stored as 1 or 0; the read methods treat any non-zero value as true.
        val _tmp_2: Int = if (entity.active) 1 else 0
        statement.bindLong(11, _tmp_2.toLong())
      }
    }
    // Same id rule as medications: each log written with id 0 becomes a new row, so
    // getTakenMedicationIds and getAdherenceCounts see every such row for a date.
    this.__insertAdapterOfMedicationLog = object : EntityInsertAdapter<MedicationLog>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `medication_logs` (`id`,`medicationId`,`date`,`scheduledTime`,`takenTime`,`snoozed`,`snoozedUntil`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Seven parameters in column order; scheduledTime, takenTime and snoozedUntil each convert a
      // LocalTime to text and bind NULL when the converter gives null.
      protected override fun bind(statement: SQLiteStatement, entity: MedicationLog) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.medicationId.toLong())
        val _tmp: String? = __converters.fromLocalDate(entity.date)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        val _tmp_1: String? = __converters.fromLocalTime(entity.scheduledTime)
        if (_tmp_1 == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp_1)
        }
        // A null takenTime is stored as NULL, yet the row still counts as a log for its date in
        // getTakenMedicationIds, getAdherenceCounts and getPendingMedications, since none of them
        // read this column.
        val _tmp_2: String? = __converters.fromLocalTime(entity.takenTime)
        if (_tmp_2 == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp_2)
        }
        val _tmp_3: Int = if (entity.snoozed) 1 else 0
        statement.bindLong(6, _tmp_3.toLong())
        // snoozed and snoozedUntil are written independently; nothing here checks that
        // snoozedUntil is set only when snoozed is true.
        val _tmp_4: String? = __converters.fromLocalTime(entity.snoozedUntil)
        if (_tmp_4 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_4)
        }
      }
    }
    // This insert carries no id column, and getDailySteps looks rows up by date; with OR REPLACE,
    // a write whose date conflicts with a unique key replaces the earlier row for that day.
    this.__insertAdapterOfDailySteps = object : EntityInsertAdapter<DailySteps>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `daily_steps` (`date`,`steps`,`activityMinutes`,`syncedToFamily`) VALUES (?,?,?,?)"

      // Index 1 is the date text, then steps, activityMinutes and the 1/0 sync flag; the Int
      // values widen to Long without loss.
      protected override fun bind(statement: SQLiteStatement, entity: DailySteps) {
        val _tmp: String? = __converters.fromLocalDate(entity.date)
        if (_tmp == null) {
          statement.bindNull(1)
        } else {
          statement.bindText(1, _tmp)
        }
        statement.bindLong(2, entity.steps.toLong())
        statement.bindLong(3, entity.activityMinutes.toLong())
        val _tmp_1: Int = if (entity.syncedToFamily) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
      }
    }
  }

  /**
   * Sorted by the timeOfDay text, so order is by string comparison: "08:00" comes before "20:00",
   * but an unpadded "9:00" would sort after "20:00".
   */
  public override suspend fun getActiveMedications(): List<Medication> {
    val _sql: String = "SELECT * FROM medications WHERE active = 1 ORDER BY timeOfDay"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Positions are looked up by name once before the loop, so SELECT * works whatever order
        // the table's columns have; a missing column throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfTimeOfDay: Int = getColumnIndexOrThrow(_stmt, "timeOfDay")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfIconName: Int = getColumnIndexOrThrow(_stmt, "iconName")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<Medication> = mutableListOf()
        // step() advances one row per call and returns false after the last, so no matching rows
        // give an empty list, never null.
        while (_stmt.step()) {
          val _item: Medication
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpTimeOfDay: String
          _tmpTimeOfDay = _stmt.getText(_columnIndexOfTimeOfDay)
          val _tmpFrequency: String
          _tmpFrequency = _stmt.getText(_columnIndexOfFrequency)
          val _tmpInstructions: String
          _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpIconName: String
          _tmpIconName = _stmt.getText(_columnIndexOfIconName)
          val _tmpStartDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfStartDate)
          }
          // startDate is non-null in Medication, so a NULL column or a null from the converter
          // makes error() throw IllegalStateException and the whole call fails with no partial
          // list.
          val _tmp_1: LocalDate? = __converters.toLocalDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpStartDate = _tmp_1
          }
          val _tmpEndDate: LocalDate?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfEndDate)
          }
          // endDate is nullable, so a NULL column passes through as null.
          val _tmp_3: LocalDate? = __converters.toLocalDate(_tmp_2)
          _tmpEndDate = _tmp_3
          val _tmpActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_4 != 0
          _item = Medication(_tmpId,_tmpName,_tmpDosage,_tmpTimeOfDay,_tmpFrequency,_tmpInstructions,_tmpColor,_tmpIconName,_tmpStartDate,_tmpEndDate,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the single id parameter and reads at most the first row; no match gives null.
   */
  public override suspend fun getMedicationById(id: Int): Medication? {
    val _sql: String = "SELECT * FROM medications WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Statement parameters are 1-based, so the only ? takes index 1.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfTimeOfDay: Int = getColumnIndexOrThrow(_stmt, "timeOfDay")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfIconName: Int = getColumnIndexOrThrow(_stmt, "iconName")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: Medication?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpTimeOfDay: String
          _tmpTimeOfDay = _stmt.getText(_columnIndexOfTimeOfDay)
          val _tmpFrequency: String
          _tmpFrequency = _stmt.getText(_columnIndexOfFrequency)
          val _tmpInstructions: String
          _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpIconName: String
          _tmpIconName = _stmt.getText(_columnIndexOfIconName)
          val _tmpStartDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmp_1: LocalDate? = __converters.toLocalDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpStartDate = _tmp_1
          }
          val _tmpEndDate: LocalDate?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmp_3: LocalDate? = __converters.toLocalDate(_tmp_2)
          _tmpEndDate = _tmp_3
          val _tmpActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_4 != 0
          _result = Medication(_tmpId,_tmpName,_tmpDosage,_tmpTimeOfDay,_tmpFrequency,_tmpInstructions,_tmpColor,_tmpIconName,_tmpStartDate,_tmpEndDate,_tmpActive)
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
   * insertAndReturnId returns the rowid of the written row; when id is the table's integer key
   * that is the medication's id, e.g. 0 goes in and a freshly assigned number comes out.
   */
  public override suspend fun insertMedication(med: Medication): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMedication.insertAndReturnId(_connection, med)
    _result
  }

  /**
   * Runs the same statement as insertMedication, so both change the table identically; this one
   * only discards the rowid.
   */
  public override suspend fun upsertMedication(med: Medication): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMedication.insert(_connection, med)
  }

  /**
   * Sets active to 0 instead of deleting, so the row and its logs stay reachable through
   * getMedicationById and getTakenLogs, while getActiveMedications, getPendingMedications and both
   * adherence totals stop counting it.
   */
  public override suspend fun deactivateMedication(id: Int) {
    val _sql: String = "UPDATE medications SET active = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        // One step() executes the UPDATE; an id that matches no row changes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes through the log adapter inside a transaction; a log carrying an existing non-zero id
   * overwrites that log under OR REPLACE instead of adding a second one.
   */
  public override suspend fun logMedicationTaken(log: MedicationLog): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMedicationLog.insert(_connection, log)
  }

  /**
   * The date is bound as converter text and compared with =, so only logs whose stored text equals
   * it exactly are returned.
   */
  public override suspend fun getTakenLogs(medicationId: Int, date: LocalDate): List<MedicationLog> {
    val _sql: String = "SELECT * FROM medication_logs WHERE medicationId = ? AND date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, medicationId.toLong())
        _argIndex = 2
        // If the converter gave null, binding NULL would make date = NULL false for every row and
        // the result empty.
        val _tmp: String? = __converters.fromLocalDate(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedicationId: Int = getColumnIndexOrThrow(_stmt, "medicationId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfScheduledTime: Int = getColumnIndexOrThrow(_stmt, "scheduledTime")
        val _columnIndexOfTakenTime: Int = getColumnIndexOrThrow(_stmt, "takenTime")
        val _columnIndexOfSnoozed: Int = getColumnIndexOrThrow(_stmt, "snoozed")
        val _columnIndexOfSnoozedUntil: Int = getColumnIndexOrThrow(_stmt, "snoozedUntil")
        val _result: MutableList<MedicationLog> = mutableListOf()
        while (_stmt.step()) {
          val _item: MedicationLog
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpMedicationId: Int
          _tmpMedicationId = _stmt.getLong(_columnIndexOfMedicationId).toInt()
          val _tmpDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDate)
          }
          // date and scheduledTime are non-null in MedicationLog; a NULL in either column makes
          // error() throw and the whole list is abandoned.
          val _tmp_1: LocalDate? = __converters.toLocalDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpDate = _tmp_1
          }
          val _tmpScheduledTime: LocalTime
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfScheduledTime)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfScheduledTime)
          }
          val _tmp_3: LocalTime? = __converters.toLocalTime(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.time.LocalTime', but it was NULL.")
          } else {
            _tmpScheduledTime = _tmp_3
          }
          val _tmpTakenTime: LocalTime?
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfTakenTime)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfTakenTime)
          }
          // takenTime and snoozedUntil are nullable and map a NULL column to null.
          val _tmp_5: LocalTime? = __converters.toLocalTime(_tmp_4)
          _tmpTakenTime = _tmp_5
          val _tmpSnoozed: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfSnoozed).toInt()
          _tmpSnoozed = _tmp_6 != 0
          val _tmpSnoozedUntil: LocalTime?
          val _tmp_7: String?
          if (_stmt.isNull(_columnIndexOfSnoozedUntil)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getText(_columnIndexOfSnoozedUntil)
          }
          val _tmp_8: LocalTime? = __converters.toLocalTime(_tmp_7)
          _tmpSnoozedUntil = _tmp_8
          _item = MedicationLog(_tmpId,_tmpMedicationId,_tmpDate,_tmpScheduledTime,_tmpTakenTime,_tmpSnoozed,_tmpSnoozedUntil)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One entry per log row and no DISTINCT, so a medication logged twice on the date appears twice;
   * a caller that needs a set must remove duplicates itself.
   */
  public override suspend fun getTakenMedicationIds(date: LocalDate): List<Int> {
    val _sql: String = "SELECT medicationId FROM medication_logs WHERE date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __converters.fromLocalDate(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          // Index 0 can be read without a name lookup because the query selects exactly one
          // column.
          _item = _stmt.getLong(0).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The outer SELECT has no FROM, so it always yields exactly one row and the null branch below is
   * not reached in practice.
   */
  public override suspend fun getAdherenceCounts(date: LocalDate): AdherenceCounts? {
    // The first parameter only echoes the date back as a column; the second filters logs.
    // totalScheduled counts currently active medications whatever their frequency or dates, and
    // taken counts log rows for the date, repeats and deactivated medications included. Example: 3
    // active medications, two logs for medication 1 and one for medication 2 give totalScheduled
    // 3, taken 3.
    val _sql: String = "SELECT ? AS `date`, (SELECT COUNT(*) FROM medications WHERE active = 1) AS totalScheduled, (SELECT COUNT(*) FROM medication_logs WHERE date = ?) AS taken"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __converters.fromLocalDate(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        val _tmp_1: String? = __converters.fromLocalDate(date)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp_1)
        }
        // Fixed positions 0, 1 and 2 follow the order in which the query names its three columns,
        // so no name lookup is needed.
        val _columnIndexOfDate: Int = 0
        val _columnIndexOfTotalScheduled: Int = 1
        val _columnIndexOfTaken: Int = 2
        val _result: AdherenceCounts?
        if (_stmt.step()) {
          val _tmpDate: LocalDate
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfDate)
          }
          val _tmp_3: LocalDate? = __converters.toLocalDate(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpDate = _tmp_3
          }
          val _tmpTotalScheduled: Int
          _tmpTotalScheduled = _stmt.getLong(_columnIndexOfTotalScheduled).toInt()
          val _tmpTaken: Int
          _tmpTaken = _stmt.getLong(_columnIndexOfTaken).toInt()
          _result = AdherenceCounts(_tmpDate,_tmpTotalScheduled,_tmpTaken)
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
   * Returns a percentage in whole points: distinct medication/date pairs logged since startDate,
   * divided by elapsed days times the number of active medications.
   */
  public override suspend fun getWeeklyAdherence(startDate: LocalDate): Float {
    // julianday('now') includes the current UTC time while julianday(?) is midnight of startDate,
    // so the day count keeps a fraction. Example: startDate six days back, queried at 12:00 UTC,
    // gives 6.5 + 1 = 7.5 days; with 2 active medications the divisor is 15; 12 distinct pairs
    // give 0.8, ROUND keeps 0.80 and times 100 gives 80.0. With no active medication the divisor
    // is 0 and SQLite yields NULL. ISO date text compares chronologically, so date >= ? keeps
    // startDate onward.
    val _sql: String = "SELECT ROUND(COUNT(DISTINCT medicationId || ':' || date) * 1.0 / (CAST(julianday('now') - julianday(?) + 1 AS REAL) * (SELECT COUNT(*) FROM medications WHERE active = 1)), 2) * 100 FROM medication_logs WHERE date >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __converters.fromLocalDate(startDate)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        _argIndex = 2
        val _tmp_1: String? = __converters.fromLocalDate(startDate)
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp_1)
        }
        // This aggregate returns one row even when no log matches, in which case COUNT gives 0 and
        // the result is 0; the 0f branch covers a query that yields no row at all.
        val _result: Float
        if (_stmt.step()) {
          _result = _stmt.getDouble(0).toFloat()
        } else {
          _result = 0f
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Under OR REPLACE a second write for a date that conflicts with a unique key replaces that
   * day's row, syncedToFamily included, with the values this object carries.
   */
  public override suspend fun insertDailySteps(steps: DailySteps): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDailySteps.insert(_connection, steps)
  }

  /**
   * Reads one day's row; a date with no row gives null, not a zero-filled object.
   */
  public override suspend fun getDailySteps(date: LocalDate): DailySteps? {
    val _sql: String = "SELECT * FROM daily_steps WHERE date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __converters.fromLocalDate(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfActivityMinutes: Int = getColumnIndexOrThrow(_stmt, "activityMinutes")
        val _columnIndexOfSyncedToFamily: Int = getColumnIndexOrThrow(_stmt, "syncedToFamily")
        val _result: DailySteps?
        if (_stmt.step()) {
          val _tmpDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDate)
          }
          val _tmp_1: LocalDate? = __converters.toLocalDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpDate = _tmp_1
          }
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpActivityMinutes: Int
          _tmpActivityMinutes = _stmt.getLong(_columnIndexOfActivityMinutes).toInt()
          val _tmpSyncedToFamily: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSyncedToFamily).toInt()
          _tmpSyncedToFamily = _tmp_2 != 0
          _result = DailySteps(_tmpDate,_tmpSteps,_tmpActivityMinutes,_tmpSyncedToFamily)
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
   * Returns every row dated on or after startDate, newest first; the span is set only by
   * startDate, so rows after today are included and nothing caps the count at seven.
   */
  public override suspend fun getWeeklySteps(startDate: LocalDate): List<DailySteps> {
    val _sql: String = "SELECT * FROM daily_steps WHERE date >= ? ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __converters.fromLocalDate(startDate)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfActivityMinutes: Int = getColumnIndexOrThrow(_stmt, "activityMinutes")
        val _columnIndexOfSyncedToFamily: Int = getColumnIndexOrThrow(_stmt, "syncedToFamily")
        val _result: MutableList<DailySteps> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailySteps
          val _tmpDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfDate)
          }
          val _tmp_1: LocalDate? = __converters.toLocalDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpDate = _tmp_1
          }
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpActivityMinutes: Int
          _tmpActivityMinutes = _stmt.getLong(_columnIndexOfActivityMinutes).toInt()
          val _tmpSyncedToFamily: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSyncedToFamily).toInt()
          _tmpSyncedToFamily = _tmp_2 != 0
          _item = DailySteps(_tmpDate,_tmpSteps,_tmpActivityMinutes,_tmpSyncedToFamily)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Active medications with no log row of any kind for the date, ordered like
   * getActiveMedications; a snoozed or untaken log still removes the medication, since the
   * subquery checks only medicationId and date. Example: medications 1, 2 and 3 active and one log
   * for 2 on the date return 1 and 3.
   */
  public override suspend fun getPendingMedications(date: LocalDate): List<Medication> {
    val _sql: String = "SELECT * FROM medications WHERE active = 1 AND id NOT IN (SELECT medicationId FROM medication_logs WHERE date = ?) ORDER BY timeOfDay"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String? = __converters.fromLocalDate(date)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDosage: Int = getColumnIndexOrThrow(_stmt, "dosage")
        val _columnIndexOfTimeOfDay: Int = getColumnIndexOrThrow(_stmt, "timeOfDay")
        val _columnIndexOfFrequency: Int = getColumnIndexOrThrow(_stmt, "frequency")
        val _columnIndexOfInstructions: Int = getColumnIndexOrThrow(_stmt, "instructions")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfIconName: Int = getColumnIndexOrThrow(_stmt, "iconName")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
        val _result: MutableList<Medication> = mutableListOf()
        while (_stmt.step()) {
          val _item: Medication
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDosage: String
          _tmpDosage = _stmt.getText(_columnIndexOfDosage)
          val _tmpTimeOfDay: String
          _tmpTimeOfDay = _stmt.getText(_columnIndexOfTimeOfDay)
          val _tmpFrequency: String
          _tmpFrequency = _stmt.getText(_columnIndexOfFrequency)
          val _tmpInstructions: String
          _tmpInstructions = _stmt.getText(_columnIndexOfInstructions)
          val _tmpColor: String
          _tmpColor = _stmt.getText(_columnIndexOfColor)
          val _tmpIconName: String
          _tmpIconName = _stmt.getText(_columnIndexOfIconName)
          val _tmpStartDate: LocalDate
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfStartDate)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfStartDate)
          }
          val _tmp_1: LocalDate? = __converters.toLocalDate(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'java.time.LocalDate', but it was NULL.")
          } else {
            _tmpStartDate = _tmp_1
          }
          val _tmpEndDate: LocalDate?
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfEndDate)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfEndDate)
          }
          val _tmp_3: LocalDate? = __converters.toLocalDate(_tmp_2)
          _tmpEndDate = _tmp_3
          val _tmpActive: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfActive).toInt()
          _tmpActive = _tmp_4 != 0
          _item = Medication(_tmpId,_tmpName,_tmpDosage,_tmpTimeOfDay,_tmpFrequency,_tmpInstructions,_tmpColor,_tmpIconName,_tmpStartDate,_tmpEndDate,_tmpActive)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Nothing is registered with the database for this DAO, because it creates its Converters
     * instance itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
