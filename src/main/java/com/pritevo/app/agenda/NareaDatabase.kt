/*
 * Declares the app's one Room database: 23 entity tables from several feature packages at schema
 * version 25, with type converters from four packages, and hands out one process-wide instance.
 * Callers reach the tables only through the abstract DAO accessors, whose bodies Room generates
 * from these annotations. The companion builds the database lazily on the first get call and
 * attaches a migration chain that runs without gaps from version 7 to 25. An installed file at any
 * of those versions is therefore upgraded step by step when it is opened.
 */
package com.pritevo.app.agenda

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.pritevo.app.db.Converters
import com.pritevo.app.db.HealthDao
import com.pritevo.app.grocery.GroceryDao
import com.pritevo.app.grocery.GroceryItem
import com.pritevo.app.grocery.GroceryList
import com.pritevo.app.health.DailySteps
import com.pritevo.app.host.HostAccessibilityProfile
import com.pritevo.app.host.HostAccessibilityProfileDao
import com.pritevo.app.host.HostCommunicationProfile
import com.pritevo.app.host.HostCommunicationProfileDao
import com.pritevo.app.host.HostConsentDao
import com.pritevo.app.host.HostConsentEntry
import com.pritevo.app.host.HostConverters
import com.pritevo.app.host.HostIdentity
import com.pritevo.app.host.HostIdentityDao
import com.pritevo.app.host.MIGRATION_8_9
import com.pritevo.app.medication.Medication
import com.pritevo.app.medication.MedicationLog
import com.pritevo.app.memory.CanonicalMemory
import com.pritevo.app.memory.CanonicalMemoryDao
import com.pritevo.app.memory.Commitment
import com.pritevo.app.memory.CommitmentDao
import com.pritevo.app.memory.JournalPattern
import com.pritevo.app.memory.JournalPatternDao
import com.pritevo.app.memory.JournalSyncState
import com.pritevo.app.memory.JournalSyncStateDao
import com.pritevo.app.memory.MIGRATION_24_25
import com.pritevo.app.memory.MIGRATION_7_8
import com.pritevo.app.memory.MemoryAuditDao
import com.pritevo.app.memory.MemoryAuditEntry
import com.pritevo.app.memory.MemoryCandidate
import com.pritevo.app.memory.MemoryCandidateDao
import com.pritevo.app.memory.MemoryConverters
import com.pritevo.app.memory.MIGRATION_10_11
import com.pritevo.app.memory.MIGRATION_11_12
import com.pritevo.app.memory.MIGRATION_12_13
import com.pritevo.app.memory.MIGRATION_13_14
import com.pritevo.app.memory.MIGRATION_14_15
import com.pritevo.app.memory.MIGRATION_15_16
import com.pritevo.app.memory.MIGRATION_16_17
import com.pritevo.app.memory.MIGRATION_21_22
import com.pritevo.app.memory.MIGRATION_22_23
import com.pritevo.app.memory.OnlineSyncState
import com.pritevo.app.memory.OnlineSyncStateDao
import com.pritevo.app.memory.Person
import com.pritevo.app.memory.PersonDao
import com.pritevo.app.proactive.MIGRATION_18_19
import com.pritevo.app.proactive.MIGRATION_19_20
import com.pritevo.app.proactive.MIGRATION_20_21
import com.pritevo.app.proactive.MIGRATION_23_24
import com.pritevo.app.proactive.MIGRATION_9_10
import com.pritevo.app.proactive.ProactiveConverters
import com.pritevo.app.proactive.ProactiveInteraction
import com.pritevo.app.proactive.ProactiveInteractionDao
import com.pritevo.app.proactive.QuietWindow
import com.pritevo.app.proactive.QuietWindowDao
import com.pritevo.app.proactive.TriggerCandidate
import com.pritevo.app.proactive.TriggerCandidateDao
import com.pritevo.app.profile.CachedProfileSection
import com.pritevo.app.profile.CachedProfileSectionDao
import com.pritevo.app.profile.MIGRATION_17_18
import com.pritevo.app.reminder.ReminderStatsDao
import com.pritevo.app.shield.BlockedContact
import com.pritevo.app.shield.BlockedContactDao
import com.pritevo.app.wellness.ActivityEvent
import com.pritevo.app.wellness.ActivityEventDao

/**
 * Room-database van de app; [Companion.get] geeft de gedeelde instantie.
 */
@Database(
    entities = [
        Medication::class, MedicationLog::class, DailySteps::class, GroceryList::class,
        GroceryItem::class, BlockedContact::class, ActivityEvent::class, MemoryCandidate::class,
        CanonicalMemory::class, Person::class, Commitment::class, MemoryAuditEntry::class,
        HostIdentity::class, HostCommunicationProfile::class, HostAccessibilityProfile::class,
        HostConsentEntry::class, TriggerCandidate::class, ProactiveInteraction::class,
        OnlineSyncState::class, JournalSyncState::class, JournalPattern::class,
        CachedProfileSection::class, QuietWindow::class,
    ],
    version = 25,
)
/**
 * Converters listed here apply to every entity and DAO in this database. If a field type cannot be
 * mapped by any of the four classes, Room's annotation processing fails at build time rather than
 * at runtime.
 */
@TypeConverters(MemoryConverters::class, Converters::class, HostConverters::class, ProactiveConverters::class)
abstract class NareaDatabase : RoomDatabase() {
    /**
     * Room generates each accessor's body, and all DAOs share this database's connection, so
     * writes made through one are seen by the others. Adding a table takes more than a DAO method
     * here: the entity goes in the list above, the version is raised and a matching migration is
     * appended in get.
     */
    abstract fun reminderStatsDao(): ReminderStatsDao
    abstract fun quietWindowDao(): QuietWindowDao
    abstract fun blockedContactDao(): BlockedContactDao
    abstract fun activityEventDao(): ActivityEventDao
    abstract fun triggerCandidateDao(): TriggerCandidateDao
    abstract fun proactiveInteractionDao(): ProactiveInteractionDao
    abstract fun groceryDao(): GroceryDao
    abstract fun cachedProfileSectionDao(): CachedProfileSectionDao
    abstract fun canonicalMemoryDao(): CanonicalMemoryDao
    abstract fun memoryCandidateDao(): MemoryCandidateDao
    abstract fun memoryAuditDao(): MemoryAuditDao
    abstract fun personDao(): PersonDao
    abstract fun commitmentDao(): CommitmentDao
    abstract fun journalPatternDao(): JournalPatternDao
    abstract fun journalSyncStateDao(): JournalSyncStateDao
    abstract fun onlineSyncStateDao(): OnlineSyncStateDao
    abstract fun hostIdentityDao(): HostIdentityDao
    abstract fun hostCommunicationProfileDao(): HostCommunicationProfileDao
    abstract fun hostAccessibilityProfileDao(): HostAccessibilityProfileDao
    abstract fun hostConsentDao(): HostConsentDao
    abstract fun healthDao(): com.pritevo.app.db.HealthDao

    companion object {
        /**
         * Volatile so that an instance published inside the lock is seen fully built by a thread
         * that reads it on the unlocked fast path in get.
         */
        @Volatile private var instance: NareaDatabase? = null

        /**
         * Double-checked locking: once the database exists, the first read skips the lock, and the
         * second read inside synchronized stops two racing first callers from each building one.
         * The application context keeps the long-lived singleton from holding on to an Activity
         * passed in.
         */
        fun get(context: Context): NareaDatabase = instance ?: synchronized(this) {
            // Room picks migrations by their start and end versions, so list order does not
            // matter, but the chain must reach the declared version. No destructive fallback is
            // set, so a missing step such as 25 to 26 makes Room throw on open instead of wiping
            // data, and files older than version 7 have no path.
            instance ?: Room.databaseBuilder(
                    context.applicationContext, NareaDatabase::class.java, "narea.db",
                )
                .addMigrations(
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_10,
                    MIGRATION_10_11,
                    MIGRATION_11_12,
                    MIGRATION_12_13,
                    MIGRATION_13_14,
                    MIGRATION_14_15,
                    MIGRATION_15_16,
                    MIGRATION_16_17,
                    MIGRATION_17_18,
                    MIGRATION_18_19,
                    MIGRATION_19_20,
                    MIGRATION_20_21,
                    MIGRATION_21_22,
                    MIGRATION_22_23,
                    MIGRATION_23_24,
                    MIGRATION_24_25,
                )
                .build().also { instance = it }
        }
    }
}
