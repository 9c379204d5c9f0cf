package com.pritevo.app.memory

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Room implementation of CanonicalMemoryDao. The insert and update adapters bind a
 * CanonicalMemory to the columns of the `canonical_memory` table.
 */
@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName"])
public class CanonicalMemoryDao_Impl(
  __db: RoomDatabase,
) : CanonicalMemoryDao {
  private val __db: RoomDatabase

  /**
   * One converter instance serves both adapters, so the insert and update paths write identical
   * text forms for every enum, tag list and embedding.
   */
  private val __memoryConverters: MemoryConverters = MemoryConverters()

  private val __insertAdapterOfCanonicalMemory: EntityInsertAdapter<CanonicalMemory>

  private val __updateAdapterOfCanonicalMemory: EntityDeleteOrUpdateAdapter<CanonicalMemory>
  init {
    this.__db = __db
    this.__insertAdapterOfCanonicalMemory = object : EntityInsertAdapter<CanonicalMemory>() {
      // The column order here fixes the 1-based indexes used in bind. Adding, removing or
      // reordering a column needs the same change in both bind methods and in the update query. OR
      // ABORT makes any constraint violation throw rather than replace or ignore the existing row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `canonical_memory` (`id`,`type`,`namespace`,`subject`,`predicate`,`objectValue`,`personId`,`summary`,`sourceConversationRef`,`sourceTextHash`,`captureMethod`,`confidence`,`sensitivity`,`confirmationLevel`,`stability`,`consentStatus`,`validFrom`,`validUntil`,`lastConfirmedAt`,`importance`,`tags`,`embedding`,`recurringMonthDay`,`eventDate`,`retrievalEnabled`,`status`,`supersedesMemoryId`,`createdAt`,`updatedAt`,`displayText`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CanonicalMemory) {
        statement.bindText(1, entity.id)
        val _tmpType: String = __memoryConverters.fromMemoryType(entity.type)
        statement.bindText(2, _tmpType)
        statement.bindText(3, entity.namespace)
        statement.bindText(4, entity.subject)
        statement.bindText(5, entity.predicate)
        statement.bindText(6, entity.objectValue)
        val _tmpPersonId: String? = entity.personId
        // Nullable columns are bound with bindNull when absent. A binder that skipped the index
        // would leave that parameter unset, not NULL.
        if (_tmpPersonId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPersonId)
        }
        statement.bindText(8, entity.summary)
        val _tmpSourceConversationRef: String? = entity.sourceConversationRef
        if (_tmpSourceConversationRef == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceConversationRef)
        }
        statement.bindText(10, entity.sourceTextHash)
        val _tmpCaptureMethod: String = __memoryConverters.fromCaptureMethod(entity.captureMethod)
        statement.bindText(11, _tmpCaptureMethod)
        statement.bindDouble(12, entity.confidence)
        val _tmpSensitivity: String = __memoryConverters.fromSensitivity(entity.sensitivity)
        statement.bindText(13, _tmpSensitivity)
        val _tmpConfirmationLevel: String = __memoryConverters.fromConfirmationLevel(entity.confirmationLevel)
        statement.bindText(14, _tmpConfirmationLevel)
        val _tmpStability: String = __memoryConverters.fromStability(entity.stability)
        statement.bindText(15, _tmpStability)
        val _tmpConsentStatus: String = __memoryConverters.fromConsentStatus(entity.consentStatus)
        statement.bindText(16, _tmpConsentStatus)
        // validFrom, lastConfirmedAt, createdAt and updatedAt are always bound as longs. Only
        // validUntil and eventDate among the long columns may be NULL.
        statement.bindLong(17, entity.validFrom)
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpValidUntil)
        }
        statement.bindLong(19, entity.lastConfirmedAt)
        statement.bindDouble(20, entity.importance)
        val _tmpTags: String = __memoryConverters.fromTags(entity.tags)
        statement.bindText(21, _tmpTags)
        val _tmpEmbedding: List<Float>? = entity.embedding
        // The converter runs even when embedding is null. Whatever it returns decides the column:
        // a null result stores NULL, otherwise the returned text is stored.
        val _tmpEmbeddingText: String? = __memoryConverters.fromEmbedding(_tmpEmbedding)
        if (_tmpEmbeddingText == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpEmbeddingText)
        }
        val _tmpRecurringMonthDay: String? = entity.recurringMonthDay
        if (_tmpRecurringMonthDay == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpRecurringMonthDay)
        }
        val _tmpEventDate: Long? = entity.eventDate
        if (_tmpEventDate == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpEventDate)
        }
        // SQLite has no boolean type, so retrievalEnabled is stored as the integer 1 for true and
        // 0 for false.
        val _tmp: Int = if (entity.retrievalEnabled) 1 else 0
        statement.bindLong(25, _tmp.toLong())
        val _tmpStatus: String = __memoryConverters.fromCanonicalStatus(entity.status)
        statement.bindText(26, _tmpStatus)
        val _tmpSupersedesMemoryId: String? = entity.supersedesMemoryId
        if (_tmpSupersedesMemoryId == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpSupersedesMemoryId)
        }
        statement.bindLong(28, entity.createdAt)
        statement.bindLong(29, entity.updatedAt)
        val _tmpDisplayText: String? = entity.displayText
        if (_tmpDisplayText == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpDisplayText)
        }
      }
    }
    this.__updateAdapterOfCanonicalMemory = object : EntityDeleteOrUpdateAdapter<CanonicalMemory>() {
      // The SET list has 30 placeholders and the WHERE clause adds a 31st. UPDATE OR ABORT makes a
      // constraint violation fail the statement and throw instead of skipping or replacing the
      // row.
      protected override fun createQuery(): String = "UPDATE OR ABORT `canonical_memory` SET `id` = ?,`type` = ?,`namespace` = ?,`subject` = ?,`predicate` = ?,`objectValue` = ?,`personId` = ?,`summary` = ?,`sourceConversationRef` = ?,`sourceTextHash` = ?,`captureMethod` = ?,`confidence` = ?,`sensitivity` = ?,`confirmationLevel` = ?,`stability` = ?,`consentStatus` = ?,`validFrom` = ?,`validUntil` = ?,`lastConfirmedAt` = ?,`importance` = ?,`tags` = ?,`embedding` = ?,`recurringMonthDay` = ?,`eventDate` = ?,`retrievalEnabled` = ?,`status` = ?,`supersedesMemoryId` = ?,`createdAt` = ?,`updatedAt` = ?,`displayText` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CanonicalMemory) {
        statement.bindText(1, entity.id)
        val _tmpType: String = __memoryConverters.fromMemoryType(entity.type)
        statement.bindText(2, _tmpType)
        statement.bindText(3, entity.namespace)
        statement.bindText(4, entity.subject)
        statement.bindText(5, entity.predicate)
        statement.bindText(6, entity.objectValue)
        val _tmpPersonId: String? = entity.personId
        if (_tmpPersonId == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpPersonId)
        }
        statement.bindText(8, entity.summary)
        val _tmpSourceConversationRef: String? = entity.sourceConversationRef
        if (_tmpSourceConversationRef == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSourceConversationRef)
        }
        statement.bindText(10, entity.sourceTextHash)
        val _tmpCaptureMethod: String = __memoryConverters.fromCaptureMethod(entity.captureMethod)
        statement.bindText(11, _tmpCaptureMethod)
        statement.bindDouble(12, entity.confidence)
        val _tmpSensitivity: String = __memoryConverters.fromSensitivity(entity.sensitivity)
        statement.bindText(13, _tmpSensitivity)
        val _tmpConfirmationLevel: String = __memoryConverters.fromConfirmationLevel(entity.confirmationLevel)
        statement.bindText(14, _tmpConfirmationLevel)
        val _tmpStability: String = __memoryConverters.fromStability(entity.stability)
        statement.bindText(15, _tmpStability)
        val _tmpConsentStatus: String = __memoryConverters.fromConsentStatus(entity.consentStatus)
        statement.bindText(16, _tmpConsentStatus)
        statement.bindLong(17, entity.validFrom)
        val _tmpValidUntil: Long? = entity.validUntil
        if (_tmpValidUntil == null) {
          statement.bindNull(18)
        } else {
          statement.bindLong(18, _tmpValidUntil)
        }
        statement.bindLong(19, entity.lastConfirmedAt)
        statement.bindDouble(20, entity.importance)
        val _tmpTags: String = __memoryConverters.fromTags(entity.tags)
        statement.bindText(21, _tmpTags)
        val _tmpEmbedding: List<Float>? = entity.embedding
        val _tmpEmbeddingText: String? = __memoryConverters.fromEmbedding(_tmpEmbedding)
        if (_tmpEmbeddingText == null) {
          statement.bindNull(22)
        } else {
          statement.bindText(22, _tmpEmbeddingText)
        }
        val _tmpRecurringMonthDay: String? = entity.recurringMonthDay
        if (_tmpRecurringMonthDay == null) {
          statement.bindNull(23)
        } else {
          statement.bindText(23, _tmpRecurringMonthDay)
        }
        val _tmpEventDate: Long? = entity.eventDate
        if (_tmpEventDate == null) {
          statement.bindNull(24)
        } else {
          statement.bindLong(24, _tmpEventDate)
        }
        val _tmp: Int = if (entity.retrievalEnabled) 1 else 0
        statement.bindLong(25, _tmp.toLong())
        val _tmpStatus: String = __memoryConverters.fromCanonicalStatus(entity.status)
        statement.bindText(26, _tmpStatus)
        val _tmpSupersedesMemoryId: String? = entity.supersedesMemoryId
        if (_tmpSupersedesMemoryId == null) {
          statement.bindNull(27)
        } else {
          statement.bindText(27, _tmpSupersedesMemoryId)
        }
        statement.bindLong(28, entity.createdAt)
        statement.bindLong(29, entity.updatedAt)
        val _tmpDisplayText: String? = entity.displayText
        if (_tmpDisplayText == null) {
          statement.bindNull(30)
        } else {
          statement.bindText(30, _tmpDisplayText)
        }
        // The id is bound a second time for the WHERE clause, so the row is matched by the
        // memory's own id. Because SET also writes that same id, this update never changes a row's
        // id.
        statement.bindText(31, entity.id)
      }
    }
  }

  /**
   * The write runs as non-read-only inside a transaction. A constraint failure from OR ABORT
   * surfaces here as an exception from the suspend call.
   */
  public override suspend fun insert(memory: CanonicalMemory): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCanonicalMemory.insert(_connection, memory)
  }

  /**
   * Rows are matched by id. A memory whose id has no row changes nothing and raises no error,
   * because the affected-row count from handle is discarded.
   */
  public override suspend fun update(memory: CanonicalMemory): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCanonicalMemory.handle(_connection, memory)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun updateIfActive(memory: CanonicalMemory): Boolean = performInTransactionSuspending(__db) {
    super.updateIfActive(memory)
  }

  public companion object {
    /**
     * This returns an empty list because MemoryConverters is created directly by this class, so no
     * converter has to be supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
