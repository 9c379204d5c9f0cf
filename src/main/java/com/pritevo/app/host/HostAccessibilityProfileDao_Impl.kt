/*
 * Implements the accessibility profile DAO against a RoomDatabase by preparing and stepping SQLite
 * statements directly. upsert hands the entity to an insert adapter, which binds its fourteen
 * fields by position into an INSERT OR REPLACE statement. get runs the fixed-id select and
 * rebuilds the entity column by column, converting stored integers back to Booleans. Both methods
 * share the database passed to the constructor. The bind order in the adapter must match the
 * column list in its query text, while get finds columns by name and so does not depend on table
 * column order.
 */
package com.pritevo.app.host

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION"])
public class HostAccessibilityProfileDao_Impl(
  __db: RoomDatabase,
) : HostAccessibilityProfileDao {
  /**
   * Database handle that every call runs through. It is set once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT OR REPLACE text and maps an entity onto its placeholders. It is built once
   * and reused by every upsert.
   */
  private val __insertAdapterOfHostAccessibilityProfile:
      EntityInsertAdapter<HostAccessibilityProfile>
  init {
    this.__db = __db
    this.__insertAdapterOfHostAccessibilityProfile = object :
        EntityInsertAdapter<HostAccessibilityProfile>() {
      // Fourteen columns match fourteen placeholders. With OR REPLACE, a row that conflicts on a
      // unique or primary key is deleted before the new row goes in, so saving the same id again
      // overwrites it instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `host_accessibility_profile` (`id`,`hearingSupportEnabled`,`hearingSpeechVolume`,`hearingCaptions`,`visionSupportEnabled`,`visionFontScale`,`visionHighContrast`,`visionSimplifiedLayout`,`motorLargeTouchTargets`,`motorExtendedPressDuration`,`cognitiveSupportEnabled`,`cognitiveSupportSource`,`cognitiveOneInstructionAtATime`,`cognitiveChoiceLimit`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite has no boolean type, so each Boolean is stored as 1 or 0. Placeholder indexes start
      // at 1: for example, hearingSupportEnabled = true binds 1 at index 2, and false binds 0.
      protected override fun bind(statement: SQLiteStatement, entity: HostAccessibilityProfile) {
        statement.bindText(1, entity.id)
        val _tmp: Int = if (entity.hearingSupportEnabled) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        statement.bindText(3, entity.hearingSpeechVolume)
        val _tmp_1: Int = if (entity.hearingCaptions) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        val _tmp_2: Int = if (entity.visionSupportEnabled) 1 else 0
        statement.bindLong(5, _tmp_2.toLong())
        // The Float is widened to Double for binding, and get narrows it back with toFloat. A
        // value such as 1.3f comes back as the same Float.
        statement.bindDouble(6, entity.visionFontScale.toDouble())
        val _tmp_3: Int = if (entity.visionHighContrast) 1 else 0
        statement.bindLong(7, _tmp_3.toLong())
        val _tmp_4: Int = if (entity.visionSimplifiedLayout) 1 else 0
        statement.bindLong(8, _tmp_4.toLong())
        val _tmp_5: Int = if (entity.motorLargeTouchTargets) 1 else 0
        statement.bindLong(9, _tmp_5.toLong())
        val _tmp_6: Int = if (entity.motorExtendedPressDuration) 1 else 0
        statement.bindLong(10, _tmp_6.toLong())
        val _tmp_7: Int = if (entity.cognitiveSupportEnabled) 1 else 0
        statement.bindLong(11, _tmp_7.toLong())
        // This is the only nullable field. An absent value is bound as SQL NULL rather than as
        // text, so get can return null for it.
        val _tmp_8: String? = entity.cognitiveSupportSource
        if (_tmp_8 == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmp_8)
        }
        val _tmp_9: Int = if (entity.cognitiveOneInstructionAtATime) 1 else 0
        statement.bindLong(13, _tmp_9.toLong())
        // The Int is widened to Long. get narrows it back with toInt, which restores any value
        // that was written from an Int.
        statement.bindLong(14, entity.cognitiveChoiceLimit.toLong())
      }
    }
  }

  /**
   * Runs the adapter on a writable connection inside a transaction (read-only false, transaction
   * true). If the insert throws, the exception propagates to the caller.
   */
  public override suspend fun upsert(profile: HostAccessibilityProfile): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHostAccessibilityProfile.insert(_connection, profile)
  }

  /**
   * Returns the row whose id is 'local_host', or null when there is none. LIMIT 1 stops the read
   * after the first match.
   */
  public override suspend fun get(): HostAccessibilityProfile? {
    val _sql: String = "SELECT * FROM host_accessibility_profile WHERE id = 'local_host' LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each index is looked up by column name, so the column order of SELECT * does not matter.
        // A missing column throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfHearingSupportEnabled: Int = getColumnIndexOrThrow(_stmt,
            "hearingSupportEnabled")
        val _columnIndexOfHearingSpeechVolume: Int = getColumnIndexOrThrow(_stmt,
            "hearingSpeechVolume")
        val _columnIndexOfHearingCaptions: Int = getColumnIndexOrThrow(_stmt, "hearingCaptions")
        val _columnIndexOfVisionSupportEnabled: Int = getColumnIndexOrThrow(_stmt,
            "visionSupportEnabled")
        val _columnIndexOfVisionFontScale: Int = getColumnIndexOrThrow(_stmt, "visionFontScale")
        val _columnIndexOfVisionHighContrast: Int = getColumnIndexOrThrow(_stmt,
            "visionHighContrast")
        val _columnIndexOfVisionSimplifiedLayout: Int = getColumnIndexOrThrow(_stmt,
            "visionSimplifiedLayout")
        val _columnIndexOfMotorLargeTouchTargets: Int = getColumnIndexOrThrow(_stmt,
            "motorLargeTouchTargets")
        val _columnIndexOfMotorExtendedPressDuration: Int = getColumnIndexOrThrow(_stmt,
            "motorExtendedPressDuration")
        val _columnIndexOfCognitiveSupportEnabled: Int = getColumnIndexOrThrow(_stmt,
            "cognitiveSupportEnabled")
        val _columnIndexOfCognitiveSupportSource: Int = getColumnIndexOrThrow(_stmt,
            "cognitiveSupportSource")
        val _columnIndexOfCognitiveOneInstructionAtATime: Int = getColumnIndexOrThrow(_stmt,
            "cognitiveOneInstructionAtATime")
        val _columnIndexOfCognitiveChoiceLimit: Int = getColumnIndexOrThrow(_stmt,
            "cognitiveChoiceLimit")
        // step() returns false when no row matched. That leaves _result as null instead of raising
        // an error.
        val _result: HostAccessibilityProfile?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpHearingSupportEnabled: Boolean
          val _tmp: Int
          // Any nonzero stored integer reads back as true: 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfHearingSupportEnabled).toInt()
          _tmpHearingSupportEnabled = _tmp != 0
          val _tmpHearingSpeechVolume: String
          _tmpHearingSpeechVolume = _stmt.getText(_columnIndexOfHearingSpeechVolume)
          val _tmpHearingCaptions: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfHearingCaptions).toInt()
          _tmpHearingCaptions = _tmp_1 != 0
          val _tmpVisionSupportEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfVisionSupportEnabled).toInt()
          _tmpVisionSupportEnabled = _tmp_2 != 0
          val _tmpVisionFontScale: Float
          _tmpVisionFontScale = _stmt.getDouble(_columnIndexOfVisionFontScale).toFloat()
          val _tmpVisionHighContrast: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfVisionHighContrast).toInt()
          _tmpVisionHighContrast = _tmp_3 != 0
          val _tmpVisionSimplifiedLayout: Boolean
          val _tmp_4: Int
          _tmp_4 = _stmt.getLong(_columnIndexOfVisionSimplifiedLayout).toInt()
          _tmpVisionSimplifiedLayout = _tmp_4 != 0
          val _tmpMotorLargeTouchTargets: Boolean
          val _tmp_5: Int
          _tmp_5 = _stmt.getLong(_columnIndexOfMotorLargeTouchTargets).toInt()
          _tmpMotorLargeTouchTargets = _tmp_5 != 0
          val _tmpMotorExtendedPressDuration: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfMotorExtendedPressDuration).toInt()
          _tmpMotorExtendedPressDuration = _tmp_6 != 0
          val _tmpCognitiveSupportEnabled: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfCognitiveSupportEnabled).toInt()
          _tmpCognitiveSupportEnabled = _tmp_7 != 0
          // This column may hold NULL, so it is checked with isNull before any text is read.
          val _tmpCognitiveSupportSource: String?
          if (_stmt.isNull(_columnIndexOfCognitiveSupportSource)) {
            _tmpCognitiveSupportSource = null
          } else {
            _tmpCognitiveSupportSource = _stmt.getText(_columnIndexOfCognitiveSupportSource)
          }
          val _tmpCognitiveOneInstructionAtATime: Boolean
          val _tmp_8: Int
          _tmp_8 = _stmt.getLong(_columnIndexOfCognitiveOneInstructionAtATime).toInt()
          _tmpCognitiveOneInstructionAtATime = _tmp_8 != 0
          val _tmpCognitiveChoiceLimit: Int
          // The stored integer is narrowed to Int to match the entity field.
          _tmpCognitiveChoiceLimit = _stmt.getLong(_columnIndexOfCognitiveChoiceLimit).toInt()
          _result = HostAccessibilityProfile(
              id = _tmpId,
              hearingSupportEnabled = _tmpHearingSupportEnabled,
              hearingSpeechVolume = _tmpHearingSpeechVolume,
              hearingCaptions = _tmpHearingCaptions,
              visionSupportEnabled = _tmpVisionSupportEnabled,
              visionFontScale = _tmpVisionFontScale,
              visionHighContrast = _tmpVisionHighContrast,
              visionSimplifiedLayout = _tmpVisionSimplifiedLayout,
              motorLargeTouchTargets = _tmpMotorLargeTouchTargets,
              motorExtendedPressDuration = _tmpMotorExtendedPressDuration,
              cognitiveSupportEnabled = _tmpCognitiveSupportEnabled,
              cognitiveSupportSource = _tmpCognitiveSupportSource,
              cognitiveOneInstructionAtATime = _tmpCognitiveOneInstructionAtATime,
              cognitiveChoiceLimit = _tmpCognitiveChoiceLimit,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even if a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to SQLite text, integer or real values
     * and needs no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
