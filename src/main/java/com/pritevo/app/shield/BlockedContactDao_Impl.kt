/*
 * Reads and writes blocked contacts in SQLite through Room's connection API. Each method prepares
 * its own statement on the connection that performSuspending hands it, binds arguments by position
 * and steps the statement. Query rows are mapped to BlockedContact by looking up column indexes by
 * name. A single insert adapter, built in init, serves every insert. No state is shared between
 * calls beyond the database and that adapter.
 */
package com.pritevo.app.shield

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room access to the blocked_contacts table, written in the form of Room's generated code.
 * Reads run read-only without a transaction, writes run writable inside one; every statement
 * is closed in a finally block.
 */
@Suppress(names = ["UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier"])
public class BlockedContactDao_Impl(
  __db: RoomDatabase,
) : BlockedContactDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by every insert, so its SQL text and bind order live in one place.
   */
  private val __insertAdapterOfBlockedContact: EntityInsertAdapter<BlockedContact>

  init {
    this.__db = __db
    this.__insertAdapterOfBlockedContact = object : EntityInsertAdapter<BlockedContact>() {
      // nullif turns an id of 0 into NULL, so SQLite assigns a fresh rowid; any other id replaces
      // the row that already has it.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `blocked_contacts` (`id`,`senderName`,`senderPhone`,`channel`,`blockedAt`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BlockedContact) {
        // Binding positions follow the column list of the query above: 1 id, 2 senderName, 3
        // senderPhone, 4 channel, 5 blockedAt.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.senderName)
        statement.bindText(3, entity.senderPhone)
        statement.bindText(4, entity.channel)
        statement.bindLong(5, entity.blockedAt)
      }
    }
  }

  /**
   * Returns the rowid of the inserted or replaced row, which is the assigned id when the contact
   * came in with id 0.
   */
  public override suspend fun insert(contact: BlockedContact): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBlockedContact.insertAndReturnId(_connection, contact)
    _result
  }

  /**
   * Deleting an id that has no row changes nothing and raises no error.
   */
  public override suspend fun delete(id: Int) {
    val _sql: String = "DELETE FROM blocked_contacts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row matching both the name and the channel, whether that is none, one or
   * several.
   */
  public override suspend fun deleteBySenderAndChannel(senderName: String, channel: String) {
    val _sql: String = "DELETE FROM blocked_contacts WHERE senderName = ? AND channel = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, senderName)
        _argIndex = 2
        _stmt.bindText(_argIndex, channel)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest first by blockedAt. The result is empty when the table has no rows.
   */
  public override suspend fun getAll(): List<BlockedContact> {
    val _sql: String = "SELECT * FROM blocked_contacts ORDER BY blockedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name, so the table's column order does not matter. A missing
        // column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSenderPhone: Int = getColumnIndexOrThrow(_stmt, "senderPhone")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfBlockedAt: Int = getColumnIndexOrThrow(_stmt, "blockedAt")
        val _result: MutableList<BlockedContact> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlockedContact
          val _tmpId: Int
          // The id is read as a Long and narrowed to Int to match the entity.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpSenderPhone: String
          _tmpSenderPhone = _stmt.getText(_columnIndexOfSenderPhone)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpBlockedAt: Long
          _tmpBlockedAt = _stmt.getLong(_columnIndexOfBlockedAt)
          _item = BlockedContact(_tmpId,_tmpSenderName,_tmpSenderPhone,_tmpChannel,_tmpBlockedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on name alone, across all channels. With no ORDER BY clause, the order of the rows is
   * not defined.
   */
  public override suspend fun getBySender(senderName: String): List<BlockedContact> {
    val _sql: String = "SELECT * FROM blocked_contacts WHERE senderName = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, senderName)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSenderName: Int = getColumnIndexOrThrow(_stmt, "senderName")
        val _columnIndexOfSenderPhone: Int = getColumnIndexOrThrow(_stmt, "senderPhone")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfBlockedAt: Int = getColumnIndexOrThrow(_stmt, "blockedAt")
        val _result: MutableList<BlockedContact> = mutableListOf()
        while (_stmt.step()) {
          val _item: BlockedContact
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpSenderName: String
          _tmpSenderName = _stmt.getText(_columnIndexOfSenderName)
          val _tmpSenderPhone: String
          _tmpSenderPhone = _stmt.getText(_columnIndexOfSenderPhone)
          val _tmpChannel: String
          _tmpChannel = _stmt.getText(_columnIndexOfChannel)
          val _tmpBlockedAt: Long
          _tmpBlockedAt = _stmt.getLong(_columnIndexOfBlockedAt)
          _item = BlockedContact(_tmpId,_tmpSenderName,_tmpSenderPhone,_tmpChannel,_tmpBlockedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun isBlocked(senderName: String): Boolean {
    // EXISTS always yields one row holding 0 or 1. For example, a name with two blocked rows still
    // reads as 1, which becomes true.
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM blocked_contacts WHERE senderName = ?)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, senderName)
        val _result: Boolean
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt() != 0
        } else {
          // Reached only if the statement returns no row, which is then treated as not blocked.
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to an Int, Long or String, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
