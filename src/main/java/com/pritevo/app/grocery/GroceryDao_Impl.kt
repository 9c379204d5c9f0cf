/*
 * Maps the GroceryDao operations onto SQL over two tables. In grocery_lists a null archivedAt
 * marks an active list and a set one an archived list, and in grocery_items the listId ties each
 * item to its list. Two insert adapters built in the constructor turn entities into bound INSERT
 * statements. Every other method prepares its own statement, binds its parameters by position,
 * steps it, and maps the result columns back into GroceryList or GroceryItem by name. All methods
 * share the one RoomDatabase, and all are suspend calls except activeItemCountFlow, which returns
 * a Flow instead.
 */
package com.pritevo.app.grocery

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room access to the grocery_lists and grocery_items tables, written in the form of Room's
 * generated code.
 * Reads run read-only without a transaction, writes run writable inside one; every statement
 * is closed in a finally block.
 */
@Suppress(names = ["UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier"])
public class GroceryDao_Impl(
  __db: RoomDatabase,
) : GroceryDao {
  /**
   * The database every query and insert runs on; it is set once in init from the constructor
   * parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the insert for a GroceryList; only insertList uses it.
   */
  private val __insertAdapterOfGroceryList: EntityInsertAdapter<GroceryList>

  /**
   * Builds and binds the insert for a GroceryItem; insertItem and insertItems both use it.
   */
  private val __insertAdapterOfGroceryItem: EntityInsertAdapter<GroceryItem>

  init {
    this.__db = __db
    this.__insertAdapterOfGroceryList = object : EntityInsertAdapter<GroceryList>() {
      // nullif(?, 0) turns an id of 0 into NULL so that the database assigns the key: a
      // GroceryList with id 0 gets a new id, while one with id 5 is written as 5. OR ABORT makes a
      // constraint clash, such as an id already in use, throw instead of replacing the row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `grocery_lists` (`id`,`name`,`createdAt`,`status`,`sentToFamily`,`sentToMemberId`,`sentAt`,`archivedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Parameter numbers follow the column order of the query above, so a new column needs the
      // same position in both places.
      protected override fun bind(statement: SQLiteStatement, entity: GroceryList) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        statement.bindText(4, entity.status)
        // SQLite has no boolean type, so true is stored as 1 and false as 0; the readers below
        // turn any non-zero value back into true.
        val _tmp: Int = if (entity.sentToFamily) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        // Nullable fields bind an explicit NULL, because bindText and bindLong take only non-null
        // values.
        val _tmpSentToMemberId: String? = entity.sentToMemberId
        if (_tmpSentToMemberId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSentToMemberId)
        }
        val _tmpSentAt: Long? = entity.sentAt
        if (_tmpSentAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpSentAt)
        }
        val _tmpArchivedAt: Long? = entity.archivedAt
        if (_tmpArchivedAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpArchivedAt)
        }
      }
    }
    this.__insertAdapterOfGroceryItem = object : EntityInsertAdapter<GroceryItem>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `grocery_items` (`id`,`listId`,`name`,`quantity`,`checked`,`addedAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GroceryItem) {
        // The item id follows the same nullif rule, while listId is bound exactly as given.
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.listId.toLong())
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.quantity)
        val _tmp: Int = if (entity.checked) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.addedAt)
      }
    }
  }

  /**
   * Returns the first list whose archivedAt is NULL, or null when every list is archived or no
   * list exists.
   */
  public override suspend fun getActiveList(): GroceryList? {
    val _sql: String = "SELECT * FROM grocery_lists WHERE archivedAt IS NULL LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *, so a column missing from
        // the table throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSentToFamily: Int = getColumnIndexOrThrow(_stmt, "sentToFamily")
        val _columnIndexOfSentToMemberId: Int = getColumnIndexOrThrow(_stmt, "sentToMemberId")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archivedAt")
        val _result: GroceryList?
        if (_stmt.step()) {
          val _tmpId: Int
          // The value is stored as a 64-bit integer and narrowed to Int to match the entity field.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSentToFamily: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSentToFamily).toInt()
          _tmpSentToFamily = _tmp != 0
          // Each nullable column is checked with isNull first, so a NULL becomes null rather than
          // 0 or empty text.
          val _tmpSentToMemberId: String?
          if (_stmt.isNull(_columnIndexOfSentToMemberId)) {
            _tmpSentToMemberId = null
          } else {
            _tmpSentToMemberId = _stmt.getText(_columnIndexOfSentToMemberId)
          }
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpArchivedAt: Long?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmpArchivedAt = null
          } else {
            _tmpArchivedAt = _stmt.getLong(_columnIndexOfArchivedAt)
          }
          // The arguments are positional and must stay in the order of GroceryList's constructor.
          _result = GroceryList(_tmpId,_tmpName,_tmpCreatedAt,_tmpStatus,_tmpSentToFamily,_tmpSentToMemberId,_tmpSentAt,_tmpArchivedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getArchivedLists(): List<GroceryList> {
    // Newest archive first, because archivedAt holds the time passed to archiveList.
    val _sql: String = "SELECT * FROM grocery_lists WHERE archivedAt IS NOT NULL ORDER BY archivedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSentToFamily: Int = getColumnIndexOrThrow(_stmt, "sentToFamily")
        val _columnIndexOfSentToMemberId: Int = getColumnIndexOrThrow(_stmt, "sentToMemberId")
        val _columnIndexOfSentAt: Int = getColumnIndexOrThrow(_stmt, "sentAt")
        val _columnIndexOfArchivedAt: Int = getColumnIndexOrThrow(_stmt, "archivedAt")
        val _result: MutableList<GroceryList> = mutableListOf()
        // Reads every row; with no rows the result is an empty list, never null.
        while (_stmt.step()) {
          val _item: GroceryList
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSentToFamily: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSentToFamily).toInt()
          _tmpSentToFamily = _tmp != 0
          val _tmpSentToMemberId: String?
          if (_stmt.isNull(_columnIndexOfSentToMemberId)) {
            _tmpSentToMemberId = null
          } else {
            _tmpSentToMemberId = _stmt.getText(_columnIndexOfSentToMemberId)
          }
          val _tmpSentAt: Long?
          if (_stmt.isNull(_columnIndexOfSentAt)) {
            _tmpSentAt = null
          } else {
            _tmpSentAt = _stmt.getLong(_columnIndexOfSentAt)
          }
          val _tmpArchivedAt: Long?
          if (_stmt.isNull(_columnIndexOfArchivedAt)) {
            _tmpArchivedAt = null
          } else {
            _tmpArchivedAt = _stmt.getLong(_columnIndexOfArchivedAt)
          }
          _item = GroceryList(_tmpId,_tmpName,_tmpCreatedAt,_tmpStatus,_tmpSentToFamily,_tmpSentToMemberId,_tmpSentAt,_tmpArchivedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the row id that insertAndReturnId reports for the new row, which is the assigned id
   * when the list's id was 0.
   */
  public override suspend fun insertList(list: GroceryList): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroceryList.insertAndReturnId(_connection, list)
    _result
  }

  /**
   * Records who the list was sent to and when. An id with no matching row updates nothing and
   * raises no error.
   */
  public override suspend fun markSent(listId: Int, memberId: String, now: Long) {
    val _sql: String = "UPDATE grocery_lists SET sentToFamily = 1, sentToMemberId = ?, sentAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, memberId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, listId.toLong())
        // A single step runs the UPDATE to completion; no row comes back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Setting archivedAt takes the list out of getActiveList and activeItemCountFlow and puts it
   * into getArchivedLists.
   */
  public override suspend fun archiveList(listId: Int, now: Long) {
    val _sql: String = "UPDATE grocery_lists SET archivedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, listId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This statement deletes only the grocery_lists row and touches no grocery_items rows;
   * clearItems deletes those by listId.
   */
  public override suspend fun deleteList(listId: Int) {
    val _sql: String = "DELETE FROM grocery_lists WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the list's items oldest first by addedAt; an unknown listId gives an empty list.
   */
  public override suspend fun getItems(listId: Int): List<GroceryItem> {
    val _sql: String = "SELECT * FROM grocery_items WHERE listId = ? ORDER BY addedAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfListId: Int = getColumnIndexOrThrow(_stmt, "listId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfChecked: Int = getColumnIndexOrThrow(_stmt, "checked")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: MutableList<GroceryItem> = mutableListOf()
        while (_stmt.step()) {
          val _item: GroceryItem
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpListId: Int
          _tmpListId = _stmt.getLong(_columnIndexOfListId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpQuantity: String
          _tmpQuantity = _stmt.getText(_columnIndexOfQuantity)
          val _tmpChecked: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfChecked).toInt()
          _tmpChecked = _tmp != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = GroceryItem(_tmpId,_tmpListId,_tmpName,_tmpQuantity,_tmpChecked,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun insertItem(item: GroceryItem): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGroceryItem.insertAndReturnId(_connection, item)
    _result
  }

  /**
   * All items are inserted in one write transaction through the same adapter, so an insert that
   * aborts throws out of the transaction and none of the batch is kept.
   */
  public override suspend fun insertItems(items: List<GroceryItem>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGroceryItem.insert(_connection, items)
  }

  /**
   * Sets checked to 1; checking an item that is already checked leaves it as it is.
   */
  public override suspend fun checkItem(itemId: Int) {
    val _sql: String = "UPDATE grocery_items SET checked = 1 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, itemId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The reverse of checkItem: sets checked back to 0, so the item counts as pending again in
   * getPendingCount.
   */
  public override suspend fun uncheckItem(itemId: Int) {
    val _sql: String = "UPDATE grocery_items SET checked = 0 WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, itemId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteItem(itemId: Int) {
    val _sql: String = "DELETE FROM grocery_items WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, itemId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Quantity is free text, so any string, including an empty one, is stored as it is.
   */
  public override suspend fun updateQuantity(itemId: Int, quantity: String) {
    val _sql: String = "UPDATE grocery_items SET quantity = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, quantity)
        _argIndex = 2
        _stmt.bindLong(_argIndex, itemId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every item of the list and keeps the list row itself.
   */
  public override suspend fun clearItems(listId: Int) {
    val _sql: String = "DELETE FROM grocery_items WHERE listId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the unchecked items of one list: a list with 3 items, 1 of them checked, gives 2.
   */
  public override suspend fun getPendingCount(listId: Int): Int {
    val _sql: String = "SELECT COUNT(*) FROM grocery_items WHERE listId = ? AND checked = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, listId.toLong())
        val _result: Int
        // COUNT(*) always yields exactly one row, so the 0 branch is only a guard.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun activeItemCountFlow(): Flow<Int> {
    // Counts the items of all unarchived lists, checked or not. The inner join drops items whose
    // listId matches no list, and a list without items adds 0. For example, an active list with 4
    // items (2 checked) plus an archived list with 3 items gives 4.
    val _sql: String = "SELECT COUNT(*) FROM grocery_lists INNER JOIN grocery_items ON grocery_items.listId = grocery_lists.id WHERE grocery_lists.archivedAt IS NULL"
    // Re-runs the query whenever the invalidation tracker reports a change to either table.
    return createFlow(__db, false, arrayOf("grocery_lists", "grocery_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every field maps straight to an integer or text column, so no
     * type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
