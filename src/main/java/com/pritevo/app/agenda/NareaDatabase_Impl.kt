package com.pritevo.app.agenda

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.pritevo.app.db.HealthDao
import com.pritevo.app.db.HealthDao_Impl
import com.pritevo.app.grocery.GroceryDao
import com.pritevo.app.grocery.GroceryDao_Impl
import com.pritevo.app.host.HostAccessibilityProfileDao
import com.pritevo.app.host.HostAccessibilityProfileDao_Impl
import com.pritevo.app.host.HostCommunicationProfileDao
import com.pritevo.app.host.HostCommunicationProfileDao_Impl
import com.pritevo.app.host.HostConsentDao
import com.pritevo.app.host.HostConsentDao_Impl
import com.pritevo.app.host.HostIdentityDao
import com.pritevo.app.host.HostIdentityDao_Impl
import com.pritevo.app.memory.CanonicalMemoryDao
import com.pritevo.app.memory.CanonicalMemoryDao_Impl
import com.pritevo.app.memory.CommitmentDao
import com.pritevo.app.memory.CommitmentDao_Impl
import com.pritevo.app.memory.JournalPatternDao
import com.pritevo.app.memory.JournalPatternDao_Impl
import com.pritevo.app.memory.JournalSyncStateDao
import com.pritevo.app.memory.JournalSyncStateDao_Impl
import com.pritevo.app.memory.MemoryAuditDao
import com.pritevo.app.memory.MemoryAuditDao_Impl
import com.pritevo.app.memory.MemoryCandidateDao
import com.pritevo.app.memory.MemoryCandidateDao_Impl
import com.pritevo.app.memory.OnlineSyncStateDao
import com.pritevo.app.memory.OnlineSyncStateDao_Impl
import com.pritevo.app.memory.PersonDao
import com.pritevo.app.memory.PersonDao_Impl
import com.pritevo.app.proactive.ProactiveInteractionDao
import com.pritevo.app.proactive.ProactiveInteractionDao_Impl
import com.pritevo.app.proactive.QuietWindowDao
import com.pritevo.app.proactive.QuietWindowDao_Impl
import com.pritevo.app.proactive.TriggerCandidateDao
import com.pritevo.app.proactive.TriggerCandidateDao_Impl
import com.pritevo.app.profile.CachedProfileSectionDao
import com.pritevo.app.profile.CachedProfileSectionDao_Impl
import com.pritevo.app.reminder.ReminderStatsDao
import com.pritevo.app.reminder.ReminderStatsDao_Impl
import com.pritevo.app.shield.BlockedContactDao
import com.pritevo.app.shield.BlockedContactDao_Impl
import com.pritevo.app.wellness.ActivityEventDao
import com.pritevo.app.wellness.ActivityEventDao_Impl

import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Suppress(names = ["CLASS_NAME_INCORRECT", "LocalVariableName", "RedundantVisibilityModifier", "FunctionName"])
@Generated(value = ["androidx.room.RoomProcessor"])
public class NareaDatabase_Impl : NareaDatabase() {
  private val _healthDao: Lazy<HealthDao> = lazy {
    HealthDao_Impl(this)
  }

  private val _groceryDao: Lazy<GroceryDao> = lazy {
    GroceryDao_Impl(this)
  }

  private val _blockedContactDao: Lazy<BlockedContactDao> = lazy {
    BlockedContactDao_Impl(this)
  }

  private val _activityEventDao: Lazy<ActivityEventDao> = lazy {
    ActivityEventDao_Impl(this)
  }

  private val _memoryCandidateDao: Lazy<MemoryCandidateDao> = lazy {
    MemoryCandidateDao_Impl(this)
  }

  private val _canonicalMemoryDao: Lazy<CanonicalMemoryDao> = lazy {
    CanonicalMemoryDao_Impl(this)
  }

  private val _personDao: Lazy<PersonDao> = lazy {
    PersonDao_Impl(this)
  }

  private val _commitmentDao: Lazy<CommitmentDao> = lazy {
    CommitmentDao_Impl(this)
  }

  private val _memoryAuditDao: Lazy<MemoryAuditDao> = lazy {
    MemoryAuditDao_Impl(this)
  }

  private val _hostIdentityDao: Lazy<HostIdentityDao> = lazy {
    HostIdentityDao_Impl(this)
  }

  private val _hostCommunicationProfileDao: Lazy<HostCommunicationProfileDao> = lazy {
    HostCommunicationProfileDao_Impl(this)
  }

  private val _hostAccessibilityProfileDao: Lazy<HostAccessibilityProfileDao> = lazy {
    HostAccessibilityProfileDao_Impl(this)
  }

  private val _hostConsentDao: Lazy<HostConsentDao> = lazy {
    HostConsentDao_Impl(this)
  }

  private val _triggerCandidateDao: Lazy<TriggerCandidateDao> = lazy {
    TriggerCandidateDao_Impl(this)
  }

  private val _proactiveInteractionDao: Lazy<ProactiveInteractionDao> = lazy {
    ProactiveInteractionDao_Impl(this)
  }

  private val _onlineSyncStateDao: Lazy<OnlineSyncStateDao> = lazy {
    OnlineSyncStateDao_Impl(this)
  }

  private val _journalSyncStateDao: Lazy<JournalSyncStateDao> = lazy {
    JournalSyncStateDao_Impl(this)
  }

  private val _journalPatternDao: Lazy<JournalPatternDao> = lazy {
    JournalPatternDao_Impl(this)
  }

  private val _cachedProfileSectionDao: Lazy<CachedProfileSectionDao> = lazy {
    CachedProfileSectionDao_Impl(this)
  }

  private val _quietWindowDao: Lazy<QuietWindowDao> = lazy {
    QuietWindowDao_Impl(this)
  }

  private val _reminderStatsDao: Lazy<ReminderStatsDao> = lazy {
    ReminderStatsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(25,
        "13bf6b2d51117395f6de01cdd830a9dd", "b0c5a73cca95828e022f742ba643240b") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `dosage` TEXT NOT NULL, `timeOfDay` TEXT NOT NULL, `frequency` TEXT NOT NULL, `instructions` TEXT NOT NULL, `color` TEXT NOT NULL, `iconName` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT, `active` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `medication_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `medicationId` INTEGER NOT NULL, `date` TEXT NOT NULL, `scheduledTime` TEXT NOT NULL, `takenTime` TEXT, `snoozed` INTEGER NOT NULL, `snoozedUntil` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `daily_steps` (`date` TEXT NOT NULL, `steps` INTEGER NOT NULL, `activityMinutes` INTEGER NOT NULL, `syncedToFamily` INTEGER NOT NULL, PRIMARY KEY(`date`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grocery_lists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `sentToFamily` INTEGER NOT NULL, `sentToMemberId` TEXT, `sentAt` INTEGER, `archivedAt` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `grocery_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `listId` INTEGER NOT NULL, `name` TEXT NOT NULL, `quantity` TEXT NOT NULL, `checked` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, FOREIGN KEY(`listId`) REFERENCES `grocery_lists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_grocery_items_listId` ON `grocery_items` (`listId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `blocked_contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `senderName` TEXT NOT NULL, `senderPhone` TEXT NOT NULL, `channel` TEXT NOT NULL, `blockedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `activity_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `eventType` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_candidate` (`id` TEXT NOT NULL, `conversationRef` TEXT NOT NULL, `type` TEXT NOT NULL, `proposedSubject` TEXT NOT NULL, `proposedPredicate` TEXT NOT NULL, `proposedObject` TEXT NOT NULL, `sourceText` TEXT NOT NULL, `captureMethod` TEXT NOT NULL, `confidence` REAL NOT NULL, `sensitivity` TEXT NOT NULL, `stability` TEXT NOT NULL, `futureUtility` REAL NOT NULL, `confirmationLevel` TEXT NOT NULL, `isCorrection` INTEGER NOT NULL, `prohibitedDataDetected` INTEGER NOT NULL, `contradictionOf` TEXT, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `expiresAt` INTEGER NOT NULL, `eventDate` INTEGER, `recurringMonthDay` TEXT, `relationCategoryHint` TEXT, `displayText` TEXT, `supersedesMemoryId` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `canonical_memory` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `namespace` TEXT NOT NULL, `subject` TEXT NOT NULL, `predicate` TEXT NOT NULL, `objectValue` TEXT NOT NULL, `personId` TEXT, `summary` TEXT NOT NULL, `sourceConversationRef` TEXT, `sourceTextHash` TEXT NOT NULL, `captureMethod` TEXT NOT NULL, `confidence` REAL NOT NULL, `sensitivity` TEXT NOT NULL, `confirmationLevel` TEXT NOT NULL, `stability` TEXT NOT NULL, `consentStatus` TEXT NOT NULL, `validFrom` INTEGER NOT NULL, `validUntil` INTEGER, `lastConfirmedAt` INTEGER NOT NULL, `importance` REAL NOT NULL, `tags` TEXT NOT NULL, `embedding` TEXT, `recurringMonthDay` TEXT, `eventDate` INTEGER, `retrievalEnabled` INTEGER NOT NULL, `status` TEXT NOT NULL, `supersedesMemoryId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `displayText` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `person` (`id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `normalizedName` TEXT NOT NULL, `relationCategory` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `commitment` (`id` TEXT NOT NULL, `description` TEXT NOT NULL, `dueAt` INTEGER, `kind` TEXT NOT NULL, `sourceMemoryId` TEXT, `state` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `completedAt` INTEGER, `endAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_audit` (`id` TEXT NOT NULL, `at` INTEGER NOT NULL, `action` TEXT NOT NULL, `memoryId` TEXT NOT NULL, `actor` TEXT NOT NULL, `reason` TEXT NOT NULL, `policyVersion` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `host_identity` (`id` TEXT NOT NULL, `preferredName` TEXT NOT NULL, `officialName` TEXT, `pronouns` TEXT, `birthDate` TEXT, `primaryLanguage` TEXT NOT NULL, `secondaryLanguage` TEXT, `region` TEXT NOT NULL, `timezone` TEXT NOT NULL, `addressForm` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `host_communication_profile` (`id` TEXT NOT NULL, `formality` TEXT NOT NULL, `preferredLanguage` TEXT NOT NULL, `secondaryLanguages` TEXT NOT NULL, `speechRate` TEXT NOT NULL, `responseLength` TEXT NOT NULL, `questionStyle` TEXT NOT NULL, `confirmationFrequency` TEXT NOT NULL, `humourPreference` TEXT NOT NULL, `avoidTopics` TEXT NOT NULL, `repeatWithoutReference` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `host_accessibility_profile` (`id` TEXT NOT NULL, `hearingSupportEnabled` INTEGER NOT NULL, `hearingSpeechVolume` TEXT NOT NULL, `hearingCaptions` INTEGER NOT NULL, `visionSupportEnabled` INTEGER NOT NULL, `visionFontScale` REAL NOT NULL, `visionHighContrast` INTEGER NOT NULL, `visionSimplifiedLayout` INTEGER NOT NULL, `motorLargeTouchTargets` INTEGER NOT NULL, `motorExtendedPressDuration` INTEGER NOT NULL, `cognitiveSupportEnabled` INTEGER NOT NULL, `cognitiveSupportSource` TEXT, `cognitiveOneInstructionAtATime` INTEGER NOT NULL, `cognitiveChoiceLimit` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `host_consent` (`scope` TEXT NOT NULL, `status` TEXT NOT NULL, `channels` TEXT NOT NULL, `maxFrequencyCount` INTEGER, `maxFrequencyPeriod` TEXT, `allowedWindows` TEXT NOT NULL, `quietHoursOverride` INTEGER NOT NULL, `shareWithCareCircle` INTEGER NOT NULL, `revocable` INTEGER NOT NULL, PRIMARY KEY(`scope`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `trigger_candidate` (`id` TEXT NOT NULL, `category` TEXT NOT NULL, `sourceType` TEXT NOT NULL, `sourceReferenceId` TEXT, `title` TEXT NOT NULL, `spokenMessage` TEXT NOT NULL, `visualMessage` TEXT NOT NULL, `scheduledAt` INTEGER NOT NULL, `validUntil` INTEGER, `priority` TEXT NOT NULL, `requiresExactTiming` INTEGER NOT NULL, `interactionOptions` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `contextJson` TEXT, `phrasedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `proactive_interaction` (`id` TEXT NOT NULL, `triggerId` TEXT NOT NULL, `state` TEXT NOT NULL, `validResponses` TEXT NOT NULL, `resolvedAction` TEXT, `resolvedParameters` TEXT, `timeoutSeconds` INTEGER NOT NULL, `respondedAt` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `online_sync_state` (`memoryId` TEXT NOT NULL, `synced` INTEGER NOT NULL, `lastAttempt` INTEGER, `errorMessage` TEXT, `retryCount` INTEGER NOT NULL, PRIMARY KEY(`memoryId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `journal_sync_state` (`journalEventId` TEXT NOT NULL, `processedAt` INTEGER NOT NULL, PRIMARY KEY(`journalEventId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `journal_pattern` (`id` TEXT NOT NULL, `journalEventId` TEXT NOT NULL, `description` TEXT NOT NULL, `spokenMessage` TEXT NOT NULL, `spokenVariations` TEXT, `visualMessage` TEXT NOT NULL, `timeOfDay` TEXT NOT NULL, `daysOfWeek` TEXT NOT NULL, `active` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_profile_section` (`domain` TEXT NOT NULL, `dataJson` TEXT NOT NULL, `updatedAt` TEXT, PRIMARY KEY(`domain`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quiet_window` (`id` TEXT NOT NULL, `startAt` INTEGER NOT NULL, `endAt` INTEGER NOT NULL, `reason` TEXT NOT NULL, `sourceCommitmentId` TEXT, `createdAt` INTEGER NOT NULL, `kind` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '13bf6b2d51117395f6de01cdd830a9dd')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `medications`")
        connection.execSQL("DROP TABLE IF EXISTS `medication_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_steps`")
        connection.execSQL("DROP TABLE IF EXISTS `grocery_lists`")
        connection.execSQL("DROP TABLE IF EXISTS `grocery_items`")
        connection.execSQL("DROP TABLE IF EXISTS `blocked_contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `activity_log`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_candidate`")
        connection.execSQL("DROP TABLE IF EXISTS `canonical_memory`")
        connection.execSQL("DROP TABLE IF EXISTS `person`")
        connection.execSQL("DROP TABLE IF EXISTS `commitment`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_audit`")
        connection.execSQL("DROP TABLE IF EXISTS `host_identity`")
        connection.execSQL("DROP TABLE IF EXISTS `host_communication_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `host_accessibility_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `host_consent`")
        connection.execSQL("DROP TABLE IF EXISTS `trigger_candidate`")
        connection.execSQL("DROP TABLE IF EXISTS `proactive_interaction`")
        connection.execSQL("DROP TABLE IF EXISTS `online_sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `journal_sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `journal_pattern`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_profile_section`")
        connection.execSQL("DROP TABLE IF EXISTS `quiet_window`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMedications: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMedications.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("dosage", TableInfo.Column("dosage", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("timeOfDay", TableInfo.Column("timeOfDay", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("frequency", TableInfo.Column("frequency", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("instructions", TableInfo.Column("instructions", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("color", TableInfo.Column("color", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("iconName", TableInfo.Column("iconName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("startDate", TableInfo.Column("startDate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("endDate", TableInfo.Column("endDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedications.put("active", TableInfo.Column("active", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMedications: TableInfo = TableInfo("medications", _columnsMedications,
            _foreignKeysMedications, _indicesMedications)
        val _existingMedications: TableInfo = read(connection, "medications")
        if (!_infoMedications.equals(_existingMedications)) {
          return RoomOpenDelegate.ValidationResult(false,
              "medications(com.pritevo.app.medication.Medication).\n Expected:\n" + _infoMedications + "\n" + " Found:\n" + _existingMedications)
        }
        val _columnsMedicationLogs: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMedicationLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationLogs.put("medicationId", TableInfo.Column("medicationId", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationLogs.put("date", TableInfo.Column("date", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationLogs.put("scheduledTime", TableInfo.Column("scheduledTime", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationLogs.put("takenTime", TableInfo.Column("takenTime", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationLogs.put("snoozed", TableInfo.Column("snoozed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMedicationLogs.put("snoozedUntil", TableInfo.Column("snoozedUntil", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMedicationLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMedicationLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMedicationLogs: TableInfo = TableInfo("medication_logs", _columnsMedicationLogs,
            _foreignKeysMedicationLogs, _indicesMedicationLogs)
        val _existingMedicationLogs: TableInfo = read(connection, "medication_logs")
        if (!_infoMedicationLogs.equals(_existingMedicationLogs)) {
          return RoomOpenDelegate.ValidationResult(false,
              "medication_logs(com.pritevo.app.medication.MedicationLog).\n Expected:\n" + _infoMedicationLogs + "\n" + " Found:\n" + _existingMedicationLogs)
        }
        val _columnsDailySteps: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDailySteps.put("date", TableInfo.Column("date", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySteps.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySteps.put("activityMinutes", TableInfo.Column("activityMinutes", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDailySteps.put("syncedToFamily", TableInfo.Column("syncedToFamily", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDailySteps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailySteps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailySteps: TableInfo = TableInfo("daily_steps", _columnsDailySteps,
            _foreignKeysDailySteps, _indicesDailySteps)
        val _existingDailySteps: TableInfo = read(connection, "daily_steps")
        if (!_infoDailySteps.equals(_existingDailySteps)) {
          return RoomOpenDelegate.ValidationResult(false,
              "daily_steps(com.pritevo.app.health.DailySteps).\n Expected:\n" + _infoDailySteps + "\n" + " Found:\n" + _existingDailySteps)
        }
        val _columnsGroceryLists: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroceryLists.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryLists.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryLists.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryLists.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryLists.put("sentToFamily", TableInfo.Column("sentToFamily", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryLists.put("sentToMemberId", TableInfo.Column("sentToMemberId", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryLists.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryLists.put("archivedAt", TableInfo.Column("archivedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroceryLists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGroceryLists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGroceryLists: TableInfo = TableInfo("grocery_lists", _columnsGroceryLists,
            _foreignKeysGroceryLists, _indicesGroceryLists)
        val _existingGroceryLists: TableInfo = read(connection, "grocery_lists")
        if (!_infoGroceryLists.equals(_existingGroceryLists)) {
          return RoomOpenDelegate.ValidationResult(false,
              "grocery_lists(com.pritevo.app.grocery.GroceryList).\n Expected:\n" + _infoGroceryLists + "\n" + " Found:\n" + _existingGroceryLists)
        }
        val _columnsGroceryItems: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsGroceryItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("listId", TableInfo.Column("listId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("quantity", TableInfo.Column("quantity", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("checked", TableInfo.Column("checked", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsGroceryItems.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGroceryItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysGroceryItems.add(TableInfo.ForeignKey("grocery_lists", "CASCADE", "NO ACTION",
            listOf("listId"), listOf("id")))
        val _indicesGroceryItems: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesGroceryItems.add(TableInfo.Index("index_grocery_items_listId", false, listOf("listId"),
            listOf("ASC")))
        val _infoGroceryItems: TableInfo = TableInfo("grocery_items", _columnsGroceryItems,
            _foreignKeysGroceryItems, _indicesGroceryItems)
        val _existingGroceryItems: TableInfo = read(connection, "grocery_items")
        if (!_infoGroceryItems.equals(_existingGroceryItems)) {
          return RoomOpenDelegate.ValidationResult(false,
              "grocery_items(com.pritevo.app.grocery.GroceryItem).\n Expected:\n" + _infoGroceryItems + "\n" + " Found:\n" + _existingGroceryItems)
        }
        val _columnsBlockedContacts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsBlockedContacts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedContacts.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedContacts.put("senderPhone", TableInfo.Column("senderPhone", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedContacts.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsBlockedContacts.put("blockedAt", TableInfo.Column("blockedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBlockedContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBlockedContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBlockedContacts: TableInfo = TableInfo("blocked_contacts", _columnsBlockedContacts,
            _foreignKeysBlockedContacts, _indicesBlockedContacts)
        val _existingBlockedContacts: TableInfo = read(connection, "blocked_contacts")
        if (!_infoBlockedContacts.equals(_existingBlockedContacts)) {
          return RoomOpenDelegate.ValidationResult(false,
              "blocked_contacts(com.pritevo.app.shield.BlockedContact).\n Expected:\n" + _infoBlockedContacts + "\n" + " Found:\n" + _existingBlockedContacts)
        }
        val _columnsActivityLog: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsActivityLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLog.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsActivityLog.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysActivityLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActivityLog: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoActivityLog: TableInfo = TableInfo("activity_log", _columnsActivityLog,
            _foreignKeysActivityLog, _indicesActivityLog)
        val _existingActivityLog: TableInfo = read(connection, "activity_log")
        if (!_infoActivityLog.equals(_existingActivityLog)) {
          return RoomOpenDelegate.ValidationResult(false,
              "activity_log(com.pritevo.app.wellness.ActivityEvent).\n Expected:\n" + _infoActivityLog + "\n" + " Found:\n" + _existingActivityLog)
        }
        val _columnsMemoryCandidate: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMemoryCandidate.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("conversationRef", TableInfo.Column("conversationRef", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("proposedSubject", TableInfo.Column("proposedSubject", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("proposedPredicate",
            TableInfo.Column("proposedPredicate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("proposedObject", TableInfo.Column("proposedObject", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("sourceText", TableInfo.Column("sourceText", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("captureMethod", TableInfo.Column("captureMethod", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("sensitivity", TableInfo.Column("sensitivity", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("stability", TableInfo.Column("stability", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("futureUtility", TableInfo.Column("futureUtility", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("confirmationLevel", TableInfo.Column("confirmationLevel", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("isCorrection", TableInfo.Column("isCorrection", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("prohibitedDataDetected",
            TableInfo.Column("prohibitedDataDetected", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("contradictionOf", TableInfo.Column("contradictionOf", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("eventDate", TableInfo.Column("eventDate", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("recurringMonthDay", TableInfo.Column("recurringMonthDay", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("relationCategoryHint",
            TableInfo.Column("relationCategoryHint", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("displayText", TableInfo.Column("displayText", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryCandidate.put("supersedesMemoryId",
            TableInfo.Column("supersedesMemoryId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryCandidate: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryCandidate: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryCandidate: TableInfo = TableInfo("memory_candidate", _columnsMemoryCandidate,
            _foreignKeysMemoryCandidate, _indicesMemoryCandidate)
        val _existingMemoryCandidate: TableInfo = read(connection, "memory_candidate")
        if (!_infoMemoryCandidate.equals(_existingMemoryCandidate)) {
          return RoomOpenDelegate.ValidationResult(false,
              "memory_candidate(com.pritevo.app.memory.MemoryCandidate).\n Expected:\n" + _infoMemoryCandidate + "\n" + " Found:\n" + _existingMemoryCandidate)
        }
        val _columnsCanonicalMemory: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCanonicalMemory.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("type", TableInfo.Column("type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("namespace", TableInfo.Column("namespace", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("predicate", TableInfo.Column("predicate", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("objectValue", TableInfo.Column("objectValue", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("personId", TableInfo.Column("personId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("sourceConversationRef",
            TableInfo.Column("sourceConversationRef", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("sourceTextHash", TableInfo.Column("sourceTextHash", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("captureMethod", TableInfo.Column("captureMethod", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("sensitivity", TableInfo.Column("sensitivity", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("confirmationLevel", TableInfo.Column("confirmationLevel", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("stability", TableInfo.Column("stability", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("consentStatus", TableInfo.Column("consentStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("validFrom", TableInfo.Column("validFrom", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("validUntil", TableInfo.Column("validUntil", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("lastConfirmedAt", TableInfo.Column("lastConfirmedAt", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("importance", TableInfo.Column("importance", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("embedding", TableInfo.Column("embedding", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("recurringMonthDay", TableInfo.Column("recurringMonthDay", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("eventDate", TableInfo.Column("eventDate", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("retrievalEnabled", TableInfo.Column("retrievalEnabled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("supersedesMemoryId",
            TableInfo.Column("supersedesMemoryId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCanonicalMemory.put("displayText", TableInfo.Column("displayText", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCanonicalMemory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCanonicalMemory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCanonicalMemory: TableInfo = TableInfo("canonical_memory", _columnsCanonicalMemory,
            _foreignKeysCanonicalMemory, _indicesCanonicalMemory)
        val _existingCanonicalMemory: TableInfo = read(connection, "canonical_memory")
        if (!_infoCanonicalMemory.equals(_existingCanonicalMemory)) {
          return RoomOpenDelegate.ValidationResult(false,
              "canonical_memory(com.pritevo.app.memory.CanonicalMemory).\n Expected:\n" + _infoCanonicalMemory + "\n" + " Found:\n" + _existingCanonicalMemory)
        }
        val _columnsPerson: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPerson.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPerson.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPerson.put("normalizedName", TableInfo.Column("normalizedName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPerson.put("relationCategory", TableInfo.Column("relationCategory", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPerson.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPerson.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPerson: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPerson: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPerson: TableInfo = TableInfo("person", _columnsPerson, _foreignKeysPerson,
            _indicesPerson)
        val _existingPerson: TableInfo = read(connection, "person")
        if (!_infoPerson.equals(_existingPerson)) {
          return RoomOpenDelegate.ValidationResult(false,
              "person(com.pritevo.app.memory.Person).\n Expected:\n" + _infoPerson + "\n" + " Found:\n" + _existingPerson)
        }
        val _columnsCommitment: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCommitment.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommitment.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommitment.put("dueAt", TableInfo.Column("dueAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommitment.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommitment.put("sourceMemoryId", TableInfo.Column("sourceMemoryId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommitment.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommitment.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCommitment.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCommitment.put("endAt", TableInfo.Column("endAt", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCommitment: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCommitment: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCommitment: TableInfo = TableInfo("commitment", _columnsCommitment,
            _foreignKeysCommitment, _indicesCommitment)
        val _existingCommitment: TableInfo = read(connection, "commitment")
        if (!_infoCommitment.equals(_existingCommitment)) {
          return RoomOpenDelegate.ValidationResult(false,
              "commitment(com.pritevo.app.memory.Commitment).\n Expected:\n" + _infoCommitment + "\n" + " Found:\n" + _existingCommitment)
        }
        val _columnsMemoryAudit: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMemoryAudit.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryAudit.put("at", TableInfo.Column("at", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryAudit.put("action", TableInfo.Column("action", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryAudit.put("memoryId", TableInfo.Column("memoryId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryAudit.put("actor", TableInfo.Column("actor", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryAudit.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryAudit.put("policyVersion", TableInfo.Column("policyVersion", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryAudit: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMemoryAudit: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryAudit: TableInfo = TableInfo("memory_audit", _columnsMemoryAudit,
            _foreignKeysMemoryAudit, _indicesMemoryAudit)
        val _existingMemoryAudit: TableInfo = read(connection, "memory_audit")
        if (!_infoMemoryAudit.equals(_existingMemoryAudit)) {
          return RoomOpenDelegate.ValidationResult(false,
              "memory_audit(com.pritevo.app.memory.MemoryAuditEntry).\n Expected:\n" + _infoMemoryAudit + "\n" + " Found:\n" + _existingMemoryAudit)
        }
        val _columnsHostIdentity: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHostIdentity.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("preferredName", TableInfo.Column("preferredName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("officialName", TableInfo.Column("officialName", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("pronouns", TableInfo.Column("pronouns", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("birthDate", TableInfo.Column("birthDate", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("primaryLanguage", TableInfo.Column("primaryLanguage", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("secondaryLanguage", TableInfo.Column("secondaryLanguage", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("region", TableInfo.Column("region", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("timezone", TableInfo.Column("timezone", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostIdentity.put("addressForm", TableInfo.Column("addressForm", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHostIdentity: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHostIdentity: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHostIdentity: TableInfo = TableInfo("host_identity", _columnsHostIdentity,
            _foreignKeysHostIdentity, _indicesHostIdentity)
        val _existingHostIdentity: TableInfo = read(connection, "host_identity")
        if (!_infoHostIdentity.equals(_existingHostIdentity)) {
          return RoomOpenDelegate.ValidationResult(false,
              "host_identity(com.pritevo.app.host.HostIdentity).\n Expected:\n" + _infoHostIdentity + "\n" + " Found:\n" + _existingHostIdentity)
        }
        val _columnsHostCommunicationProfile: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHostCommunicationProfile.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("formality", TableInfo.Column("formality", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("preferredLanguage",
            TableInfo.Column("preferredLanguage", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("secondaryLanguages",
            TableInfo.Column("secondaryLanguages", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("speechRate", TableInfo.Column("speechRate", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("responseLength",
            TableInfo.Column("responseLength", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("questionStyle", TableInfo.Column("questionStyle", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("confirmationFrequency",
            TableInfo.Column("confirmationFrequency", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("humourPreference",
            TableInfo.Column("humourPreference", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("avoidTopics", TableInfo.Column("avoidTopics", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostCommunicationProfile.put("repeatWithoutReference",
            TableInfo.Column("repeatWithoutReference", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHostCommunicationProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHostCommunicationProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHostCommunicationProfile: TableInfo = TableInfo("host_communication_profile",
            _columnsHostCommunicationProfile, _foreignKeysHostCommunicationProfile,
            _indicesHostCommunicationProfile)
        val _existingHostCommunicationProfile: TableInfo = read(connection,
            "host_communication_profile")
        if (!_infoHostCommunicationProfile.equals(_existingHostCommunicationProfile)) {
          return RoomOpenDelegate.ValidationResult(false,
              "host_communication_profile(com.pritevo.app.host.HostCommunicationProfile).\n Expected:\n" + _infoHostCommunicationProfile + "\n" + " Found:\n" + _existingHostCommunicationProfile)
        }
        val _columnsHostAccessibilityProfile: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHostAccessibilityProfile.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("hearingSupportEnabled",
            TableInfo.Column("hearingSupportEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("hearingSpeechVolume",
            TableInfo.Column("hearingSpeechVolume", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("hearingCaptions",
            TableInfo.Column("hearingCaptions", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("visionSupportEnabled",
            TableInfo.Column("visionSupportEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("visionFontScale",
            TableInfo.Column("visionFontScale", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("visionHighContrast",
            TableInfo.Column("visionHighContrast", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("visionSimplifiedLayout",
            TableInfo.Column("visionSimplifiedLayout", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("motorLargeTouchTargets",
            TableInfo.Column("motorLargeTouchTargets", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("motorExtendedPressDuration",
            TableInfo.Column("motorExtendedPressDuration", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("cognitiveSupportEnabled",
            TableInfo.Column("cognitiveSupportEnabled", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("cognitiveSupportSource",
            TableInfo.Column("cognitiveSupportSource", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("cognitiveOneInstructionAtATime",
            TableInfo.Column("cognitiveOneInstructionAtATime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostAccessibilityProfile.put("cognitiveChoiceLimit",
            TableInfo.Column("cognitiveChoiceLimit", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHostAccessibilityProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHostAccessibilityProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHostAccessibilityProfile: TableInfo = TableInfo("host_accessibility_profile",
            _columnsHostAccessibilityProfile, _foreignKeysHostAccessibilityProfile,
            _indicesHostAccessibilityProfile)
        val _existingHostAccessibilityProfile: TableInfo = read(connection,
            "host_accessibility_profile")
        if (!_infoHostAccessibilityProfile.equals(_existingHostAccessibilityProfile)) {
          return RoomOpenDelegate.ValidationResult(false,
              "host_accessibility_profile(com.pritevo.app.host.HostAccessibilityProfile).\n Expected:\n" + _infoHostAccessibilityProfile + "\n" + " Found:\n" + _existingHostAccessibilityProfile)
        }
        val _columnsHostConsent: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsHostConsent.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostConsent.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostConsent.put("channels", TableInfo.Column("channels", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHostConsent.put("maxFrequencyCount", TableInfo.Column("maxFrequencyCount", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostConsent.put("maxFrequencyPeriod", TableInfo.Column("maxFrequencyPeriod", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostConsent.put("allowedWindows", TableInfo.Column("allowedWindows", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostConsent.put("quietHoursOverride", TableInfo.Column("quietHoursOverride", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostConsent.put("shareWithCareCircle", TableInfo.Column("shareWithCareCircle",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHostConsent.put("revocable", TableInfo.Column("revocable", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHostConsent: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHostConsent: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHostConsent: TableInfo = TableInfo("host_consent", _columnsHostConsent,
            _foreignKeysHostConsent, _indicesHostConsent)
        val _existingHostConsent: TableInfo = read(connection, "host_consent")
        if (!_infoHostConsent.equals(_existingHostConsent)) {
          return RoomOpenDelegate.ValidationResult(false,
              "host_consent(com.pritevo.app.host.HostConsentEntry).\n Expected:\n" + _infoHostConsent + "\n" + " Found:\n" + _existingHostConsent)
        }
        val _columnsTriggerCandidate: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTriggerCandidate.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("sourceReferenceId", TableInfo.Column("sourceReferenceId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("spokenMessage", TableInfo.Column("spokenMessage", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("visualMessage", TableInfo.Column("visualMessage", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("scheduledAt", TableInfo.Column("scheduledAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("validUntil", TableInfo.Column("validUntil", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("priority", TableInfo.Column("priority", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("requiresExactTiming",
            TableInfo.Column("requiresExactTiming", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("interactionOptions",
            TableInfo.Column("interactionOptions", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("contextJson", TableInfo.Column("contextJson", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTriggerCandidate.put("phrasedAt", TableInfo.Column("phrasedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTriggerCandidate: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTriggerCandidate: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTriggerCandidate: TableInfo = TableInfo("trigger_candidate",
            _columnsTriggerCandidate, _foreignKeysTriggerCandidate, _indicesTriggerCandidate)
        val _existingTriggerCandidate: TableInfo = read(connection, "trigger_candidate")
        if (!_infoTriggerCandidate.equals(_existingTriggerCandidate)) {
          return RoomOpenDelegate.ValidationResult(false,
              "trigger_candidate(com.pritevo.app.proactive.TriggerCandidate).\n Expected:\n" + _infoTriggerCandidate + "\n" + " Found:\n" + _existingTriggerCandidate)
        }
        val _columnsProactiveInteraction: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsProactiveInteraction.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProactiveInteraction.put("triggerId", TableInfo.Column("triggerId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProactiveInteraction.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProactiveInteraction.put("validResponses", TableInfo.Column("validResponses", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProactiveInteraction.put("resolvedAction", TableInfo.Column("resolvedAction", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProactiveInteraction.put("resolvedParameters",
            TableInfo.Column("resolvedParameters", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsProactiveInteraction.put("timeoutSeconds", TableInfo.Column("timeoutSeconds", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProactiveInteraction.put("respondedAt", TableInfo.Column("respondedAt", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProactiveInteraction.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProactiveInteraction: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProactiveInteraction: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProactiveInteraction: TableInfo = TableInfo("proactive_interaction",
            _columnsProactiveInteraction, _foreignKeysProactiveInteraction,
            _indicesProactiveInteraction)
        val _existingProactiveInteraction: TableInfo = read(connection, "proactive_interaction")
        if (!_infoProactiveInteraction.equals(_existingProactiveInteraction)) {
          return RoomOpenDelegate.ValidationResult(false,
              "proactive_interaction(com.pritevo.app.proactive.ProactiveInteraction).\n Expected:\n" + _infoProactiveInteraction + "\n" + " Found:\n" + _existingProactiveInteraction)
        }
        val _columnsOnlineSyncState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOnlineSyncState.put("memoryId", TableInfo.Column("memoryId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOnlineSyncState.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOnlineSyncState.put("lastAttempt", TableInfo.Column("lastAttempt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOnlineSyncState.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOnlineSyncState.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOnlineSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOnlineSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOnlineSyncState: TableInfo = TableInfo("online_sync_state", _columnsOnlineSyncState,
            _foreignKeysOnlineSyncState, _indicesOnlineSyncState)
        val _existingOnlineSyncState: TableInfo = read(connection, "online_sync_state")
        if (!_infoOnlineSyncState.equals(_existingOnlineSyncState)) {
          return RoomOpenDelegate.ValidationResult(false,
              "online_sync_state(com.pritevo.app.memory.OnlineSyncState).\n Expected:\n" + _infoOnlineSyncState + "\n" + " Found:\n" + _existingOnlineSyncState)
        }
        val _columnsJournalSyncState: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsJournalSyncState.put("journalEventId", TableInfo.Column("journalEventId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalSyncState.put("processedAt", TableInfo.Column("processedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJournalSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJournalSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJournalSyncState: TableInfo = TableInfo("journal_sync_state",
            _columnsJournalSyncState, _foreignKeysJournalSyncState, _indicesJournalSyncState)
        val _existingJournalSyncState: TableInfo = read(connection, "journal_sync_state")
        if (!_infoJournalSyncState.equals(_existingJournalSyncState)) {
          return RoomOpenDelegate.ValidationResult(false,
              "journal_sync_state(com.pritevo.app.memory.JournalSyncState).\n Expected:\n" + _infoJournalSyncState + "\n" + " Found:\n" + _existingJournalSyncState)
        }
        val _columnsJournalPattern: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsJournalPattern.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("journalEventId", TableInfo.Column("journalEventId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("spokenMessage", TableInfo.Column("spokenMessage", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("spokenVariations", TableInfo.Column("spokenVariations", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("visualMessage", TableInfo.Column("visualMessage", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("timeOfDay", TableInfo.Column("timeOfDay", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("daysOfWeek", TableInfo.Column("daysOfWeek", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("active", TableInfo.Column("active", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalPattern.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJournalPattern: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJournalPattern: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoJournalPattern: TableInfo = TableInfo("journal_pattern", _columnsJournalPattern,
            _foreignKeysJournalPattern, _indicesJournalPattern)
        val _existingJournalPattern: TableInfo = read(connection, "journal_pattern")
        if (!_infoJournalPattern.equals(_existingJournalPattern)) {
          return RoomOpenDelegate.ValidationResult(false,
              "journal_pattern(com.pritevo.app.memory.JournalPattern).\n Expected:\n" + _infoJournalPattern + "\n" + " Found:\n" + _existingJournalPattern)
        }
        val _columnsCachedProfileSection: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCachedProfileSection.put("domain", TableInfo.Column("domain", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedProfileSection.put("dataJson", TableInfo.Column("dataJson", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedProfileSection.put("updatedAt", TableInfo.Column("updatedAt", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedProfileSection: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedProfileSection: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedProfileSection: TableInfo = TableInfo("cached_profile_section",
            _columnsCachedProfileSection, _foreignKeysCachedProfileSection,
            _indicesCachedProfileSection)
        val _existingCachedProfileSection: TableInfo = read(connection, "cached_profile_section")
        if (!_infoCachedProfileSection.equals(_existingCachedProfileSection)) {
          return RoomOpenDelegate.ValidationResult(false,
              "cached_profile_section(com.pritevo.app.profile.CachedProfileSection).\n Expected:\n" + _infoCachedProfileSection + "\n" + " Found:\n" + _existingCachedProfileSection)
        }
        val _columnsQuietWindow: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsQuietWindow.put("id", TableInfo.Column("id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuietWindow.put("startAt", TableInfo.Column("startAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuietWindow.put("endAt", TableInfo.Column("endAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuietWindow.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuietWindow.put("sourceCommitmentId", TableInfo.Column("sourceCommitmentId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuietWindow.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsQuietWindow.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysQuietWindow: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuietWindow: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoQuietWindow: TableInfo = TableInfo("quiet_window", _columnsQuietWindow,
            _foreignKeysQuietWindow, _indicesQuietWindow)
        val _existingQuietWindow: TableInfo = read(connection, "quiet_window")
        if (!_infoQuietWindow.equals(_existingQuietWindow)) {
          return RoomOpenDelegate.ValidationResult(false,
              "quiet_window(com.pritevo.app.proactive.QuietWindow).\n Expected:\n" + _infoQuietWindow + "\n" + " Found:\n" + _existingQuietWindow)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "medications",
        "medication_logs", "daily_steps", "grocery_lists", "grocery_items", "blocked_contacts",
        "activity_log", "memory_candidate", "canonical_memory", "person", "commitment", "memory_audit",
        "host_identity", "host_communication_profile", "host_accessibility_profile", "host_consent",
        "trigger_candidate", "proactive_interaction", "online_sync_state", "journal_sync_state",
        "journal_pattern", "cached_profile_section", "quiet_window")
  }

  public override fun clearAllTables() {
    super.performClear(true, "medications", "medication_logs", "daily_steps", "grocery_lists",
        "grocery_items", "blocked_contacts", "activity_log", "memory_candidate", "canonical_memory",
        "person", "commitment", "memory_audit", "host_identity", "host_communication_profile",
        "host_accessibility_profile", "host_consent", "trigger_candidate", "proactive_interaction",
        "online_sync_state", "journal_sync_state", "journal_pattern", "cached_profile_section",
        "quiet_window")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(HealthDao::class, HealthDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GroceryDao::class, GroceryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BlockedContactDao::class, BlockedContactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ActivityEventDao::class, ActivityEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryCandidateDao::class, MemoryCandidateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CanonicalMemoryDao::class, CanonicalMemoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PersonDao::class, PersonDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CommitmentDao::class, CommitmentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryAuditDao::class, MemoryAuditDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HostIdentityDao::class, HostIdentityDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HostCommunicationProfileDao::class,
        HostCommunicationProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HostAccessibilityProfileDao::class,
        HostAccessibilityProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(HostConsentDao::class, HostConsentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TriggerCandidateDao::class, TriggerCandidateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProactiveInteractionDao::class,
        ProactiveInteractionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OnlineSyncStateDao::class, OnlineSyncStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(JournalSyncStateDao::class, JournalSyncStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(JournalPatternDao::class, JournalPatternDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CachedProfileSectionDao::class,
        CachedProfileSectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(QuietWindowDao::class, QuietWindowDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ReminderStatsDao::class, ReminderStatsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun healthDao(): HealthDao = _healthDao.value

  public override fun groceryDao(): GroceryDao = _groceryDao.value

  public override fun blockedContactDao(): BlockedContactDao = _blockedContactDao.value

  public override fun activityEventDao(): ActivityEventDao = _activityEventDao.value

  public override fun memoryCandidateDao(): MemoryCandidateDao = _memoryCandidateDao.value

  public override fun canonicalMemoryDao(): CanonicalMemoryDao = _canonicalMemoryDao.value

  public override fun personDao(): PersonDao = _personDao.value

  public override fun commitmentDao(): CommitmentDao = _commitmentDao.value

  public override fun memoryAuditDao(): MemoryAuditDao = _memoryAuditDao.value

  public override fun hostIdentityDao(): HostIdentityDao = _hostIdentityDao.value

  public override fun hostCommunicationProfileDao(): HostCommunicationProfileDao =
      _hostCommunicationProfileDao.value

  public override fun hostAccessibilityProfileDao(): HostAccessibilityProfileDao =
      _hostAccessibilityProfileDao.value

  public override fun hostConsentDao(): HostConsentDao = _hostConsentDao.value

  public override fun triggerCandidateDao(): TriggerCandidateDao = _triggerCandidateDao.value

  public override fun proactiveInteractionDao(): ProactiveInteractionDao =
      _proactiveInteractionDao.value

  public override fun onlineSyncStateDao(): OnlineSyncStateDao = _onlineSyncStateDao.value

  public override fun journalSyncStateDao(): JournalSyncStateDao = _journalSyncStateDao.value

  public override fun journalPatternDao(): JournalPatternDao = _journalPatternDao.value

  public override fun cachedProfileSectionDao(): CachedProfileSectionDao =
      _cachedProfileSectionDao.value

  public override fun quietWindowDao(): QuietWindowDao = _quietWindowDao.value

  public override fun reminderStatsDao(): ReminderStatsDao = _reminderStatsDao.value
}
