/*
 * Stores ProactiveInteraction records in the proactive_interaction table and reads them back
 * through the suspending connection API of RoomDatabase. Writes take one of two paths. The insert
 * adapter built in init replaces whole rows. Targeted UPDATE statements move a row between
 * AWAITING_RESPONSE, RESOLVED and TIMED_OUT. The four readers share one mapping shape: they look
 * up column indexes by name, then rebuild each field, converting state with ProactiveConverters
 * and validResponses with MemoryConverters. Each prepared statement is closed in a finally block,
 * so a bind or step that throws still releases it.
 */
package com.pritevo.app.proactive

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pritevo.app.memory.MemoryConverters
import kotlin.reflect.KClass

@Suppress("unchecked_cast", "LocalVariableName", "REDUNDANT_PROJECTION")
public class ProactiveInteractionDao_Impl(
  __db: RoomDatabase,
) : ProactiveInteractionDao {
  /**
   * Database handle that every method passes to performSuspending; it supplies the connection each
   * statement is prepared on.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call; it pairs the INSERT text with the
   * per-entity binding, so its bind indexes must follow the column list in that text.
   */
  private val __insertAdapterOfProactiveInteraction: EntityInsertAdapter<ProactiveInteraction>

  /**
   * Turns InteractionState to and from the text kept in the state column; the text it writes must
   * equal the literals used in the SQL below, or those state filters find nothing.
   */
  private val __proactiveConverters: ProactiveConverters = ProactiveConverters()

  /**
   * Converter shared with the memory package; here it packs validResponses, a list of strings,
   * into one text column and unpacks it again on read.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()
  init {
    this.__db = __db
    // Placeholders are numbered from 1 in column-list order, so bind uses 1 for id through 9 for
    // createdAt; adding a column means changing the query and every index after it.
    this.__insertAdapterOfProactiveInteraction = object : EntityInsertAdapter<ProactiveInteraction>() {
      // OR REPLACE means a row that clashes on a uniqueness constraint is deleted and the new one
      // inserted, so every column is overwritten, nullable ones included, rather than merged with
      // the old row.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `proactive_interaction` (`id`,`triggerId`,`state`,`validResponses`,`resolvedAction`,`resolvedParameters`,`timeoutSeconds`,`respondedAt`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProactiveInteraction) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.triggerId)
        // state and validResponses are non-null on the entity, so they are always bound as text;
        // only resolvedAction, resolvedParameters and respondedAt can be written as SQL NULL.
        val _tmp: String = __proactiveConverters.fromInteractionState(entity.state)
        statement.bindText(3, _tmp)
        val _tmp_1: String = __memoryConverters.fromTags(entity.validResponses)
        statement.bindText(4, _tmp_1)
        val _tmpResolvedAction: String? = entity.resolvedAction
        if (_tmpResolvedAction == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpResolvedAction)
        }
        val _tmpResolvedParameters: String? = entity.resolvedParameters
        if (_tmpResolvedParameters == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpResolvedParameters)
        }
        // The Int is widened to Long because the statement binds 64-bit integers; the readers
        // narrow it back with toInt.
        statement.bindLong(7, entity.timeoutSeconds.toLong())
        val _tmpRespondedAt: Long? = entity.respondedAt
        if (_tmpRespondedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpRespondedAt)
        }
        statement.bindLong(9, entity.createdAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction, so a failed insert leaves the table unchanged; saving an
   * entity that conflicts on a key replaces the stored row, which lets callers persist a changed
   * entity wholesale.
   */
  public override suspend fun upsert(interaction: ProactiveInteraction): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfProactiveInteraction.insert(_connection, interaction)
  }

  /**
   * Looks up one interaction by id and returns null when no row matches; the id is bound as a
   * parameter, not spliced into the SQL text.
   */
  public override suspend fun get(id: String): ProactiveInteraction? {
    val _sql: String = "SELECT * FROM proactive_interaction WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        // Indexes are found by column name because SELECT * gives no fixed order; a column missing
        // from the result makes the lookup throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTriggerId: Int = getColumnIndexOrThrow(_stmt, "triggerId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfValidResponses: Int = getColumnIndexOrThrow(_stmt, "validResponses")
        val _columnIndexOfResolvedAction: Int = getColumnIndexOrThrow(_stmt, "resolvedAction")
        val _columnIndexOfResolvedParameters: Int = getColumnIndexOrThrow(_stmt, "resolvedParameters")
        val _columnIndexOfTimeoutSeconds: Int = getColumnIndexOrThrow(_stmt, "timeoutSeconds")
        val _columnIndexOfRespondedAt: Int = getColumnIndexOrThrow(_stmt, "respondedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: ProactiveInteraction?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTriggerId: String
          _tmpTriggerId = _stmt.getText(_columnIndexOfTriggerId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: InteractionState
          // The stored text goes back through the same converter that wrote it, so the two
          // directions of ProactiveConverters must stay in step.
          _tmpState = __proactiveConverters.toInteractionState(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfValidResponses)
          val _tmpValidResponses: List<String>
          // Reverses the fromTags packing done in bind; the round trip holds only as long as those
          // two functions agree.
          _tmpValidResponses = __memoryConverters.toTags(_tmp_1)
          // isNull is tested before reading so that a stored NULL comes back as a Kotlin null. The
          // same guard covers resolvedParameters and respondedAt.
          val _tmpResolvedAction: String?
          if (_stmt.isNull(_columnIndexOfResolvedAction)) {
            _tmpResolvedAction = null
          } else {
            _tmpResolvedAction = _stmt.getText(_columnIndexOfResolvedAction)
          }
          val _tmpResolvedParameters: String?
          if (_stmt.isNull(_columnIndexOfResolvedParameters)) {
            _tmpResolvedParameters = null
          } else {
            _tmpResolvedParameters = _stmt.getText(_columnIndexOfResolvedParameters)
          }
          val _tmpTimeoutSeconds: Int
          // Narrows the stored 64-bit value to Int. A value such as 30 round-trips unchanged. A
          // value outside Int range written by other code would wrap.
          _tmpTimeoutSeconds = _stmt.getLong(_columnIndexOfTimeoutSeconds).toInt()
          val _tmpRespondedAt: Long?
          if (_stmt.isNull(_columnIndexOfRespondedAt)) {
            _tmpRespondedAt = null
          } else {
            _tmpRespondedAt = _stmt.getLong(_columnIndexOfRespondedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = ProactiveInteraction(_tmpId,_tmpTriggerId,_tmpState,_tmpValidResponses,_tmpResolvedAction,_tmpResolvedParameters,_tmpTimeoutSeconds,_tmpRespondedAt,_tmpCreatedAt)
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
   * Lists open interactions, oldest first, and returns an empty list rather than null when none
   * are waiting.
   */
  public override suspend fun awaitingResponse(): List<ProactiveInteraction> {
    // The state literal is fixed in the SQL, so nothing is bound; this filter depends on the state
    // converter writing exactly AWAITING_RESPONSE.
    val _sql: String = "SELECT * FROM proactive_interaction WHERE state = 'AWAITING_RESPONSE' ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTriggerId: Int = getColumnIndexOrThrow(_stmt, "triggerId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfValidResponses: Int = getColumnIndexOrThrow(_stmt, "validResponses")
        val _columnIndexOfResolvedAction: Int = getColumnIndexOrThrow(_stmt, "resolvedAction")
        val _columnIndexOfResolvedParameters: Int = getColumnIndexOrThrow(_stmt, "resolvedParameters")
        val _columnIndexOfTimeoutSeconds: Int = getColumnIndexOrThrow(_stmt, "timeoutSeconds")
        val _columnIndexOfRespondedAt: Int = getColumnIndexOrThrow(_stmt, "respondedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ProactiveInteraction> = mutableListOf()
        // Each step advances to the next matching row until it returns false; rows are mapped and
        // added in the order the ORDER BY gives.
        while (_stmt.step()) {
          val _item: ProactiveInteraction
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTriggerId: String
          _tmpTriggerId = _stmt.getText(_columnIndexOfTriggerId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: InteractionState
          _tmpState = __proactiveConverters.toInteractionState(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfValidResponses)
          val _tmpValidResponses: List<String>
          _tmpValidResponses = __memoryConverters.toTags(_tmp_1)
          val _tmpResolvedAction: String?
          if (_stmt.isNull(_columnIndexOfResolvedAction)) {
            _tmpResolvedAction = null
          } else {
            _tmpResolvedAction = _stmt.getText(_columnIndexOfResolvedAction)
          }
          val _tmpResolvedParameters: String?
          if (_stmt.isNull(_columnIndexOfResolvedParameters)) {
            _tmpResolvedParameters = null
          } else {
            _tmpResolvedParameters = _stmt.getText(_columnIndexOfResolvedParameters)
          }
          val _tmpTimeoutSeconds: Int
          _tmpTimeoutSeconds = _stmt.getLong(_columnIndexOfTimeoutSeconds).toInt()
          val _tmpRespondedAt: Long?
          if (_stmt.isNull(_columnIndexOfRespondedAt)) {
            _tmpRespondedAt = null
          } else {
            _tmpRespondedAt = _stmt.getLong(_columnIndexOfRespondedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ProactiveInteraction(_tmpId,_tmpTriggerId,_tmpState,_tmpValidResponses,_tmpResolvedAction,_tmpResolvedParameters,_tmpTimeoutSeconds,_tmpRespondedAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every interaction for one trigger, in any state, oldest first; an unknown triggerId
   * yields an empty list.
   */
  public override suspend fun forTrigger(triggerId: String): List<ProactiveInteraction> {
    val _sql: String = "SELECT * FROM proactive_interaction WHERE triggerId = ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, triggerId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTriggerId: Int = getColumnIndexOrThrow(_stmt, "triggerId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfValidResponses: Int = getColumnIndexOrThrow(_stmt, "validResponses")
        val _columnIndexOfResolvedAction: Int = getColumnIndexOrThrow(_stmt, "resolvedAction")
        val _columnIndexOfResolvedParameters: Int = getColumnIndexOrThrow(_stmt, "resolvedParameters")
        val _columnIndexOfTimeoutSeconds: Int = getColumnIndexOrThrow(_stmt, "timeoutSeconds")
        val _columnIndexOfRespondedAt: Int = getColumnIndexOrThrow(_stmt, "respondedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ProactiveInteraction> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProactiveInteraction
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTriggerId: String
          _tmpTriggerId = _stmt.getText(_columnIndexOfTriggerId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: InteractionState
          _tmpState = __proactiveConverters.toInteractionState(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfValidResponses)
          val _tmpValidResponses: List<String>
          _tmpValidResponses = __memoryConverters.toTags(_tmp_1)
          val _tmpResolvedAction: String?
          if (_stmt.isNull(_columnIndexOfResolvedAction)) {
            _tmpResolvedAction = null
          } else {
            _tmpResolvedAction = _stmt.getText(_columnIndexOfResolvedAction)
          }
          val _tmpResolvedParameters: String?
          if (_stmt.isNull(_columnIndexOfResolvedParameters)) {
            _tmpResolvedParameters = null
          } else {
            _tmpResolvedParameters = _stmt.getText(_columnIndexOfResolvedParameters)
          }
          val _tmpTimeoutSeconds: Int
          _tmpTimeoutSeconds = _stmt.getLong(_columnIndexOfTimeoutSeconds).toInt()
          val _tmpRespondedAt: Long?
          if (_stmt.isNull(_columnIndexOfRespondedAt)) {
            _tmpRespondedAt = null
          } else {
            _tmpRespondedAt = _stmt.getLong(_columnIndexOfRespondedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ProactiveInteraction(_tmpId,_tmpTriggerId,_tmpState,_tmpValidResponses,_tmpResolvedAction,_tmpResolvedParameters,_tmpTimeoutSeconds,_tmpRespondedAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns interactions in any state other than AWAITING_RESPONSE, so resolved and timed-out rows
   * alike. They are filtered by when they were created, not by when they were answered.
   */
  public override suspend fun closedSince(since: Long): List<ProactiveInteraction> {
    val _sql: String = "SELECT * FROM proactive_interaction WHERE state != 'AWAITING_RESPONSE' AND createdAt >= ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // since is inclusive. With since 1000, a row created at 1000 is returned and one created
        // at 999 is not.
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTriggerId: Int = getColumnIndexOrThrow(_stmt, "triggerId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfValidResponses: Int = getColumnIndexOrThrow(_stmt, "validResponses")
        val _columnIndexOfResolvedAction: Int = getColumnIndexOrThrow(_stmt, "resolvedAction")
        val _columnIndexOfResolvedParameters: Int = getColumnIndexOrThrow(_stmt, "resolvedParameters")
        val _columnIndexOfTimeoutSeconds: Int = getColumnIndexOrThrow(_stmt, "timeoutSeconds")
        val _columnIndexOfRespondedAt: Int = getColumnIndexOrThrow(_stmt, "respondedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ProactiveInteraction> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProactiveInteraction
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTriggerId: String
          _tmpTriggerId = _stmt.getText(_columnIndexOfTriggerId)
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          val _tmpState: InteractionState
          _tmpState = __proactiveConverters.toInteractionState(_tmp)
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfValidResponses)
          val _tmpValidResponses: List<String>
          _tmpValidResponses = __memoryConverters.toTags(_tmp_1)
          val _tmpResolvedAction: String?
          if (_stmt.isNull(_columnIndexOfResolvedAction)) {
            _tmpResolvedAction = null
          } else {
            _tmpResolvedAction = _stmt.getText(_columnIndexOfResolvedAction)
          }
          val _tmpResolvedParameters: String?
          if (_stmt.isNull(_columnIndexOfResolvedParameters)) {
            _tmpResolvedParameters = null
          } else {
            _tmpResolvedParameters = _stmt.getText(_columnIndexOfResolvedParameters)
          }
          val _tmpTimeoutSeconds: Int
          _tmpTimeoutSeconds = _stmt.getLong(_columnIndexOfTimeoutSeconds).toInt()
          val _tmpRespondedAt: Long?
          if (_stmt.isNull(_columnIndexOfRespondedAt)) {
            _tmpRespondedAt = null
          } else {
            _tmpRespondedAt = _stmt.getLong(_columnIndexOfRespondedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = ProactiveInteraction(_tmpId,_tmpTriggerId,_tmpState,_tmpValidResponses,_tmpResolvedAction,_tmpResolvedParameters,_tmpTimeoutSeconds,_tmpRespondedAt,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the answer to one interaction: state becomes RESOLVED, and action, parameters and
   * response time are written together in one transaction. An id with no row updates nothing and
   * raises no error.
   */
  public override suspend fun resolve(
    id: String,
    action: String,
    parameters: String?,
    respondedAt: Long,
  ) {
    val _sql: String = "UPDATE proactive_interaction SET state = 'RESOLVED', resolvedAction = ?, resolvedParameters = ?, respondedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, action)
        // Indexes follow the placeholders in SET then WHERE order, so the id is bound last at 4.
        _argIndex = 2
        // A null parameters writes SQL NULL, which clears any earlier value instead of keeping it.
        if (parameters == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, parameters)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, respondedAt)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        // One step executes the UPDATE; its result is not checked, so the caller cannot tell
        // whether any row matched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets TIMED_OUT whatever the current state is, since the WHERE clause tests only the id;
   * resolvedAction and respondedAt are left as they were.
   */
  public override suspend fun markTimedOut(id: String) {
    val _sql: String = "UPDATE proactive_interaction SET state = 'TIMED_OUT' WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // Puts the trigger's closed, snoozed interactions back into the awaiting state.
  public override suspend fun reopenForTrigger(triggerId: String) {
    // LIKE matches snooze anywhere in resolvedAction and, in SQLite, ignores ASCII case; rows
    // whose resolvedAction is NULL never match. resolvedAction and resolvedParameters are kept, so
    // a reopened row still carries the action that closed it.
    val _sql: String = "UPDATE proactive_interaction SET state = 'AWAITING_RESPONSE', respondedAt = NULL WHERE triggerId = ? AND state != 'AWAITING_RESPONSE' AND resolvedAction LIKE '%snooze%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, triggerId)
        // One step updates every matching row for the trigger at once, whether that is none, one
        // or many.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because this class creates both of its converters itself instead of taking them from
     * the database builder.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
