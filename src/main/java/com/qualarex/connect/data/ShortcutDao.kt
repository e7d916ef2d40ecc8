/*
 * Data access for the shortcuts table. observeAll streams the ordered list and emits again after
 * changes. The upserts insert a row, or replace it when its packageName already exists. The update
 * queries change one column of the row whose packageName matches, and do nothing when no row
 * matches.
 */
package com.qualarex.connect.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface ShortcutDao {
    /**
     * Rows that share a position fall back to rowid order, so the list order stays stable.
     */
    @Query("SELECT * FROM shortcuts ORDER BY position, rowid")
    fun observeAll(): Flow<List<ShortcutEntity>>

    @Upsert
    suspend fun upsertAll(entities: List<ShortcutEntity>)

    @Upsert
    suspend fun upsert(entity: ShortcutEntity)

    @Delete
    suspend fun delete(entity: ShortcutEntity)

    @Query("UPDATE shortcuts SET icon = :icon WHERE packageName = :identifier")
    suspend fun updateIcon(identifier: String, icon: ByteArray)

    @Query("UPDATE shortcuts SET label = :label WHERE packageName = :identifier")
    suspend fun updateLabel(identifier: String, label: String)

    @Query("UPDATE shortcuts SET position = :position WHERE packageName = :identifier")
    suspend fun updatePosition(identifier: String, position: Int)

    /**
     * Lists the keys whose icon is still missing, including rows carried over by the version 2
     * migration.
     */
    @Query("SELECT packageName FROM shortcuts WHERE icon IS NULL")
    suspend fun identifiersWithoutIcon(): List<String>
}
