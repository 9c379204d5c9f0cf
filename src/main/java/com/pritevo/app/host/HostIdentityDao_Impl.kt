/*
 * Stores and reads the single host identity row in the host_identity table through Room. The
 * constructor builds one insert adapter. `upsert` reuses that adapter's INSERT OR REPLACE
 * statement and bind order on every call. `get` runs a fixed query for the row whose id is
 * 'local_host' and maps its columns back into a HostIdentity. Both methods run through
 * performSuspending on the given database, so callers must be in a coroutine.
 */
package com.pritevo.app.host

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVE_REDUNDANT_CALLS_OF_CONVERSION_METHOD"])
public class HostIdentityDao_Impl(
  __db: RoomDatabase,
) : HostIdentityDao {
  private val __db: RoomDatabase

  /**
   * This adapter is built once in init and reused. Its query and its bind order must list the same
   * ten columns in the same order.
   */
  private val __insertAdapterOfHostIdentity: EntityInsertAdapter<HostIdentity>
  init {
    this.__db = __db
    this.__insertAdapterOfHostIdentity = object : EntityInsertAdapter<HostIdentity>() {
      // OR REPLACE makes this an upsert: a row with an existing id is replaced whole, so the
      // stored values become exactly those on the entity, nulls included.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `host_identity` (`id`,`preferredName`,`officialName`,`pronouns`,`birthDate`,`primaryLanguage`,`secondaryLanguage`,`region`,`timezone`,`addressForm`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 10 follow the column list in createQuery. Nullable fields bind SQL NULL
      // explicitly and the rest bind text directly; for example, officialName = null binds NULL at
      // position 3.
      protected override fun bind(statement: SQLiteStatement, entity: HostIdentity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.preferredName)
        val _tmpOfficialName: String? = entity.officialName
        if (_tmpOfficialName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpOfficialName)
        }
        val _tmpPronouns: String? = entity.pronouns
        if (_tmpPronouns == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpPronouns)
        }
        val _tmpBirthDate: String? = entity.birthDate
        if (_tmpBirthDate == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBirthDate)
        }
        statement.bindText(6, entity.primaryLanguage)
        val _tmpSecondaryLanguage: String? = entity.secondaryLanguage
        if (_tmpSecondaryLanguage == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpSecondaryLanguage)
        }
        statement.bindText(8, entity.region)
        statement.bindText(9, entity.timezone)
        statement.bindText(10, entity.addressForm)
      }
    }
  }

  /**
   * This is a writing call (not read-only) run in a transaction. Upserting twice with the same id
   * leaves one row holding the second value.
   */
  public override suspend fun upsert(identity: HostIdentity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfHostIdentity.insert(_connection, identity)
  }

  public override suspend fun `get`(): HostIdentity? {
    // The id literal equals HostModelIds.SINGLETON. Because id is the primary key, at most one row
    // can match.
    val _sql: String = "SELECT * FROM host_identity WHERE id = 'local_host' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by name, so the column order of SELECT * does not matter. A missing
        // column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPreferredName: Int = getColumnIndexOrThrow(_stmt, "preferredName")
        val _columnIndexOfOfficialName: Int = getColumnIndexOrThrow(_stmt, "officialName")
        val _columnIndexOfPronouns: Int = getColumnIndexOrThrow(_stmt, "pronouns")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfPrimaryLanguage: Int = getColumnIndexOrThrow(_stmt, "primaryLanguage")
        val _columnIndexOfSecondaryLanguage: Int = getColumnIndexOrThrow(_stmt, "secondaryLanguage")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfAddressForm: Int = getColumnIndexOrThrow(_stmt, "addressForm")
        val _result: HostIdentity?
        if (_stmt.step()) {
          val _tmpId: String
          // NOT NULL columns are read with getText directly, while the nullable ones below check
          // isNull first.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpPreferredName: String
          _tmpPreferredName = _stmt.getText(_columnIndexOfPreferredName)
          val _tmpOfficialName: String?
          if (_stmt.isNull(_columnIndexOfOfficialName)) {
            _tmpOfficialName = null
          } else {
            _tmpOfficialName = _stmt.getText(_columnIndexOfOfficialName)
          }
          val _tmpPronouns: String?
          if (_stmt.isNull(_columnIndexOfPronouns)) {
            _tmpPronouns = null
          } else {
            _tmpPronouns = _stmt.getText(_columnIndexOfPronouns)
          }
          val _tmpBirthDate: String?
          if (_stmt.isNull(_columnIndexOfBirthDate)) {
            _tmpBirthDate = null
          } else {
            _tmpBirthDate = _stmt.getText(_columnIndexOfBirthDate)
          }
          val _tmpPrimaryLanguage: String
          _tmpPrimaryLanguage = _stmt.getText(_columnIndexOfPrimaryLanguage)
          val _tmpSecondaryLanguage: String?
          if (_stmt.isNull(_columnIndexOfSecondaryLanguage)) {
            _tmpSecondaryLanguage = null
          } else {
            _tmpSecondaryLanguage = _stmt.getText(_columnIndexOfSecondaryLanguage)
          }
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpAddressForm: String
          _tmpAddressForm = _stmt.getText(_columnIndexOfAddressForm)
          _result = HostIdentity(_tmpId,_tmpPreferredName,_tmpOfficialName,_tmpPronouns,_tmpBirthDate,_tmpPrimaryLanguage,_tmpSecondaryLanguage,_tmpRegion,_tmpTimezone,_tmpAddressForm)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every HostIdentity column is plain text.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
