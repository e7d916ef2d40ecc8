/*
 * Checks ShortcutGridViewModel against the app's Room database. Adding places a new shortcut after
 * the highest position, persistOrder renumbers positions from 0, and a blank rename changes
 * nothing. The screen scope collects vm.shortcuts on the main dispatcher, as a screen would.
 * shownAfter idles the main looper and polls until the view model's state meets a condition.
 */
package com.qualarex.connect.ui.grid

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.data.ConnectDatabase
import com.qualarex.connect.data.ShortcutEntity
import com.qualarex.connect.setStatic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShortcutGridViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm = ShortcutGridViewModel(app)
    /**
     * A collector like the grid screen's. tearDown cancels it before the database is closed.
     */
    private val screen = CoroutineScope(Dispatchers.Main).apply { launch { vm.shortcuts.collect {} } }

    @After
    fun tearDown() {
        screen.cancel()
        ConnectDatabase.get(app).close()
        setStatic(ConnectDatabase::class.java, "instance", null)
    }

    /** What the grid shows once the main looper has run the view model's work: key to position and label. */
    private fun shownAfter(done: (Map<String, Pair<Int, String>>) -> Boolean): Map<String, Pair<Int, String>> {
        // Up to 200 rounds, 10 ms apart (about two seconds), before the test fails with the last
        // state it saw.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            val shown = vm.shortcuts.value.associate { it.packageName to (it.position to it.label) }
            if (done(shown)) return shown
            Thread.sleep(10)
        }
        error("not settled: ${vm.shortcuts.value}")
    }

    @Test
    fun addGoesLastReorderRenumbersAndBlankRenameIsIgnored() {
        val dao = ConnectDatabase.get(app).shortcutDao()
        // Positions 0, 2 and 5 leave gaps. The add below therefore lands at 6, one past the
        // highest, rather than at 3, the row count.
        runBlocking { dao.upsertAll(listOf(ShortcutEntity("a", "A", 0), ShortcutEntity("b", "B", 2), ShortcutEntity("c", "C", 5))) }
        shownAfter { it.size == 3 }
        vm.add("d", "D")
        assertEquals(6 to "D", shownAfter { it.size == 4 }["d"])
        // Saving the reversed list renumbers the positions 0 to 3 in the new order.
        vm.persistOrder(vm.shortcuts.value.reversed())
        assertEquals(listOf("d", "c", "b", "a"), shownAfter { it["a"]?.first == 3 }.keys.toList())
        assertEquals(listOf(0, 1, 2, 3), vm.shortcuts.value.map { it.position })
        val (d, c) = vm.shortcuts.value
        // A name of only whitespace leaves D as it was. Renaming C shows that the view model's
        // writes have run before D is checked.
        vm.rename(d, "  \t ")
        vm.rename(c, "Cee")
        assertEquals(0 to "D", shownAfter { it["c"]?.second == "Cee" }["d"])
    }
}
