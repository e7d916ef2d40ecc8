/*
 * Drives TransportService and BluetoothTransport over Bluetooth against paired PCs set up by
 * PcLink and PhoneHost. It covers connecting to one PC, many macros sent at once, trying the
 * last-used PC first, searching and offering a choice, the code logged for each failure, and which
 * PCs the search keeps based on their SDP answers. The Compose rule runs inside a RuleChain whose
 * outer rule first registers ComponentActivity with the package manager. Tests store their link or
 * host so tearDown can close the link, stop the service and reset the service state.
 */
package com.qualarex.connect.transport

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.example.PhoneHost
import com.qualarex.connect.example.SdpAnswer
import com.qualarex.connect.example.bluetoothAddress
import com.qualarex.connect.report.ActivityLog
import com.qualarex.connect.security.PairingStore
import com.qualarex.connect.ui.common.ConnectionStatusBar
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.pc.PcConfig

@RunWith(RobolectricTestRunner::class)
class BluetoothConnectTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Not a rule itself; it runs only through the chain below, after the activity has been
     * registered.
     */
    private val rule = createComposeRule()

    // createComposeRule starts a ComponentActivity, which the app's manifest doesn't declare.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Registered under the app's package so the rule can launch it.
                shadowOf(app.packageManager).addOrUpdateActivity(
                    ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = "com.qualarex.connect" },
                )
                // base is the Compose rule wrapped around the test, so the registration comes
                // before both.
                base.evaluate()
            }
        }
    }).around(rule)

    private var link: PcLink? = null
    private var host: PhoneHost? = null

    @After
    fun tearDown() {
        link?.close()
        host?.stopService()
        resetServiceState()
    }

    /** The stand-in's PCs (pairing accepted, one target) paired with the phone over Bluetooth. */
    private fun link(net: Int, vararg names: String) = PcLink(
        net, names.map { PcConfig(name = it, id = "pc-" + it.lowercase(), pair = "accept") }, bluetooth = true,
    ) { it.copy(targetsFile = File.createTempFile("targets", ".tsv").apply { writeText("notepad\tNotepad\ttrue\n") }) }
        .also { link = it }

    /**
     * A null action gives a plain start intent.
     */
    private fun service(action: String? = null) = Intent(app, TransportService::class.java).setAction(action)

    @Test
    fun onePairedPcConnectsPairsAndServesLaunchMacrosAndStatus() {
        val link = link(65, "Desk")
        link.startService()
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        assertEquals("bluetooth", TransportService.connectionKindFlow.value)
        // The accepted pairing left this phone's device ID on the PC.
        assertTrue(PairingStore.deviceId(link.app) in link.pc("Desk").pairedDevices)
        link.startService(service(TransportService.ACTION_SEND_MACRO).putExtra(TransportService.EXTRA_MACRO_ACTION, "volume_up"))
        link.startService(service(TransportService.ACTION_ENQUEUE_LAUNCH).putExtra(TransportService.EXTRA_PACKAGE_NAME, "notepad"))
        link.startService(service(TransportService.ACTION_STATUS_SUBSCRIBE))
        val desk = link.pc("Desk")
        // After one volume_up, one launch and a status subscribe, the PC's volume is expected at
        // 52, its launch list holds only notepad, and a status has reached the app.
        assertTrue(link.runUntil { desk.volume == 52 && desk.launched == listOf("notepad") && TransportService.statusFlow.value != null })
    }

    @Test
    fun macrosSentAtOnceAllArrive() {
        // Each send writes on its own IO thread: a line written in two calls could interleave with another's.
        val link = link(66, "Desk")
        link.startService()
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        // app.startService only queues the intents; deliverServiceIntents then hands all 500 to
        // the service together, so their sends overlap.
        repeat(500) { app.startService(service(TransportService.ACTION_SEND_MACRO).putExtra(TransportService.EXTRA_MACRO_ACTION, "media_next")) }
        link.host.deliverServiceIntents()
        // 501 is expected only if all 500 media_next actions arrived and each advanced the track
        // once.
        assertTrue(link.runUntil { link.pc("Desk").track == 501 })
    }

    @Test
    fun lastConnectedPcIsTriedFirst() {
        val link = link(61, "Desk", "Den")
        // Records Den's address as the last PC, so it should be tried before any search.
        ConnectionSettings.rememberLastPc(link.app, "pc-den", "Den", bluetoothAddress(link.pc("Den").config.address))
        link.startService()
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        assertEquals("Den", TransportService.pcNameFlow.value)
        // Desk received no SDP request, so the app went straight to Den.
        assertEquals(0, shadowOf(link.host.paired.first { it.name == "Desk" }).fetchUuidsWithSdpCount) // no search
    }

    @Test
    fun severalPairedPcsAreSearchedAndTheUserChoosesOne() {
        val link = link(62, "Desk", "Den")
        link.host.joinBluetooth(listOf("Attic" to "127.62.0.9")) // paired, but off
        // With autoAdvance off, the Compose clock moves only through the frames passed to runUntil
        // below.
        rule.mainClock.autoAdvance = false
        rule.setContent { ConnectionStatusBar() }
        link.startService()
        val notifications = shadowOf(link.app.getSystemService(NotificationManager::class.java))
        // While the search runs, both the notification text and the status bar should say the
        // phone is looking for a PC.
        assertTrue(link.host.runUntil(10.0, { rule.mainClock.advanceTimeBy(50) }) {
            notifications.allNotifications.any { "${it.extras.getCharSequence(Notification.EXTRA_TEXT)}".startsWith("Bluetooth로 PC 찾는 중…") } &&
                rule.onAllNodesWithText("PC 찾는 중…", substring = true).fetchSemanticsNodes().isNotEmpty()
        })
        assertTrue(link.runUntil { TransportService.pcChoiceFlow.value != null })
        val choice = TransportService.pcChoiceFlow.value!!
        assertEquals(setOf("Desk", "Den"), choice.map { it.name }.toSet())
        // Connecting to the candidate's id ends the choice.
        TransportService.connectTo(choice.first { it.name == "Den" }.id)
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        assertEquals("Den", TransportService.pcNameFlow.value)
    }

    @Test
    fun failuresLogTheirCodes() {
        // No PcLink here; the host is stored so tearDown stops its service.
        val host = PhoneHost().apply { grantPermissions(); joinBluetooth(emptyList()) }.also { host = it }
        ConnectionSettings.setTransportKind(host.app, ConnectionSettings.KIND_BLUETOOTH)
        fun failsWith(code: String) {
            ActivityLog.add("test", "attempt $code")
            host.app.startService(service())
            // Takes the log lines after the most recent "attempt code" marker and needs one of
            // them to hold the code, so a code logged by an earlier attempt cannot count.
            assertTrue(code, host.runUntil { ActivityLog.recent().takeLastWhile { "attempt $code" !in it }.any { code in it } })
            // Stopping the service lets the next start run a fresh connect.
            host.stopService()
        }
        failsWith("0x0000120003") // no paired PC
        host.joinBluetooth(listOf("Desk" to "127.63.0.2")) // nothing serves it: the PC refuses
        failsWith("0x0000120005")
        host.joinBluetooth(emptyList(), on = false)
        failsWith("0x0000120002")
        shadowOf(host.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        failsWith("0x0000120001")
    }

    /** The PCs the app's search offers to choose from when the paired PCs give these SDP answers. */
    private fun searched(answers: Map<String, SdpAnswer>): Set<String> {
        val host = PhoneHost().apply { grantPermissions() }
        host.joinBluetooth(answers.keys.mapIndexed { i, name -> name to "127.64.0.${i + 2}" })
        host.sdpAnswer = { answers.getValue(it.name) }
        val transport = BluetoothTransport(host.app)
        val result = AtomicReference<Result<Unit>>()
        // runBlocking holds that thread until connect returns; result stays null until then.
        thread { result.set(runBlocking { transport.connect() }) }
        assertTrue(host.runUntil(20.0) { result.get() != null })
        assertEquals(TransportError.ChoiceRequired, result.get().exceptionOrNull())
        return transport.candidates.map { it.name }.toSet()
    }

    @Test
    fun searchKeepsPcsOnlineWithTheConnectService() {
        val reversed = UUID.fromString("fb349b5f-8000-0080-0010-010000eeffc0")
        val serial = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        val answers = mapOf(
            "Fast" to SdpAnswer(acl = false, afterMs = 0), // a fast answer counts as online
            "Linked" to SdpAnswer(acl = true, afterMs = 3000, uuids = listOf(reversed)), // so does a link-up
            "Slow" to SdpAnswer(acl = false, afterMs = 3000),
            "Other" to SdpAnswer(acl = true, afterMs = 0, uuids = listOf(serial)),
        )
        // Slow, answering after 3000 ms without a link, and Other, whose UUID list lacks the one
        // Linked gives, are left out.
        assertEquals(setOf("Fast", "Linked"), searched(answers))
    }

    @Test
    fun emptySearchFallsBackToAllPairedPcs() {
        val none = SdpAnswer(acl = true, afterMs = 0, uuids = emptyList())
        // Both answer with no UUIDs, so neither qualifies and the search offers every paired PC.
        assertEquals(setOf("Desk", "Den"), searched(mapOf("Desk" to none, "Den" to none)))
    }
}
