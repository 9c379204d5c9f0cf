/*
 * Implements PersonDao on a RoomDatabase by running each query on a connection obtained through
 * performSuspending: read-only for the three lookups, and inside a transaction for insert, update
 * and delete. Writes go through two statement adapters that bind a Person's six fields in
 * table-column order. Reads look up column positions by name and rebuild a Person from each row.
 * The only shared state is memoryConverters, which turns relationCategory into text on the way in
 * and back into a RelationCategory on the way out. Every prepared statement is closed in a finally
 * block.
 */
package com.pritevo.app.memory

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ArrayInDataClass", "EmptyClassBlock", "SpreadOperator", "UNCHECKED_CAST")
public class PersonDao_Impl(
  __db: RoomDatabase,
) : PersonDao {
  private val db: RoomDatabase

  init {
    this.db = __db
  }

  /**
   * One converter instance is used by both write adapters and all three readers, so
   * relationCategory is always written and read through the same pair of functions.
   */
  private val memoryConverters: MemoryConverters = MemoryConverters()

  /**
   * INSERT OR IGNORE means a Person whose id already exists is silently dropped: inserting id "p1"
   * twice keeps the first row's displayName and raises no error.
   */
  private val __insertAdapterOfPerson: EntityInsertAdapter<Person> = object :
      EntityInsertAdapter<Person>() {
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `person` (`id`,`displayName`,`normalizedName`,`relationCategory`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?)"

    // Placeholders 1 to 6 follow the column list in the SQL above, so reordering or adding a
    // column requires shifting these indexes to match.
    protected override fun bind(statement: SQLiteStatement, entity: Person) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.displayName)
      statement.bindText(3, entity.normalizedName)
      // The enum is stored as text, so the table never holds the RelationCategory object itself;
      // the readers below reverse this with toRelationCategory.
      val _tmp: String = memoryConverters.fromRelationCategory(entity.relationCategory)
      statement.bindText(4, _tmp)
      statement.bindLong(5, entity.createdAt)
      statement.bindLong(6, entity.updatedAt)
    }
  }

  /**
   * The row is matched on id, so an update for an id with no row changes nothing; OR ABORT makes a
   * constraint conflict undo this statement and throw.
   */
  private val __updateAdapterOfPerson: EntityDeleteOrUpdateAdapter<Person> = object :
      EntityDeleteOrUpdateAdapter<Person>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `person` SET `id` = ?,`displayName` = ?,`normalizedName` = ?,`relationCategory` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Person) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.displayName)
      statement.bindText(3, entity.normalizedName)
      val _tmp: String = memoryConverters.fromRelationCategory(entity.relationCategory)
      statement.bindText(4, _tmp)
      statement.bindLong(5, entity.createdAt)
      statement.bindLong(6, entity.updatedAt)
      // The seventh placeholder is the WHERE id, bound to the same value as the first, so the key
      // column is rewritten to itself and the row cannot change identity.
      statement.bindText(7, entity.id)
    }
  }

  public override suspend fun insert(person: Person): Unit = performSuspending(db, false, true)
      { _connection ->
    __insertAdapterOfPerson.insert(_connection, person)
  }

  /**
   * The function returns Unit, so an update whose id matches no row gives the caller no signal.
   */
  public override suspend fun update(person: Person): Unit = performSuspending(db, false, true)
      { _connection ->
    __updateAdapterOfPerson.handle(_connection, person)
  }

  /**
   * normalizedName carries no unique constraint in the entity, and the SQL has no ORDER BY, so
   * when several rows share a key, whichever row SQLite returns first is the one mapped.
   */
  public override suspend fun findByNormalizedName(normalizedName: String): Person? {
    val _sql: String = "SELECT * FROM person WHERE normalizedName = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, normalizedName)
        // Columns are resolved by name once, before stepping, so the order of SELECT * does not
        // matter; a missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfRelationCategory: Int = getColumnIndexOrThrow(_stmt, "relationCategory")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: Person?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          val _tmpRelationCategory: RelationCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRelationCategory)
          _tmpRelationCategory = memoryConverters.toRelationCategory(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              Person(_tmpId,_tmpDisplayName,_tmpNormalizedName,_tmpRelationCategory,_tmpCreatedAt,_tmpUpdatedAt)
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
   * The lookup is on the primary key, so at most one row can match; the mapping is the same as in
   * findByNormalizedName.
   */
  public override suspend fun findById(id: String): Person? {
    val _sql: String = "SELECT * FROM person WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfRelationCategory: Int = getColumnIndexOrThrow(_stmt, "relationCategory")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: Person?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          val _tmpRelationCategory: RelationCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRelationCategory)
          _tmpRelationCategory = memoryConverters.toRelationCategory(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              Person(_tmpId,_tmpDisplayName,_tmpNormalizedName,_tmpRelationCategory,_tmpCreatedAt,_tmpUpdatedAt)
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
   * An empty table gives an empty list, and rows with equal createdAt come back in no defined
   * order.
   */
  public override suspend fun all(): List<Person> {
    val _sql: String = "SELECT * FROM person ORDER BY createdAt ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfRelationCategory: Int = getColumnIndexOrThrow(_stmt, "relationCategory")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<Person> = mutableListOf()
        // Each step that yields a row adds exactly one Person, so the list size equals the row
        // count.
        while (_stmt.step()) {
          val _item: Person
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          val _tmpRelationCategory: RelationCategory
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfRelationCategory)
          _tmpRelationCategory = memoryConverters.toRelationCategory(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item =
              Person(_tmpId,_tmpDisplayName,_tmpNormalizedName,_tmpRelationCategory,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The existence check and the delete run as a single statement. A person is kept while any
   * canonical_memory row with this personId has status ACTIVE or SUPERSEDED; rows with any other
   * status do not protect it. For example, a person whose only row has a third status is deleted.
   */
  public override suspend fun deleteIfUnreferenced(personId: String): Unit =
      performSuspending(db, false, true) { _connection ->
    val _sql: String =
        "DELETE FROM person WHERE id = ? AND NOT EXISTS (SELECT 1 FROM canonical_memory WHERE personId = ? AND status IN ('ACTIVE', 'SUPERSEDED'))"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, personId)
      _argIndex = 2
      // The same personId fills both placeholders: the person row's id and the subquery's
      // personId.
      _stmt.bindText(_argIndex, personId)
      // DELETE returns no rows and the step result is ignored, so the caller cannot tell whether a
      // row was removed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because MemoryConverters, the only converter used here, is created by this
     * class itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
