/*
 * Builds narea.db by hand with a plain SupportSQLiteOpenHelper at version 7 and closes it. It then
 * opens the same file through NareaDatabase.get, so Room runs the remaining migrations up to
 * version 25, and reads the rows back through the DAOs. One test runs the migrations up to 21 by
 * hand, then inserts rows in that version's shape before Room takes over. The fresh-database test
 * forces Room's full table validation by deleting its identity record and reopening.
 */
package com.pritevo.app.agenda

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import com.pritevo.app.forgetNareaDatabase
import com.pritevo.app.host.MIGRATION_8_9
import com.pritevo.app.memory.CanonicalStatus
import com.pritevo.app.memory.CommitmentKind
import com.pritevo.app.memory.MIGRATION_10_11
import com.pritevo.app.memory.MIGRATION_11_12
import com.pritevo.app.memory.MIGRATION_12_13
import com.pritevo.app.memory.MIGRATION_13_14
import com.pritevo.app.memory.MIGRATION_14_15
import com.pritevo.app.memory.MIGRATION_15_16
import com.pritevo.app.memory.MIGRATION_16_17
import com.pritevo.app.memory.MIGRATION_7_8
import com.pritevo.app.proactive.MIGRATION_18_19
import com.pritevo.app.proactive.MIGRATION_19_20
import com.pritevo.app.proactive.MIGRATION_20_21
import com.pritevo.app.proactive.MIGRATION_9_10
import com.pritevo.app.proactive.QuietWindowKind
import com.pritevo.app.profile.MIGRATION_17_18
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The shared database as NareaDatabase.get opens it: a fresh one, and one upgraded through the
 * migration chain from an older version on disk. Room checks the resulting schema against the
 * generated one whenever it migrates, or finds no identity hash.
 */
@RunWith(RobolectricTestRunner::class)
class NareaDatabaseTest {
    /**
     * The application context, under which both the hand-built helper and NareaDatabase.get open
     * narea.db.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Drops and closes any shared instance before the test, so no test reuses one opened on an
     * earlier test's files.
     */
    @Before
    fun setUp() = forgetNareaDatabase()

    /**
     * Closes the instance again after the test, so the next test opens its own file.
     */
    @After
    fun tearDown() = forgetNareaDatabase()

    @Test
    fun freshDatabaseOpensAtVersion25AndPassesRoomsSchemaCheck() {
        val db = NareaDatabase.get(ctx)
        // A fresh create lands straight at version 25, with no migration steps.
        assertEquals(25, db.openHelper.writableDatabase.version)
        // Without the identity hash Room validates every table against the generated schema on
        // the next open, and throws on any difference.
        db.openHelper.writableDatabase.execSQL("DROP TABLE room_master_table")
        // Closing and dropping the instance forces the next get to reopen the file. That reopen is
        // the open that validates every table.
        forgetNareaDatabase()
        // An empty openOnes shows the reopen passed validation and the commitment table exists and
        // is empty.
        runBlocking { assertEquals(emptyList<Any>(), NareaDatabase.get(ctx).commitmentDao().openOnes()) }
    }

    @Test
    fun version7DatabaseMigratesThroughTheWholeChain() {
        // The seed runs inside onCreate, so the rows exist before the file is closed at version 7.
        // Closing lets Room open the file itself.
        createAtVersion7 { db ->
            db.execSQL("INSERT INTO follow_up (id, description, followUpDate, done) VALUES (1, 'bel de huisarts', '2030-05-01', 0)")
            db.execSQL("INSERT INTO agenda (id, title, whenEpochMillis) VALUES ('a1', 'tandarts', 1950000000000)")
        }.close()

        val db = NareaDatabase.get(ctx)
        val open = runBlocking { db.commitmentDao().openOnes() }
        assertEquals(25, db.openHelper.writableDatabase.version)
        // The follow-up's integer id 1 comes out as the string id followup_1, while the agenda's
        // text id a1 is kept as is.
        assertEquals(listOf("followup_1", "a1"), open.map { it.id })
        assertEquals(CommitmentKind.APPOINTMENT, open[1].kind)
        // The agenda row becomes an APPOINTMENT with no end time, since version 7 stored only
        // whenEpochMillis.
        assertNull(open[1].endAt)
    }

    @Test
    fun version21DuplicatePersonsMergeIntoThePairedOneAndLaterStepsKeepRows() {
        // An empty seed leaves only the version 7 tables.
        val helper = createAtVersion7 { }
        val db = helper.writableDatabase
        // Steps 7 to 21 run directly on the raw database, outside Room, so the rows below can be
        // written in version 21's shape.
        listOf(
            MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
            MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17,
            MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21,
        ).forEach { it.migrate(db) }
        // "Marie" and "Marij" share a name key; the younger Marij is paired through the circle.
        db.execSQL("INSERT INTO person (id, displayName, normalizedName, createdAt, updatedAt) VALUES ('p1', 'Marie', 'marie', 100, 100)")
        db.execSQL("INSERT INTO person (id, displayName, normalizedName, createdAt, updatedAt) VALUES ('p2', 'Marij', 'marij', 200, 200)")
        // Jan has an unrelated name key and must survive as p3, while p1 is expected to vanish
        // into p2.
        db.execSQL("INSERT INTO person (id, displayName, normalizedName, createdAt, updatedAt) VALUES ('p3', 'Jan', 'jan', 50, 50)")
        insertMemory(db, "m1", "p1", "hobby", "Tuinieren", "EXPLICIT_STATEMENT")
        // The CIRCLE_PAIRING memory is the one on p2; m1 and m3 state the same hobby, differing
        // only in letter case.
        insertMemory(db, "m2", "p2", "family_relation", "dochter", "CIRCLE_PAIRING")
        insertMemory(db, "m3", "p2", "hobby", "tuinieren", "EXPLICIT_STATEMENT")
        // The window is tied to source commitment c1 with reason tandarts. It spans 0 to a far
        // later time, so active(1) falls inside it.
        db.execSQL("INSERT INTO quiet_window (id, startAt, endAt, reason, sourceCommitmentId, createdAt) VALUES ('appt_c1', 0, 9000000000000, 'tandarts', 'c1', 0)")
        // Recording version 21 by hand makes Room start from the step after 21 when it opens the
        // file.
        db.version = 21
        helper.close()

        val room = NareaDatabase.get(ctx)
        runBlocking {
            // p1 no longer appears among the persons; p2 and p3 remain.
            assertEquals(listOf("p3", "p2"), room.personDao().all().map { it.id })
            val m1 = room.canonicalMemoryDao().findById("m1")!!
            assertEquals("p2", m1.personId)
            // m1 now belongs to p2, and its subject, inserted as 'x', becomes p2's display name.
            assertEquals("Marij", m1.subject)
            assertEquals(CanonicalStatus.ACTIVE, m1.status)
            // Of the two hobby rows now on p2, m1 stays ACTIVE and m3 is SUPERSEDED.
            assertEquals(CanonicalStatus.SUPERSEDED, room.canonicalMemoryDao().findById("m3")!!.status)
            // A sync state row for m3 exists after the migrations.
            assertNotNull(room.onlineSyncStateDao().get("m3"))
            // The window with reason tandarts comes out with kind MEDICAL, and it is the only one
            // active at time 1.
            assertEquals(QuietWindowKind.MEDICAL, room.quietWindowDao().active(1).single().kind)
        }
    }

    /**
     * Binds six values and fixes the rest. The summary is predicate and value joined by a space,
     * e.g. "hobby Tuinieren", and the subject is always 'x'.
     */
    private fun insertMemory(db: SupportSQLiteDatabase, id: String, personId: String, predicate: String, value: String, method: String) {
        db.execSQL(
            "INSERT INTO canonical_memory (id, type, namespace, subject, predicate, objectValue, personId, summary, " +
                "sourceTextHash, captureMethod, confidence, sensitivity, confirmationLevel, validFrom, lastConfirmedAt, " +
                "status, createdAt, updatedAt) VALUES (?, 'RELATIONSHIP', 'family', 'x', ?, ?, ?, ?, 'h', ?, 0.9, " +
                "'NORMAL', 'C2', 1, 1, 'ACTIVE', 1, 1)",
            arrayOf<Any?>(id, predicate, value, personId, "$predicate $value", method),
        )
    }

    /**
     * narea.db as version 7 had it: the tables no migration touches, in their create statements
     * from the generated schema, plus the follow_up and agenda tables that later steps fold into
     * commitment.
     */
    private fun createAtVersion7(seed: (SupportSQLiteDatabase) -> Unit): SupportSQLiteOpenHelper {
        // A plain framework helper rather than Room, so nothing migrates and no identity record is
        // written. The callback declares version 7.
        val config = SupportSQLiteOpenHelper.Configuration.builder(ctx)
            .name("narea.db")
            .callback(object : SupportSQLiteOpenHelper.Callback(7) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    V7_TABLES.forEach(db::execSQL)
                    seed(db)
                }

                // Left empty, because each test starts from a new file: only onCreate runs.
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            })
            .build()
        // Reading writableDatabase creates the file and runs onCreate right away. The caller is
        // expected to close the returned helper.
        return FrameworkSQLiteOpenHelperFactory().create(config).also { it.writableDatabase }
    }

    private companion object {
        /**
         * Executed in list order, so the grocery_items index is created after its table. The
         * activity_log table has the three columns ActivityEventDao_Impl binds.
         */
        val V7_TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS `medications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `dosage` TEXT NOT NULL, `timeOfDay` TEXT NOT NULL, `frequency` TEXT NOT NULL, `instructions` TEXT NOT NULL, `color` TEXT NOT NULL, `iconName` TEXT NOT NULL, `startDate` TEXT NOT NULL, `endDate` TEXT, `active` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `medication_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `medicationId` INTEGER NOT NULL, `date` TEXT NOT NULL, `scheduledTime` TEXT NOT NULL, `takenTime` TEXT, `snoozed` INTEGER NOT NULL, `snoozedUntil` TEXT)",
            "CREATE TABLE IF NOT EXISTS `daily_steps` (`date` TEXT NOT NULL, `steps` INTEGER NOT NULL, `activityMinutes` INTEGER NOT NULL, `syncedToFamily` INTEGER NOT NULL, PRIMARY KEY(`date`))",
            "CREATE TABLE IF NOT EXISTS `grocery_lists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `sentToFamily` INTEGER NOT NULL, `sentToMemberId` TEXT, `sentAt` INTEGER, `archivedAt` INTEGER)",
            "CREATE TABLE IF NOT EXISTS `grocery_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `listId` INTEGER NOT NULL, `name` TEXT NOT NULL, `quantity` TEXT NOT NULL, `checked` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, FOREIGN KEY(`listId`) REFERENCES `grocery_lists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )",
            "CREATE INDEX IF NOT EXISTS `index_grocery_items_listId` ON `grocery_items` (`listId`)",
            "CREATE TABLE IF NOT EXISTS `blocked_contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `senderName` TEXT NOT NULL, `senderPhone` TEXT NOT NULL, `channel` TEXT NOT NULL, `blockedAt` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `activity_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `eventType` TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `follow_up` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `description` TEXT NOT NULL, `followUpDate` TEXT NOT NULL, `done` INTEGER NOT NULL)",
            "CREATE TABLE IF NOT EXISTS `agenda` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `whenEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))",
        )
    }
}
