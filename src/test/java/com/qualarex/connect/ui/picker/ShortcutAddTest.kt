/*
 * Runs MainActivity under Robolectric against the PC that `link` provides, and walks from the
 * first screen into the shortcut picker. The test checks the not-connected notice and waits for
 * the connection and the program list. It then filters by search, picks Notepad, and checks that
 * the saved shortcut row holds exactly the bytes of stubs/pc/notepad.png and that the tile shows.
 * Cleanup lives in an outer rule so it runs after the compose rule is done.
 */
package com.qualarex.connect.ui.picker

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.qualarex.connect.MainActivity
import com.qualarex.connect.data.ConnectDatabase
import com.qualarex.connect.setStatic
import com.qualarex.connect.transport.PcLink
import com.qualarex.connect.transport.TransportService
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import standin.pc.PcConfig

@RunWith(RobolectricTestRunner::class)
class ShortcutAddTest {
    /**
     * The lambda swaps in stubs/pc/targets.tsv as targetsFile, the file this PC's program list and
     * icons come from.
     */
    private val link = PcLink(34, listOf(PcConfig(pair = "accept"))) { it.copy(targetsFile = File("stubs/pc/targets.tsv")) }
    private val rule = createAndroidComposeRule<MainActivity>()

    // The database is closed once the activity (and the view model on it) is gone.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            // The finally runs whether the test passes or fails. Clearing `instance` last means
            // the next test's ConnectDatabase.get cannot hand back the database closed here.
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                link.close()
                ConnectDatabase.get(link.app).close()
                setStatic(ConnectDatabase::class.java, "instance", null)
            }
        }
    }).around(rule)

    /**
     * Fails the test when link.host.runUntil gives false. Each tick moves the compose clock 50 ms,
     * so animations and delays advance along with the PC.
     */
    private fun runUntil(done: () -> Boolean) =
        assertTrue(link.host.runUntil(15.0, tick = { rule.mainClock.advanceTimeBy(50) }, done = done))

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Unlike onNodeWithText, this does not assert: zero matches give false and several give true,
     * so it can serve as a polling condition.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun pickerListsThePcProgramsFiltersAndAddsTheTileWithItsIcon() {
        tap("확인으로 진행")
        tap("+")
        rule.onNodeWithText("PC에 연결되어 있지 않습니다", substring = true).assertExists()
        // The picker must first show the not-connected notice, then fill in once both the flow and
        // the list agree.
        runUntil { TransportService.connectedFlow.value && shown("Calculator") }
        // The uppercase query still keeps "Notepad" and drops "Calculator", so the filter ignores
        // case.
        rule.onNodeWithText("검색").performTextInput("NOTE")
        rule.onNodeWithText("Calculator").assertDoesNotExist()
        tap("Notepad")
        val dao = ConnectDatabase.get(link.app).shortcutDao()
        // singleOrNull is null while there are zero or several rows, so this waits for exactly one
        // row whose icon has arrived.
        runUntil { runBlocking { dao.observeAll().first() }.singleOrNull()?.icon != null }
        assertArrayEquals(File("stubs/pc/notepad.png").readBytes(), runBlocking { dao.observeAll().first() }.single().icon)
        rule.onNodeWithContentDescription("Notepad").assertExists()
    }
}
