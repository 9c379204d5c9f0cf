package com.pritevo.app.memory

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface PersonDao {
    /**
     * IGNORE: inserting an existing id keeps the stored row and raises no error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(person: Person)

    @Update
    suspend fun update(person: Person)

    /**
     * Without ORDER BY, duplicate normalized names return an unspecified one of them.
     */
    @Query("SELECT * FROM person WHERE normalizedName = :normalizedName LIMIT 1")
    suspend fun findByNormalizedName(normalizedName: String): Person?

    @Query("SELECT * FROM person WHERE id = :id")
    suspend fun findById(id: String): Person?

    @Query("SELECT * FROM person ORDER BY createdAt ASC")
    suspend fun all(): List<Person>

    /**
     * Verwijder de persoonslaag alleen als er geen geheugendrager meer naar
     * verwijst — verdwijnt de laatste feit, dan hoort de persoonslaag mee te
     * verdwijnen.
     */
    @Query(
        "DELETE FROM person WHERE id = :personId " +
            "AND NOT EXISTS (SELECT 1 FROM canonical_memory WHERE personId = :personId " +
            "AND status IN ('ACTIVE', 'SUPERSEDED'))",
    )
    /**
     * Rows with any status other than ACTIVE or SUPERSEDED do not keep the person.
     */
    suspend fun deleteIfUnreferenced(personId: String)
}
