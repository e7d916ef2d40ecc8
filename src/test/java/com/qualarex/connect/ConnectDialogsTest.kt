/*
 * Drives MainActivity under Robolectric against PCs built by PcLink, and checks what a user sees
 * while connecting: the choice among several PCs, the pairing code and its confirmation, rejection
 * and retry, and the two version notices. Each test first builds its link through link(), which
 * keeps it for tearDown to close. runUntil then steps link.host while moving the Compose main
 * clock 50 ms a frame, and fails if the condition is still false after 15 seconds. The init block
 * grants permissions and marks onboarding done before the rule below is created.
 */
package com.qualarex.connect

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.qualarex.connect.example.PhoneHost
import com.qualarex.connect.transport.PcLink
import com.qualarex.connect.transport.TransportService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.pc.PcConfig

/** The connect jobs the user sees and taps, through the whole app against the stand-in PC. */
@RunWith(RobolectricTestRunner::class)
class ConnectDialogsTest {
    /**
     * Property initializers and init blocks run in declaration order, so this runs before the
     * rule's initializer and before JUnit launches the activity.
     */
    init {
        // Before MainActivity starts: with the permissions it starts the service at once, and the
        // status bar shows on the shortcut grid.
        PhoneHost().apply { grantPermissions(); AppPrefs.setOnboardingDone(app, true) }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Every test must call link() first; otherwise tearDown reads an unset lateinit field and
     * throws.
     */
    private lateinit var link: PcLink

    @After
    fun tearDown() {
        link.close()
    }

    /**
     * Collects the PcConfigs into a list for PcLink and stores the new link in the field that
     * tearDown closes.
     */
    private fun link(net: Int, vararg pcs: PcConfig) = PcLink(net, pcs.toList()).also { link = it }

    /**
     * Each frame advances the Compose clock 50 ms so the UI recomposes between host steps; the
     * assertion fails if done never turns true within 15 seconds.
     */
    private fun runUntil(done: () -> Boolean) =
        assertTrue(link.host.runUntil(15.0, { rule.mainClock.advanceTimeBy(50) }, done))

    /**
     * Substring matching lets "Den · Wi-Fi" match inside a longer status line; it returns a
     * Boolean rather than asserting, so runUntil can poll it.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * onNodeWithText requires exactly one matching node, so the tap fails if the text is missing
     * or appears twice.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    @Test
    fun severalPcsGiveTheChoiceAndTheChosenPcConnects() {
        link(26, PcConfig(name = "Desk", id = "pc-desk", pair = "accept"), PcConfig(name = "Den", id = "pc-den", pair = "accept"))
        // Both PCs accept pairing, so the app cannot pick one itself and shows the choice dialog.
        runUntil { shows("PC 선택") }
        tap("Den")
        tap("연결")
        runUntil { shows("Den · Wi-Fi") }
    }

    @Test
    fun firstConnectShowsTheCodeOfThePcThenItsName() {
        // pair = "console" keeps the pairing request pending on the PC until answerPairing is
        // called.
        val desk = link(27, PcConfig(pair = "console")).pc("Desk")
        runUntil { desk.pendingPairing != null && shows("PC 연결 확인") }
        val code = desk.pendingPairing!!.code
        // The dialog shows the code split after its third character; for example "123456" appears
        // as "123 456".
        rule.onNodeWithText(code.take(3) + " " + code.drop(3)).assertExists()
        desk.answerPairing(true)
        runUntil { shows("Desk · Wi-Fi") }
        // Reads the notification posted with id 1 and expects its text to name the PC and the
        // Wi-Fi transport.
        val notification = shadowOf(link.app.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals("Desk에 연결됨 (Wi-Fi)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun dismissingTheCodeDialogRejectsAndStopsTheService() {
        val desk = link(28, PcConfig(pair = "console")).pc("Desk")
        runUntil { shows("PC 연결 확인") }
        // Pressing back dismisses the code dialog; the app is expected to withdraw the request and
        // stop the service.
        link.host.pressBack()
        runUntil { link.host.service == null && desk.pendingPairing == null }
        assertFalse(shows("PC 연결 확인"))
    }

    @Test
    fun rejectionShowsTheFailureAndRetryAsksAgain() {
        val desk = link(29, PcConfig(pair = "console")).pc("Desk")
        runUntil { desk.pendingPairing != null }
        desk.answerPairing(false)
        // After the PC says no, the failure text and the retry button show.
        runUntil { shows("PC에서 연결을 거부했습니다") }
        tap("다시 요청")
        runUntil { desk.pendingPairing != null }
        desk.answerPairing(true)
        runUntil { TransportService.connectedFlow.value }
    }

    @Test
    fun olderPcGivesThePcUpdateNotice() {
        // A PC that reports version 0.9.30 is expected to be too old for this app.
        link(21, PcConfig(pair = "accept", pcVersion = "0.9.30"))
        runUntil { shows("PC 업데이트 필요") }
    }

    @Test
    fun pcNeedingANewerAppGivesTheAppUpdateDialog() {
        // The PC asks for phone version 0.9.40 or newer, which the app is expected not to meet.
        link(22, PcConfig(pair = "accept", minPhoneVersion = "0.9.40"))
        runUntil { shows("앱 업데이트 필요") }
    }
}
