/*
 * Drives the whole app on screen through AppOnScreen and checks the macro tab. It covers the
 * buttons that change the PC's volume, media and power state, and the action and amount each macro
 * intent carries. It also covers the alert for a refused macro and Wake-on-LAN to kept PCs.
 * signedIn builds a PcLink on net 41 and waits for sign-in, while withoutPc points discovery at
 * net 41 with no PC there. Everything opened is added to open and closed in reverse order after
 * each test, so each screen closes before the link it uses.
 */
package com.qualarex.connect.ui.macro

import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.qualarex.connect.AppOnScreen
import com.qualarex.connect.appRule
import com.qualarex.connect.example.PhoneHost
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.PcLink
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.wake.WakeOnLan
import com.qualarex.connect.wake.WakePc
import java.io.Closeable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.pc.PcConfig
import standin.pc.StandInConfig

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class MacroScreenTest {
    @get:Rule
    val rule = appRule()
    /**
     * Closeables in the order they were opened. tearDown closes the newest first.
     */
    private val open = mutableListOf<Closeable>()

    @After
    fun tearDown() = open.reversed().forEach { it.close() }

    /** The app signed in to the stand-in PC [pc] on net 41. */
    private fun signedIn(pc: PcConfig, configure: (StandInConfig) -> StandInConfig = { it }): Pair<PcLink, AppOnScreen> {
        // Added first, so its PcLink closes after the screen built on its host.
        val link = PcLink(41, listOf(pc), configure = configure).also(open::add)
        val app = AppOnScreen(rule, link.host).also(open::add)
        // Waits through the screen until the service reports that it is connected.
        app.until { TransportService.connectedFlow.value }
        return link to app
    }

    /** The app with no PC to find: discovery goes to net 41, where nothing answers. */
    private fun withoutPc(wifi: Boolean): AppOnScreen {
        val host = PhoneHost().apply { grantPermissions() }
        // Robolectric's phone starts on a Wi-Fi network of its own.
        if (!wifi) shadowOf(host.app.getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
        // Wi-Fi transport with discovery on net 41, where no PC is running in these tests.
        ConnectionSettings.setTransportKind(host.app, ConnectionSettings.KIND_WIFI)
        ConnectionSettings.setDiscoveryAddress(host.app, "127.41.0.1")
        return AppOnScreen(rule, host).also(open::add)
    }

    @Test
    fun buttonsChangeThePcAndPowerAsksFirst() {
        val (link, app) = signedIn(PcConfig(pair = "accept"))
        // Step 7: two presses of "크게" and one of "작게" leave the volume one step of 7 up, at the
        // asserted 57.
        MacroSettings.setVolumeStep(link.app, 7)
        app.tap("매크로", "크게", "크게", "작게", "음소거", "재생/정지", "다음", "다음", "이전", "화면 잠금", "절전")
        // Restart is cancelled, so of the two power buttons only shutdown reaches the PC, and only
        // after its confirm dialog.
        app.tap("다시 시작", "취소", "종료")
        app.waitFor("PC를 종료할까요?")
        app.tap("확인")
        val pc = link.pc("Desk")
        app.until { "shutdown" in pc.powerEvents }
        // Two "다음" presses and one "이전" leave the track at 2. Mute and play/pause were each
        // toggled once and are now true.
        assertEquals(listOf(57, true, true, 2), listOf(pc.volume, pc.muted, pc.playing, pc.track))
        assertEquals(listOf("lock", "sleep", "shutdown"), pc.powerEvents)
    }

    @Test
    fun onlyVolumeStepsCarryTheAmountAndNoPcGivesTheAlert() {
        val app = withoutPc(wifi = true)
        app.tap("매크로")
        // With no PC, each press still starts the service with its macro intent, and these intents
        // are read back below in press order.
        listOf("이전", "재생/정지", "다음", "작게", "음소거", "크게", "화면 잠금", "절전")
            .forEach { rule.onNodeWithText(it).performClick() }
        // nextStartedService takes one intent from the shadow's queue on each call, and null ends
        // the sequence.
        val sent = generateSequence { shadowOf(app.host.app).nextStartedService }.map {
            it.getStringExtra(TransportService.EXTRA_MACRO_ACTION) to it.extras?.get(TransportService.EXTRA_MACRO_AMOUNT)
        }.toList()
        // Only volume up and volume down carry EXTRA_MACRO_AMOUNT, here 4; every other action has
        // none.
        assertEquals(
            listOf("media_prev" to null, "media_play_pause" to null, "media_next" to null, "volume_down" to 4,
                "volume_mute" to null, "volume_up" to 4, "lock" to null, "sleep" to null),
            sent,
        )
        // With the service running and no PC connected, a further press gives the not-connected
        // alert.
        app.tap("크게")
        app.waitFor("PC에 연결되어 있지 않습니다")
    }

    @Test
    fun aMacroThePcRefusesShowsTheAlertWithItsCode() {
        val (link, app) = signedIn(PcConfig(pair = "accept"))
        // An action this PC doesn't know, as an older PC program meets a newer app's.
        link.startService(
            Intent(link.app, TransportService::class.java).setAction(TransportService.ACTION_SEND_MACRO)
                .putExtra(TransportService.EXTRA_MACRO_ACTION, "hibernate"),
        )
        // The alert's title and its code are waited for separately.
        app.waitFor("매크로를 실행하지 못했습니다")
        app.waitFor("(0x0000420001)")
    }

    @Test
    fun wakeSendsToTheKeptPcOrAsksWhichOfSeveral() {
        val (link, app) = signedIn(PcConfig(pair = "accept", wakeWarnings = listOf("BIOS에서 WoL을 켜세요"))) {
            it.copy(wakePort = 9)
        }
        app.tap("매크로", "켜기")
        // With one kept PC, the wake goes straight to Desk, and the PC's wake warning follows as a
        // dialog.
        app.waitFor("Desk에 켜기 신호를 보냈습니다")
        app.waitFor("BIOS에서 WoL을 켜세요")
        app.tap("확인")
        // A second kept PC makes the next press ask which PC to wake.
        WakeOnLan.remember(link.app, WakePc("Den", "02:00:00:00:00:02", null, false, emptyList()))
        app.tap("켜기")
        app.waitFor("어떤 PC를 켤까요?")
        app.tap("Den")
        // Waits for both the toast for Den and the second packet, so the MAC list below is
        // complete.
        app.until { ShadowToast.getTextOfLatestToast() == "Den에 켜기 신호를 보냈습니다" && link.standIn.wakePackets.size == 2 }
        assertEquals(listOf("02:00:00:00:00:01", "02:00:00:00:00:02"), link.standIn.wakePackets.map { it.mac })
    }

    @Test
    fun wakeNeedsWifiAKeptPcAndAGoodMac() {
        val app = withoutPc(wifi = false)
        app.tap("매크로")
        // Without Wi-Fi, the wake button is disabled.
        rule.onNodeWithText("켜기").assertIsNotEnabled()
        app.host.joinWifi()
        val cm = app.host.app.getSystemService(ConnectivityManager::class.java)
        // Joining Wi-Fi does not reach the app's registered network callbacks, so each one is told
        // about the new network here.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.allNetworks.last()) }
        app.tap("켜기")
        rule.onNodeWithText("켜기").assertIsEnabled()
        // With Wi-Fi but no kept PC yet, the press gives this code.
        app.waitFor("(0x0000410002)")
        app.tap("확인")
        // A MAC of five bytes rather than six, so the next wake is refused with a different code.
        WakeOnLan.remember(app.host.app, WakePc("Old", "02:00:00:00:00", null, false, emptyList()))
        app.tap("켜기")
        app.waitFor("(0x0000420003)")
    }
}
