/*
 * Drives the whole app under Robolectric through its compose rule, starting MainActivity for each
 * test with onboarding marked done and permissions granted. Tests that need a PC call connect,
 * which opens a PcLink and keeps it in link so tearDown can close it. runUntil then steps that
 * link's host while advancing the compose clock. tearDown also clears the in-app alert, the
 * Firebase default and the database singleton so no state carries into the next test.
 */
package com.qualarex.connect

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.qualarex.connect.data.ConnectDatabase
import com.qualarex.connect.data.ShortcutEntity
import com.qualarex.connect.example.PhoneHost
import com.qualarex.connect.report.ActivityLog
import com.qualarex.connect.shortcuts.LaunchTrampolineActivity
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.PcLink
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.ui.common.AppAlerts
import com.qualarex.connect.ui.onboarding.PC_DOWNLOAD_URL
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.pc.PcConfig

/** The settings tab's jobs, the app's alerts and onboarding, through the whole app. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    // The Firebase stand-in keeps the first application it saw: let it take this test's one.
    private val app = ApplicationProvider.getApplicationContext<Application>().also {
        // Runs when the field is set, before the rule starts the activity, so the first screen is
        // the main one rather than onboarding.
        PhoneHost(it).grantPermissions()
        AppPrefs.setOnboardingDone(it, true)
        setStatic(FirebaseApp::class.java, "default", null)
    }
    private var link: PcLink? = null

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        link?.close()
        AppAlerts.current.value = null
        restartSettings()
        setStatic(FirebaseApp::class.java, "default", null)
        // Closing and then nulling the static instance field keeps the next test from being handed
        // the closed database through that field.
        ConnectDatabase.get(app).close()
        setStatic(ConnectDatabase::class.java, "instance", null)
    }

    /**
     * Counts matches instead of asserting a single one, so absent or repeated text returns false
     * or true without failing the test.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Matches only a clickable node with exactly this text. Scrolling fails for a node outside a
     * scrollable parent, so that failure is ignored before the click.
     */
    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).run {
        runCatching { performScrollTo() }
        performClick()
    }
    private fun connect(net: Int) = PcLink(net, listOf(PcConfig(name = "Desk", id = "pc-desk", pair = "accept")))
        .also { link = it }
    /**
     * Steps the link's host, moving the compose clock forward 50 ms each step, and fails the test
     * unless host.runUntil reports that done became true.
     */
    private fun runUntil(done: () -> Boolean) =
        assertTrue(link!!.host.runUntil(20.0, { rule.mainClock.advanceTimeBy(50) }, done))

    @Test
    fun statusCardWaySwitchAndFirstPcRow() {
        val link = connect(50)
        tap("설정")
        runUntil { shows("연결됨") && shows("먼저 연결할 PC") }
        rule.onNode(hasText("Desk · Wi-Fi") and hasAnySibling(hasText("연결됨"))).assertExists()

        // A marker entry, so the log check below only counts connect attempts logged after the
        // switch.
        ActivityLog.add("test", "switch")
        tap("Bluetooth")
        // Switching to Bluetooth must drop the Wi-Fi link: the status turns to not connected and
        // Desk has no open connection left.
        runUntil { shows("연결 안 됨") && link.pc("Desk").openConnections == 0 }
        runUntil { ActivityLog.recent().dropWhile { !it.endsWith("switch") }.any { it.endsWith("연결 시도: bluetooth") } }

        tap("Wi-Fi")
        runUntil { shows("연결됨") }
        assertEquals("wifi", TransportService.connectionKindFlow.value)
        // The clear button empties lastPc, which hides the first-PC row.
        tap("해제")
        runUntil { !shows("먼저 연결할 PC") }
        assertNull(ConnectionSettings.lastPc.value)
    }

    @Test
    fun searchTimeShowsWithTwoOrMorePairedPcs() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val pc = { n: Int -> adapter.getRemoteDevice("00:50:00:00:00:0$n") }
        // With one bonded device the estimate line stays hidden, since the card shows it only for
        // more than one.
        shadowOf(adapter).setBondedDevices(setOf(pc(1)))
        tap("설정")
        tap("Bluetooth")
        assertTrue(!shows("페어링된 PC 1대 · PC를 찾는 데 6초 걸립니다"))
        // Going through Wi-Fi and back changes the transport kind, which makes the card compute
        // its estimate again and pick up the second bonded device.
        tap("Wi-Fi")
        shadowOf(adapter).setBondedDevices(setOf(pc(1), pc(2)))
        tap("Bluetooth")
        // With two bonded devices, the card shows the count and the 12-second figure.
        rule.onNodeWithText("페어링된 PC 2대 · PC를 찾는 데 12초 걸립니다").assertExists()
    }

    /** The grid as drawn: dark background, the tile's name without its initial. */
    private fun gridIsDarkWithNamesOnly() {
        val view = rule.activity.window.decorView
        // Drawing the decor view into a bitmap checks real pixels; the centre pixel must have a
        // luminance under 0.1 for the dark theme.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        assertTrue(Color(bitmap.getPixel(view.width / 2, view.height / 2)).luminance() < 0.1f)
        rule.onNodeWithText("Notepad").assertExists()
        // A lone N is the tile's initial, shown in icon style; the name-only style must not draw
        // it.
        rule.onNodeWithText("N").assertDoesNotExist()
    }

    /**
     * Native graphics mode makes view.draw render actual pixels, which the luminance check needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h760dp")
    fun designChangesTheScreensAtOnceAndIsKept() {
        runBlocking { ConnectDatabase.get(app).shortcutDao().upsert(ShortcutEntity("notepad", "Notepad")) }
        // Before any change, the tile shows its initial.
        rule.onNodeWithText("N").assertExists()
        tap("설정")
        // Each text is tapped in turn, and the check that follows expects the grid, with Notepad
        // and no initial, on screen.
        for (choice in listOf("다크", "M", "이름", "바로가기")) tap(choice)
        gridIsDarkWithNamesOnly()

        // Restarting the settings and recreating the activity means the second check only passes
        // if the choices were stored.
        restartSettings()
        rule.activityRule.scenario.recreate()
        gridIsDarkWithNamesOnly()
        tap("설정")
        for (chosen in listOf("다크", "이름")) rule.onNode(hasText(chosen) and isSelected()).assertExists()
        rule.onNodeWithText("M").assertDoesNotExist()
    }

    // At this width a dragged slider value lands just below some stops (4, 7).
    @Test
    @Config(qualifiers = "w340dp-h700dp")
    fun shortcutModeAndVolumeStepAreKeptAndUsed() {
        tap("설정")
        tap("Connect도 열기")
        // Swipes the thumb from the centre to 70% of the track. With valueRange 1..10 that is
        // about 1 + 0.7 × 9 = 7.3, which snaps and rounds to 7, shown as 7%.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performTouchInput { swipe(center, Offset(left + width * 0.7f, centerY)) }
        rule.onNodeWithText("7%").assertExists()
        // Settings are restarted, so the launch and the macro below must read the stored mode and
        // step.
        restartSettings()

        val shortcut = Intent(app, LaunchTrampolineActivity::class.java)
            .putExtra(LaunchTrampolineActivity.EXTRA_PACKAGE_NAME, "notepad")
        // In open-app mode, the trampoline launch also starts MainActivity.
        Robolectric.buildActivity(LaunchTrampolineActivity::class.java, shortcut).create()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        tap("매크로")
        tap("크게")
        // The last started service carries the macro, and its amount must be the stored step of 7.
        val macro = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals("volume_up", macro.getStringExtra(TransportService.EXTRA_MACRO_ACTION))
        assertEquals(7, macro.getIntExtra(TransportService.EXTRA_MACRO_AMOUNT, 0))
    }

    // No screen-size qualifier here: with one, a text field in a dialog never idles (robolectric#8460).
    @Test
    fun helpGuideBugReportAndOnboarding() {
        tap("설정")
        // The guide URL is blank here, so the tap only raises the not-ready toast.
        tap("가이드 영상")
        assertEquals("가이드 영상은 준비 중입니다", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())

        ActivityLog.add("연결", "도움말 테스트")
        tap("버그 제보")
        val field = rule.onNode(hasSetTextAction())
        // Whitespace-only input keeps the send button disabled.
        field.performTextInput("  ")
        rule.onNodeWithText("보내기").assertIsNotEnabled()
        field.performTextInput("0x0000310001")
        tap("보내기")
        // Exactly one document must be written, and its file name is the receipt number shown in
        // the confirmation.
        val doc = File(app.filesDir, "firestore/errors").listFiles()!!.single()
        rule.onNodeWithText("보냈습니다. 접수 번호: ${doc.nameWithoutExtension}").assertExists()
        val sent = JSONObject(doc.readText())
        assertEquals("0x0000310001", sent.getString("userMessage"))
        assertEquals("0.9.38", sent.getString("appVersion"))
        // No PC link is opened in this test, so the report says not connected.
        assertEquals(false, sent.getBoolean("connected"))
        assertTrue(sent.getString("deviceModel").isNotBlank())
        // The log entry added before reporting must appear in the attached recent log.
        assertTrue(sent.getJSONArray("recentLog").toString().contains("도움말 테스트"))

        tap("닫기")
        tap("시작 안내")
        rule.onNodeWithText("Connect 시작하기").assertExists()
    }

    @Test
    fun alertIsADialogOnScreenANotificationOffIt() {
        connect(51)
        val title = "프로그램을 실행하지 못했습니다"
        val text = "PC에 해당 프로그램이 없습니다 (바로가기를 다시 추가하세요)\n(0x0000310001)"
        val launch = { target: Class<*> -> Intent(app, target).putExtra(TransportService.EXTRA_PACKAGE_NAME, "missing") }
        runUntil { TransportService.connectedFlow.value }
        // Asks the service to launch a package named missing, so the failure comes back as an
        // alert.
        app.startService(launch(TransportService::class.java).setAction(TransportService.ACTION_ENQUEUE_LAUNCH))
        // The activity is visible, so the alert appears as a dialog whose text holds the message
        // with the code on its own line.
        runUntil { shows(title) && shows(text) }
        tap("확인")

        // Moving the activity to CREATED takes the app off screen, so the same failure must then
        // come as a notification.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        Robolectric.buildActivity(LaunchTrampolineActivity::class.java, launch(LaunchTrampolineActivity::class.java)).create()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val shown = { notifications.allNotifications.singleOrNull { it.extras.getString(Notification.EXTRA_TITLE) == title } }
        runUntil { shown() != null }
        assertEquals(text, shown()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification path leaves the in-app alert empty.
        assertNull(AppAlerts.current.value)
    }

    @Test
    fun onboardingFollowsTheWayAndTheLinkThenEndsForGood() {
        // Onboarding is reopened with the Bluetooth way chosen, so it offers the Bluetooth pairing
        // step.
        AppPrefs.setOnboardingDone(app, false)
        ConnectionSettings.setTransportKind(app, ConnectionSettings.KIND_BLUETOOTH)
        // Drains the started activities and returns the last one, so each check sees the intent
        // from the latest tap.
        val opened = { generateSequence { shadowOf(app).nextStartedActivity }.last() }
        tap("설정")
        tap("시작 안내")
        tap("Bluetooth 설정에서 PC 페어링")
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, opened().action)
        tap("PC 다운로드 페이지 열기")
        assertEquals(PC_DOWNLOAD_URL, opened().dataString)
        rule.onNodeWithText("확인으로 진행").assertExists()

        // Once a PC link comes up, onboarding must show the Wi-Fi hint and the connected PC's
        // name.
        connect(52)
        rule.onNodeWithText("같은 Wi-Fi(LAN)에 있으면 추가 설정 없이 자동으로 찾습니다.").assertExists()
        runUntil { shows("PC와 연결됨: Desk") }
        tap("완료")
        // Finishing closes onboarding and stores it as done.
        rule.onNodeWithText("Connect 시작하기").assertDoesNotExist()
        assertTrue(AppPrefs.isOnboardingDone(app))
    }
}
