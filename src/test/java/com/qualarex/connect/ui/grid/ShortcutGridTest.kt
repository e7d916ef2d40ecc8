/*
 * Tests the Compose shortcut grid under Robolectric: a tap launches the shortcut on the PC, the
 * long-press menu renames, deletes and pins, and a drag after a long press reorders tiles. show()
 * seeds the shortcut table through the DAO, optionally signs in to a PcStandIn PC first, and sets
 * the screen's content. labels() reads back what the view model saved. The RuleChain wraps the
 * compose rule, so cleanup runs after the compose activity is gone. Cleanup closes the link,
 * restores the shortcut mode, closes the database and clears its singleton. runHost advances the
 * compose clock on each host tick while it waits on the PC.
 */
package com.qualarex.connect.ui.grid

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ShortcutManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.MainActivity
import com.qualarex.connect.data.ConnectDatabase
import com.qualarex.connect.data.ShortcutEntity
import com.qualarex.connect.setStatic
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.PcLink
import com.qualarex.connect.transport.TransportService
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.pc.PcConfig

@RunWith(RobolectricTestRunner::class)
class ShortcutGridTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use goes through ConnectDatabase.get and reaches the instance the current
     * test opened.
     */
    private val dao get() = ConnectDatabase.get(app).shortcutDao()
    private val rule = createComposeRule()
    /**
     * Set only by show() when it is given a net. Tests without a PC leave it null, and the
     * cleanup's close is then skipped.
     */
    private var link: PcLink? = null

    // createComposeRule starts a ComponentActivity, which the app's manifest doesn't declare. What the
    // test used is put back once that activity (and the view model on the database) is gone.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Registers ComponentActivity with the shadow package manager so Robolectric can
                // start the compose rule's activity.
                shadowOf(app.packageManager).addOrUpdateActivity(
                    ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName },
                )
                try {
                    base.evaluate()
                } finally {
                    link?.close()
                    // Sets the mode back to run-only, since the pin test switches it to open-app
                    // and later tests must not inherit that.
                    ConnectionSettings.setShortcutMode(app, ConnectionSettings.SHORTCUT_RUN_ONLY)
                    ConnectDatabase.get(app).close()
                    // Clearing the static instance makes the next ConnectDatabase.get open a new
                    // database.
                    setStatic(ConnectDatabase::class.java, "instance", null)
                }
            }
        }
    }).around(rule)

    /** The grid with [labels] (ids in lower case), against the stand-in on [net] if given. */
    private fun show(vararg labels: String, net: Int? = null) {
        if (net != null) {
            // The targets file gives the PC the list of programs that the launch tests start.
            link = PcLink(net, listOf(PcConfig(pair = "accept"))) { it.copy(targetsFile = File("stubs/pc/targets.tsv")) }
            link!!.startService()
            // The grid is only set up after sign-in, so a tap reaches a connected service.
            assertTrue(runHost { TransportService.connectedFlow.value })
        }
        // Each label's lower-case form becomes its id and its index becomes its position; for
        // example, "Notepad" becomes id "notepad" at position 0.
        runBlocking { dao.upsertAll(labels.mapIndexed { i, l -> ShortcutEntity(l.lowercase(), l, i) }) }
        rule.setContent { ShortcutGridScreen(onAddClick = {}) }
        // Waits until the last label is drawn, which happens once the DAO rows have reached the
        // view model.
        rule.waitUntil { rule.onAllNodes(hasText(labels.last())).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun runHost(done: () -> Boolean) =
        link!!.host.runUntil(15.0, tick = { rule.mainClock.advanceTimeBy(50) }, done = done)

    /** The saved labels, once the main looper has run the view model's writes (they resume there). */
    private fun labels(): List<String> {
        shadowOf(Looper.getMainLooper()).idle()
        return runBlocking { dao.observeAll().first().map { it.label } }
    }

    /** A long press on [label] (a move lets it fire before the up), dragged [tiles] right in [steps] moves. */
    private fun hold(label: String, tiles: Float = 0f, steps: Int = 1) = rule.onNodeWithText(label).performTouchInput {
        down(center)
        // A zero-length move, held for the long-press timeout plus 100 ms, keeps the finger down
        // past the timeout.
        moveBy(Offset.Zero, delayMillis = viewConfiguration.longPressTimeoutMillis + 100)
        // The distance is in tile widths: each step moves tiles/steps of the node's width. For
        // example, 1.3 tiles over 13 steps is 0.1 of a width per move.
        if (tiles != 0f) repeat(steps) { moveBy(Offset(tiles / steps * width, 0f)) }
        up()
    }

    @Test
    fun tapLaunchesOnThePcAndShowsTheToast() {
        show("Notepad", net = 32)
        rule.onNodeWithText("Notepad").performClick()
        // Both the PC's launch list and the toast naming the label must show the launch.
        assertTrue(runHost { "notepad" in link!!.pc("Desk").launched && ShadowToast.showedToast("PC에서 Notepad 실행 중...") })
    }

    @Test
    fun longPressMenuRenamesTrimmedAndDeletes() {
        show("Alpha", "Beta")
        rule.onNodeWithText("A").assertExists() // no icon: the first letter
        hold("Alpha")
        rule.onNodeWithText("이름 변경").performClick()
        val field = rule.onNodeWithText("새 이름")
        field.assertTextContains("Alpha")
        field.performTextClearance()
        // With the field empty, the confirm button is disabled, so a blank name cannot be saved.
        rule.onNodeWithText("확인").assertIsNotEnabled()
        // Spaces before and after the name check that the save trims it to "Omega".
        field.performTextInput("  Omega ")
        rule.onNodeWithText("확인").performClick()
        // The renamed tile keeps Alpha's position, so Omega stays first.
        rule.waitUntil { labels() == listOf("Omega", "Beta") }
        hold("Beta")
        rule.onNodeWithText("삭제").performClick()
        rule.waitUntil { labels() == listOf("Omega") }
        // Checked last, after both long presses, so neither one started an activity.
        assertNull(shadowOf(app).nextStartedActivity) // a long press launches nothing
    }

    @Test
    fun dragAfterLongPressReordersAndSaves() {
        show("Alpha", "Beta", "Gamma")
        // A one-tile drag to the right moves Alpha past Beta.
        hold("Alpha", tiles = 1f)
        rule.waitUntil { labels() == listOf("Beta", "Alpha", "Gamma") }
        // A slow drag of 1.3 tiles passes one slot: the tile stays under the finger.
        hold("Beta", tiles = 1.3f, steps = 13)
        rule.waitUntil { labels() == listOf("Alpha", "Beta", "Gamma") }
    }

    /** The menu's pin, then the pinned shortcut as the home screen starts it: launched, and the app opened. */
    @Test
    fun pinnedShortcutLaunchesThroughTheTrampolineAndOpensTheApp() {
        show("Notepad", net = 33)
        // In open-app mode, launching the pinned shortcut also brings MainActivity up.
        ConnectionSettings.setShortcutMode(app, ConnectionSettings.SHORTCUT_OPEN_APP)
        hold("Notepad")
        rule.onNodeWithText("홈 화면에 추가").performClick()
        // single() also asserts that the pin made exactly one shortcut.
        val pinned = app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("Notepad", pinned.shortLabel)
        // NEW_TASK is needed because the shortcut is started from the application context rather
        // than from an activity.
        app.startActivity(pinned.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        assertTrue(runHost { "notepad" in link!!.pc("Desk").launched })
        // The trampoline starts exactly one activity through the host, and that activity is
        // MainActivity.
        assertEquals(MainActivity::class.java.name, link!!.host.startedActivities.single().component?.className)
    }
}
