/*
 * Stores and queries TriggerCandidate rows in the trigger_candidate SQLite table through Room,
 * implementing TriggerCandidateDao. Every method hands a block to performSuspending on the one
 * RoomDatabase given to the constructor. The upsert and the two UPDATE methods run writable inside
 * a transaction, and all the reads run read-only outside one. Enum-like and list fields cross the
 * database boundary as text: HostConverters handles the category, and ProactiveConverters handles
 * source type, priority, interaction options and status. The reads turn that text back with the
 * matching to-functions. Most reads select every column, look each one up by name and rebuild one
 * TriggerCandidate per row, while status filters are quoted text literals that must match what
 * fromTriggerStatus stores.
 */
package com.pritevo.app.proactive

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pritevo.app.host.ConsentScope
import com.pritevo.app.host.HostConverters
import kotlin.reflect.KClass

/**
 * The database handle, the two converter objects and the insert adapter are each assigned once at
 * construction and only read afterwards by every method, so nothing in this class changes after
 * init finishes.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class TriggerCandidateDao_Impl(
  __db: RoomDatabase,
) : TriggerCandidateDao {
  /**
   * Every query and write below goes through this one database; it is the first argument to each
   * performSuspending call, which supplies the connection the block prepares its statement on.
   */
  private val __db: RoomDatabase

  /**
   * Converts ConsentScope to and from text for the category column. It is used when upsert stores
   * the category, when deliveredTodayCount binds it as a filter, and when each row mapping reads
   * it back.
   */
  private val __hostConverters: HostConverters = HostConverters()

  /**
   * Converts source type, priority, the interaction option list and status to and from text. The
   * same object writes sourceType in upsert and binds it as a query argument, so a stored value
   * and a filter value are spelled identically and can be compared as plain text.
   */
  private val __proactiveConverters: ProactiveConverters = ProactiveConverters()

  /**
   * Built once in init and reused by every upsert call; it pairs the fixed INSERT text with the
   * bind function that fills its sixteen placeholders from one TriggerCandidate.
   */
  private val __insertAdapterOfTriggerCandidate: EntityInsertAdapter<TriggerCandidate>
  init {
    // The constructor parameter has the same name as the property, so the explicit this. is what
    // stores it. The converter properties are declared above the init block, so they are already
    // initialised when the adapter below is created.
    this.__db = __db
    this.__insertAdapterOfTriggerCandidate = object : EntityInsertAdapter<TriggerCandidate>() {
      // INSERT OR REPLACE means that a new row which clashes with an existing one on a primary key
      // or unique constraint first deletes that row, then inserts the new one. The result is a
      // full overwrite of all sixteen columns, never a merge, so a caller changing one field must
      // pass a candidate with every other field already filled. The column list fixes the
      // placeholder order that bind follows.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `trigger_candidate` (`id`,`category`,`sourceType`,`sourceReferenceId`,`title`,`spokenMessage`,`visualMessage`,`scheduledAt`,`validUntil`,`priority`,`requiresExactTiming`,`interactionOptions`,`status`,`createdAt`,`contextJson`,`phrasedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Fills placeholders 1 to 16 in the order of the column list in createQuery. If a column
      // moves in that list without its index moving here, values land in the wrong columns, and
      // nothing at bind time catches it.
      protected override fun bind(statement: SQLiteStatement, entity: TriggerCandidate) {
        statement.bindText(1, entity.id)
        // Category is the one field converted by HostConverters; every other converted field in
        // this method goes through ProactiveConverters.
        val _tmp: String = __hostConverters.fromConsentScope(entity.category)
        statement.bindText(2, _tmp)
        val _tmp_1: String = __proactiveConverters.fromTriggerSourceType(entity.sourceType)
        statement.bindText(3, _tmp_1)
        // The four nullable fields (this one, validUntil, contextJson and phrasedAt) are each
        // checked and bound as SQL NULL when absent, because bindText and bindLong take non-null
        // values.
        val _tmpSourceReferenceId: String? = entity.sourceReferenceId
        if (_tmpSourceReferenceId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSourceReferenceId)
        }
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.spokenMessage)
        statement.bindText(7, entity.visualMessage)
        // Times are bound as plain longs. The range queries below only compare these numbers, so
        // writers and callers have to use the same time unit for the comparisons to mean anything.
        statement.bindLong(8, entity.scheduledAt)
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpValidUntil)
        }
        val _tmp_2: String = __proactiveConverters.fromPriority(entity.priority)
        statement.bindText(10, _tmp_2)
        // Booleans are stored as the integers 1 and 0. The readers treat any non-zero value as
        // true, so a row written elsewhere with 2 still reads back as true.
        val _tmp_3: Int = if (entity.requiresExactTiming) 1 else 0
        statement.bindLong(11, _tmp_3.toLong())
        // The whole interaction option list is stored as one text value in one column. Its format
        // belongs to ProactiveConverters, and every reader relies on toInteractionOptions to turn
        // it back into a list.
        val _tmp_4: String = __proactiveConverters.fromInteractionOptions(entity.interactionOptions)
        statement.bindText(12, _tmp_4)
        // Status is stored as the text fromTriggerStatus returns. The queries below filter on
        // literals such as 'PENDING' and 'DELIVERED', so they only find rows whose stored text is
        // spelled exactly that way.
        val _tmp_5: String = __proactiveConverters.fromTriggerStatus(entity.status)
        statement.bindText(13, _tmp_5)
        statement.bindLong(14, entity.createdAt)
        val _tmpContextJson: String? = entity.contextJson
        if (_tmpContextJson == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpContextJson)
        }
        val _tmpPhrasedAt: Long? = entity.phrasedAt
        if (_tmpPhrasedAt == null) {
          statement.bindNull(16)
        } else {
          statement.bindLong(16, _tmpPhrasedAt)
        }
      }
    }
  }

  /**
   * Writes one candidate with INSERT OR REPLACE, so a call with an id that already exists
   * overwrites the stored row instead of failing. The flags request a writable connection
   * (isReadOnly false) inside a transaction (inTransaction true). An exception from binding or
   * inserting propagates to the caller.
   */
  public override suspend fun upsert(candidate: TriggerCandidate): Unit = performSuspending(__db,
      false, true) { _connection ->
    __insertAdapterOfTriggerCandidate.insert(_connection, candidate)
  }

  /**
   * Returns the candidate with this id, or null when no row has it. The statement is prepared,
   * bound, stepped at most once and closed, all inside one read-only performSuspending block.
   */
  public override suspend fun get(id: String): TriggerCandidate? {
    // LIMIT 1 lets SQLite stop after the first match. The code below calls step only once, so it
    // reads a single row in any case.
    val _sql: String = "SELECT * FROM trigger_candidate WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Argument indexes start at 1, matching the single ? in the SQL; the id is bound as text
        // exactly as given.
        _stmt.bindText(_argIndex, id)
        // Columns are looked up by name rather than by position, so the mapping works whatever
        // order SELECT * returns them in. A name missing from the result set throws here, before
        // any row is read, which turns a mismatch between table and entity into an immediate
        // error.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: TriggerCandidate?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          // Text from the category column is turned back into ConsentScope by the host converter.
          // Anything that conversion throws on unrecognised text leaves the method, and the
          // finally below still closes the statement.
          _tmpCategory = __hostConverters.toConsentScope(_tmp)
          val _tmpSourceType: TriggerSourceType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_1)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_2)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          // The stored integer is compared with zero: 1 reads as true, 0 as false, and any other
          // non-zero value as true.
          _tmpRequiresExactTiming = _tmp_3 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfInteractionOptions)
          // One text column expands into the whole List<InteractionOption>; an empty or malformed
          // value is handled however toInteractionOptions handles it.
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_4)
          val _tmpStatus: TriggerStatus
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_5)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          // Arguments are positional, so they must follow the parameter order of TriggerCandidate.
          // Swapping two fields of the same type, such as title and spokenMessage (both String),
          // would still compile and silently mix the values.
          _result = TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
        } else {
          _result = null
        }
        // The last expression of the block is its value, which performSuspending passes back as
        // the result of get.
        _result
      } finally {
        // Closing in finally releases the prepared statement whether the row mapping finished or
        // threw.
        _stmt.close()
      }
    }
  }

  /**
   * Finds one candidate by source type, source reference and exact scheduled time, returning null
   * if none matches. The status is not filtered, so delivered, expired or suppressed rows are
   * found too. Because sourceReferenceId = ? is an SQL equality, rows whose sourceReferenceId is
   * NULL never match, whatever is bound.
   */
  public override suspend fun findBySource(
    sourceType: TriggerSourceType,
    sourceReferenceId: String,
    scheduledAt: Long,
  ): TriggerCandidate? {
    // All three conditions must hold, and scheduledAt must equal the argument exactly: a row at
    // 1000 is not found by a call with 1001. With no ORDER BY, SQLite decides which of several
    // equal matches LIMIT 1 keeps.
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE sourceType = ? AND sourceReferenceId = ? AND scheduledAt = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The source type is bound as its converter text, the same text upsert stores, so the
        // comparison is text against text.
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        // Indexes follow the order of the ? marks: 1 is the source type, 2 the reference id and 3
        // the scheduled time. Reordering the WHERE clause means renumbering these.
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceReferenceId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, scheduledAt)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: TriggerCandidate?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp_1)
          val _tmpSourceType: TriggerSourceType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_2)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_3)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_4 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_5)
          val _tmpStatus: TriggerStatus
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_6)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _result = TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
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
   * Looks for a candidate of this source type at exactly this scheduled time that is still active
   * or already delivered, ignoring the source reference. It returns null when every row in that
   * slot has some other status.
   */
  public override suspend fun findBySourceTypeAndTime(sourceType: TriggerSourceType,
      scheduledAt: Long): TriggerCandidate? {
    // The IN list leaves out statuses such as 'EXPIRED' and 'SUPPRESSED', which are used elsewhere
    // in this class. A slot whose only rows were expired, for example by cancelPendingInSlot,
    // therefore reads as empty here.
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE sourceType = ? AND scheduledAt = ? AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED', 'DELIVERED') LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only two placeholders here: the source type's converter text at 1 and the scheduled time
        // at 2.
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, scheduledAt)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: TriggerCandidate?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp_1)
          val _tmpSourceType: TriggerSourceType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_2)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_3)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_4 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_5)
          val _tmpStatus: TriggerStatus
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_6)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _result = TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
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
   * Lists every candidate for one source reference whose status is PENDING, ELIGIBLE or DEFERRED.
   * The SQL and binding are the same as in findPendingBySourceReference, so both return the same
   * rows for the same arguments. An empty list, never null, means no active candidate.
   */
  public override suspend fun pendingBySource(sourceType: TriggerSourceType, sourceReferenceId: String): List<TriggerCandidate> {
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE sourceType = ? AND sourceReferenceId = ? AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceReferenceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        // Rows are appended in the order step yields them. There is no ORDER BY, so the list has
        // no guaranteed time or id order.
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        // Unlike the single-row lookups, step is called until it returns false, so every matching
        // row is mapped and added.
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp_1)
          val _tmpSourceType: TriggerSourceType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_2)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_3)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_4 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_5)
          val _tmpStatus: TriggerStatus
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_6)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          // This is the same sixteen-field mapping that get uses. Adding a column to the entity
          // means updating createQuery, bind and each of these row mappings together.
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts delivered candidates in one consent category created at or after sinceMillis. The
   * filter is on createdAt, not scheduledAt: a candidate scheduled for today but created before
   * sinceMillis is not counted.
   */
  public override suspend fun deliveredTodayCount(category: ConsentScope, sinceMillis: Long): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM trigger_candidate WHERE category = ? AND status = 'DELIVERED' AND createdAt >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Category is bound with the host converter, the same one upsert uses to store it, so the
        // text matches.
        val _tmp: String = __hostConverters.fromConsentScope(category)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sinceMillis)
        val _result: Int
        // COUNT(*) yields exactly one row even when nothing matches (the value is then 0), so the
        // else branch only covers a statement that returns no row at all.
        if (_stmt.step()) {
          val _tmp_1: Int
          // The count is in column 0, the only column in the result, so no name lookup is needed;
          // toInt narrows the long.
          _tmp_1 = _stmt.getLong(0).toInt()
          _result = _tmp_1
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether this source reference has a candidate with status 'SUPPRESSED' that was
   * created at or after sinceMillis. Rows in any other status do not count, whatever the method
   * name suggests.
   */
  public override suspend fun wasRejectedToday(
    sourceType: TriggerSourceType,
    sourceReferenceId: String,
    sinceMillis: Long,
  ): Boolean {
    // EXISTS stops at the first matching row and yields 1 or 0. The answer is the same whether one
    // row or many match.
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM trigger_candidate WHERE sourceType = ? AND sourceReferenceId = ? AND status = 'SUPPRESSED' AND createdAt >= ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceReferenceId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, sinceMillis)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(0).toInt()
          // 1 becomes true and 0 becomes false; the else branch below gives false if no row is
          // returned.
          _result = _tmp_1 != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists candidates still PENDING or DEFERRED whose scheduled time lies from sinceMillis up to
   * but not including untilMillis. ELIGIBLE rows are left out, unlike the other active-status
   * queries in this class.
   */
  public override suspend fun neverAskedBetween(sinceMillis: Long, untilMillis: Long):
      List<TriggerCandidate> {
    // For example, with sinceMillis 1000 and untilMillis 2000, rows at 1000 and 1999 are returned
    // and a row at 2000 is not. When sinceMillis is not below untilMillis, no row can satisfy both
    // bounds and the list is empty.
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE status IN ('PENDING', 'DEFERRED') AND scheduledAt >= ? AND scheduledAt < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Window start at index 1, window end at index 2, matching the two ? marks in order.
        _stmt.bindLong(_argIndex, sinceMillis)
        _argIndex = 2
        _stmt.bindLong(_argIndex, untilMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        // Each row in the window becomes one list entry, and an empty window yields an empty list
        // rather than null.
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp)
          val _tmpSourceType: TriggerSourceType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_1)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_2)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_3 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_4)
          val _tmpStatus: TriggerStatus
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_5)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every DEFERRED candidate regardless of source, category or time. The statement has no
   * placeholders, so nothing is bound before the column lookups.
   */
  public override suspend fun deferredCandidates(): List<TriggerCandidate> {
    val _sql: String = "SELECT * FROM trigger_candidate WHERE status = 'DEFERRED'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        // With no time filter, the result can hold rows scheduled long ago as well as far ahead,
        // and it grows with every DEFERRED row left in the table.
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp)
          val _tmpSourceType: TriggerSourceType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_1)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_2)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_3 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_4)
          val _tmpStatus: TriggerStatus
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_5)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists active candidates (PENDING, ELIGIBLE or DEFERRED) scheduled at or after fromMillis.
   * There is no upper bound, so a far-future row is included. Rows scheduled before fromMillis are
   * left out even if they are still pending.
   */
  public override suspend fun upcomingCandidates(fromMillis: Long): List<TriggerCandidate> {
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE status IN ('PENDING', 'ELIGIBLE', 'DEFERRED') AND scheduledAt >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // fromMillis is the only argument. There is no source or category filter, so candidates of
        // every source type are mixed in one list.
        _stmt.bindLong(_argIndex, fromMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp)
          val _tmpSourceType: TriggerSourceType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_1)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_2)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_3 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_4)
          val _tmpStatus: TriggerStatus
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_5)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query with the same binding as pendingBySource: active candidates for one source
   * type and reference id. A change to the status list in one of them does not carry over to the
   * other.
   */
  public override suspend fun findPendingBySourceReference(
    sourceType: TriggerSourceType,
    sourceReferenceId: String,
  ): List<TriggerCandidate> {
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE sourceType = ? AND sourceReferenceId = ? AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceReferenceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp_1)
          val _tmpSourceType: TriggerSourceType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_2)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_3)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_4 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_5)
          val _tmpStatus: TriggerStatus
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_6)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every candidate for one source type and reference id in any status, including delivered,
   * expired and suppressed rows. Rows with a NULL sourceReferenceId never match the equality.
   */
  public override suspend fun findAllBySourceReference(
    sourceType: TriggerSourceType,
    sourceReferenceId: String,
  ): List<TriggerCandidate> {
    // Unlike pendingBySource, there is no status filter, so the list also shows candidates that
    // cancelPendingSiblings has already expired.
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE sourceType = ? AND sourceReferenceId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceReferenceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp_1)
          val _tmpSourceType: TriggerSourceType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_2)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_3)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_4 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_5)
          val _tmpStatus: TriggerStatus
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_6)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists active candidates of one source type across all source references and scheduled times.
   */
  public override suspend fun pendingBySourceType(sourceType: TriggerSourceType):
      List<TriggerCandidate> {
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE sourceType = ? AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The source type's converter text is the only argument.
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp_1)
          val _tmpSourceType: TriggerSourceType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_2)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_3)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_4 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_5)
          val _tmpStatus: TriggerStatus
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_6)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists DELIVERED candidates of one source type scheduled at or after since. The window here is
   * on scheduledAt, while deliveredTodayCount filters delivered rows on createdAt, so the two can
   * disagree about a row created before the cut-off and scheduled after it.
   */
  public override suspend fun deliveredBySourceTypeSince(sourceType: TriggerSourceType,
      since: Long): List<TriggerCandidate> {
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE sourceType = ? AND status = 'DELIVERED' AND scheduledAt >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        // since is compared with scheduledAt inclusively: a row scheduled exactly at since is
        // returned.
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp_1)
          val _tmpSourceType: TriggerSourceType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_2)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_3)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_4 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_5)
          val _tmpStatus: TriggerStatus
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_6)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like deliveredBySourceTypeSince, but also returns EXPIRED rows, including those expired by
   * cancelPendingInSlot and cancelPendingSiblings. SUPPRESSED rows are not included.
   */
  public override suspend fun settledBySourceTypeSince(sourceType: TriggerSourceType, since: Long):
      List<TriggerCandidate> {
    val _sql: String =
        "SELECT * FROM trigger_candidate WHERE sourceType = ? AND status IN ('DELIVERED', 'EXPIRED') AND scheduledAt >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "sourceType")
        val _columnIndexOfSourceReferenceId: Int = getColumnIndexOrThrow(_stmt, "sourceReferenceId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSpokenMessage: Int = getColumnIndexOrThrow(_stmt, "spokenMessage")
        val _columnIndexOfVisualMessage: Int = getColumnIndexOrThrow(_stmt, "visualMessage")
        val _columnIndexOfScheduledAt: Int = getColumnIndexOrThrow(_stmt, "scheduledAt")
        val _columnIndexOfValidUntil: Int = getColumnIndexOrThrow(_stmt, "validUntil")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfRequiresExactTiming: Int = getColumnIndexOrThrow(_stmt, "requiresExactTiming")
        val _columnIndexOfInteractionOptions: Int = getColumnIndexOrThrow(_stmt, "interactionOptions")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfContextJson: Int = getColumnIndexOrThrow(_stmt, "contextJson")
        val _columnIndexOfPhrasedAt: Int = getColumnIndexOrThrow(_stmt, "phrasedAt")
        val _result: MutableList<TriggerCandidate> = mutableListOf()
        while (_stmt.step()) {
          val _item: TriggerCandidate
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpCategory: ConsentScope
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          _tmpCategory = __hostConverters.toConsentScope(_tmp_1)
          val _tmpSourceType: TriggerSourceType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfSourceType)
          _tmpSourceType = __proactiveConverters.toTriggerSourceType(_tmp_2)
          val _tmpSourceReferenceId: String?
          if (_stmt.isNull(_columnIndexOfSourceReferenceId)) {
            _tmpSourceReferenceId = null
          } else {
            _tmpSourceReferenceId = _stmt.getText(_columnIndexOfSourceReferenceId)
          }
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSpokenMessage: String
          _tmpSpokenMessage = _stmt.getText(_columnIndexOfSpokenMessage)
          val _tmpVisualMessage: String
          _tmpVisualMessage = _stmt.getText(_columnIndexOfVisualMessage)
          val _tmpScheduledAt: Long
          _tmpScheduledAt = _stmt.getLong(_columnIndexOfScheduledAt)
          val _tmpValidUntil: Long?
          if (_stmt.isNull(_columnIndexOfValidUntil)) {
            _tmpValidUntil = null
          } else {
            _tmpValidUntil = _stmt.getLong(_columnIndexOfValidUntil)
          }
          val _tmpPriority: Priority
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfPriority)
          _tmpPriority = __proactiveConverters.toPriority(_tmp_3)
          val _tmpRequiresExactTiming: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfRequiresExactTiming).toInt()
          _tmpRequiresExactTiming = _tmp_4 != 0
          val _tmpInteractionOptions: List<InteractionOption>
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfInteractionOptions)
          _tmpInteractionOptions = __proactiveConverters.toInteractionOptions(_tmp_5)
          val _tmpStatus: TriggerStatus
          val _tmp_6: String
          _tmp_6 = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __proactiveConverters.toTriggerStatus(_tmp_6)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpContextJson: String?
          if (_stmt.isNull(_columnIndexOfContextJson)) {
            _tmpContextJson = null
          } else {
            _tmpContextJson = _stmt.getText(_columnIndexOfContextJson)
          }
          val _tmpPhrasedAt: Long?
          if (_stmt.isNull(_columnIndexOfPhrasedAt)) {
            _tmpPhrasedAt = null
          } else {
            _tmpPhrasedAt = _stmt.getLong(_columnIndexOfPhrasedAt)
          }
          _item =
              TriggerCandidate(_tmpId,_tmpCategory,_tmpSourceType,_tmpSourceReferenceId,_tmpTitle,_tmpSpokenMessage,_tmpVisualMessage,_tmpScheduledAt,_tmpValidUntil,_tmpPriority,_tmpRequiresExactTiming,_tmpInteractionOptions,_tmpStatus,_tmpCreatedAt,_tmpContextJson,_tmpPhrasedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the ids of EXPIRED or SUPPRESSED candidates scheduled at or after sinceMillis,
   * without building TriggerCandidate objects.
   */
  public override suspend fun retiredIdsSince(sinceMillis: Long): List<String> {
    val _sql: String =
        "SELECT id FROM trigger_candidate WHERE status IN ('EXPIRED', 'SUPPRESSED') AND scheduledAt >= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceMillis)
        // An empty list means no retired rows were scheduled in the window.
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so the id is read from index 0 without a name
          // lookup.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether a DELIVERED candidate of this source type, created from sinceMillis up to but
   * not including untilMillis, has no proactive_interaction row with resolvedAction
   * 'wellbeing.mark_improved' whose triggerId is that candidate's id. Any other resolved action on
   * that trigger leaves the candidate unresolved for this check.
   */
  public override suspend fun hasUnresolvedWellbeingCheckIn(
    sourceType: TriggerSourceType,
    sinceMillis: Long,
    untilMillis: Long,
  ): Boolean {
    // For example, take a window from 1000 to 2000 with delivered rows a (created 1200) and b
    // (created 1500). If proactive_interaction holds triggerId a with 'wellbeing.mark_improved', b
    // is still unmatched and the result is true; if b has that action too, the result is false.
    // The subquery reads another table, so this query also depends on that table's column names.
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM trigger_candidate WHERE sourceType = ? AND status = 'DELIVERED' AND createdAt >= ? AND createdAt < ? AND id NOT IN (SELECT triggerId FROM proactive_interaction WHERE resolvedAction = 'wellbeing.mark_improved'))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Three placeholders in order: source type, window start and window end; the subquery has
        // none.
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sinceMillis)
        _argIndex = 3
        _stmt.bindLong(_argIndex, untilMillis)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(0).toInt()
          // EXISTS yields 1 or 0, which becomes true or false.
          _result = _tmp_1 != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks as EXPIRED every other active candidate with this source type and exact scheduled time,
   * and leaves the keepId row as it is, whatever its status. If keepId matches no row, every
   * active row in the slot is expired. The method returns nothing, so the caller cannot tell how
   * many rows changed.
   */
  public override suspend fun cancelPendingInSlot(
    sourceType: TriggerSourceType,
    scheduledAt: Long,
    keepId: String,
  ): Unit {
    // For example, with PENDING rows a and b and DEFERRED row c in the slot and keepId b, rows a
    // and c become EXPIRED and b stays PENDING. A DELIVERED row in the slot is untouched because
    // of the status filter. Only status changes; no other column is updated.
    val _sql: String =
        "UPDATE trigger_candidate SET status = 'EXPIRED' WHERE sourceType = ? AND scheduledAt = ? AND id != ? AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')"
    // The flags match those of upsert: writable (isReadOnly false) and inside a transaction
    // (inTransaction true), so the update commits as one unit.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, scheduledAt)
        _argIndex = 3
        _stmt.bindText(_argIndex, keepId)
        // step runs the UPDATE once. An UPDATE produces no result rows, so its return value is not
        // used.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like cancelPendingInSlot but groups by source reference instead of scheduled time. Every
   * other active candidate for this source type and reference id is set to EXPIRED, and
   * excludingId is left alone.
   */
  public override suspend fun cancelPendingSiblings(
    sourceType: TriggerSourceType,
    sourceReferenceId: String,
    excludingId: String,
  ): Unit {
    // For example, with PENDING rows x and y and ELIGIBLE row z for the same reference and
    // excludingId z, rows x and y become EXPIRED and z keeps ELIGIBLE. Rows at any scheduled time
    // are affected, and a row with a NULL sourceReferenceId never is.
    val _sql: String =
        "UPDATE trigger_candidate SET status = 'EXPIRED' WHERE sourceType = ? AND sourceReferenceId = ? AND id != ? AND status IN ('PENDING', 'ELIGIBLE', 'DEFERRED')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        val _tmp: String = __proactiveConverters.fromTriggerSourceType(sourceType)
        _stmt.bindText(_argIndex, _tmp)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceReferenceId)
        _argIndex = 3
        // excludingId fills the id != ? condition at index 3; an id that matches no row excludes
        // nothing.
        _stmt.bindText(_argIndex, excludingId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No converter classes are listed as required. This class creates its own HostConverters and
     * ProactiveConverters instances as fields, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
