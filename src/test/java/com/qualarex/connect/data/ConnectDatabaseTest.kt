/*
 * Exercises the shortcut DAO of ConnectDatabase, reached through the singleton returned by
 * get(context). After each test the database is closed and the private instance field is set to
 * null, so the next get opens a new one. The migration test writes a raw version-1 file at the
 * database's path before its first get, so Room must migrate that file when it opens it.
 */
package com.qualarex.connect.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.setStatic
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use calls get(context) again and picks up a new instance once
     * closeDatabase has cleared the old one.
     */
    private val dao get() = ConnectDatabase.get(context).shortcutDao()

    @After
    fun closeDatabase() {
        ConnectDatabase.get(context).close()
        setStatic(ConnectDatabase::class.java, "instance", null)
    }

    @Test
    fun observeAllOrdersByPositionThenInsertionOrder() = runBlocking {
        dao.upsertAll(listOf(ShortcutEntity("z.app", "Z", 0), ShortcutEntity("m.app", "M", 1), ShortcutEntity("a.app", "A", 0)))
        // Z and A share position 0 and Z was inserted first, so the order is Z, A, then M at
        // position 1; name order would have put A first.
        assertEquals(listOf("z.app", "a.app", "m.app"), dao.observeAll().first().map { it.packageName })
    }

    @Test
    fun updatesChangeOneRowAndIconlessRowsAreListed() = runBlocking {
        dao.upsertAll(listOf(ShortcutEntity("a.app", "A", 0), ShortcutEntity("b.app", "B", 1)))
        dao.updateLabel("a.app", "Alpha")
        dao.updatePosition("a.app", 5)
        dao.updateIcon("a.app", byteArrayOf(1, 2, 3))
        // a moved to position 5, so b (position 1) comes first; destructuring needs at least two
        // rows.
        val (b, a) = dao.observeAll().first()
        assertEquals(ShortcutEntity("b.app", "B", 1), b)
        assertEquals("Alpha" to 5, a.label to a.position)
        assertArrayEquals(byteArrayOf(1, 2, 3), a.icon)
        // Only b never received an icon.
        assertEquals(listOf("b.app"), dao.identifiersWithoutIcon())
    }

    @Test
    fun versionOneDatabaseMigratesWithNullIcons() = runBlocking {
        // Opening a database by File does not create missing directories, so the databases folder
        // is made first.
        val file = context.getDatabasePath("connect.db").also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE `shortcuts` (`packageName` TEXT NOT NULL, `label` TEXT NOT NULL, " +
                    "`position` INTEGER NOT NULL, PRIMARY KEY(`packageName`))",
            )
            db.execSQL("INSERT INTO shortcuts VALUES ('com.old', 'Old', 3)")
            // The file is marked version 1 and has no icon column; the first DAO call opens it
            // through Room, and the old row must come back with a null icon.
            db.version = 1
        }
        assertEquals(listOf(ShortcutEntity("com.old", "Old", 3, null)), dao.observeAll().first())
        assertEquals(listOf("com.old"), dao.identifiersWithoutIcon())
    }
}
