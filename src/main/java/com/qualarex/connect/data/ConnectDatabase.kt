/*
 * Room database holding a single shortcuts table at schema version 2. The companion hands out one
 * instance per process.
 */
package com.qualarex.connect.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ShortcutEntity::class], version = 2, exportSchema = false)
abstract class ConnectDatabase : RoomDatabase() {
    abstract fun shortcutDao(): ShortcutDao

    companion object {
        @Volatile private var instance: ConnectDatabase? = null

        /**
         * Adds a nullable icon column. Existing rows get NULL there, which identifiersWithoutIcon
         * then reports.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE shortcuts ADD COLUMN icon BLOB")
            }
        }

        /**
         * Double-checked locking with a volatile field, so concurrent first calls build only one
         * database. The application context keeps an activity from being held.
         */
        fun get(context: Context): ConnectDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                ConnectDatabase::class.java,
                "connect.db",
            ).addMigrations(MIGRATION_1_2).build().also { instance = it }
        }
    }
}
