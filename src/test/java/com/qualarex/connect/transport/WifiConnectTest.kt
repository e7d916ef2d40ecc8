/*
 * Drives TransportService over Wi-Fi against a single PcStandIn PC and checks each way of signing
 * in. The cases are first-time pairing, signing in with a key both sides kept, and re-pairing when
 * the PC's key is missing or different. They also cover a PC that gives a wrong proof, a pairing
 * that times out, and reconnecting after the PC goes away. Each test makes its PcLink through
 * link() on a net number no other test uses, and tearDown closes it. The service reports through
 * TransportService's static flows and its notifications, which the tests poll with runUntil.
 */
package com.qualarex.connect.transport

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.qualarex.connect.security.PairingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.pc.PcConfig
import standin.pc.PcStandIn

@RunWith(RobolectricTestRunner::class)
class WifiConnectTest {
    /**
     * Null until link() runs. tearDown closes it only if it was set.
     */
    private var link: PcLink? = null

    @After
    fun tearDown() {
        link?.close()
    }

    /**
     * The configure hook sets pairTimeoutMs, a minute by default. This lets a test make an
     * unanswered pairing fail within 300 ms.
     */
    private fun link(net: Int, pc: PcConfig, timeoutMs: Long = 60_000) =
        PcLink(net, listOf(pc)) { it.copy(pairTimeoutMs = timeoutMs) }.also { link = it }

    /** The text of the service's notification (1) or of an alert shown as one (2). */
    private fun PcLink.notice(id: Int = 1, field: String = Notification.EXTRA_TEXT) =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(field)?.toString()

    /**
     * The phone's id as PairingStore holds it. The PC files the phone's key under this id.
     */
    private fun PcLink.deviceId() = PairingStore.deviceId(app)

    @Test
    fun firstConnectPairsThenSignsIn() {
        val link = link(11, PcConfig(pair = "accept"))
        link.startService()
        // Polls for up to 15 seconds, the PcLink default.
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        assertEquals("Desk", TransportService.pcNameFlow.value)
        assertEquals("wifi", TransportService.connectionKindFlow.value)
        assertTrue(link.deviceId() in link.pc("Desk").pairedDevices)
    }

    @Test
    fun macrosSentAtOnceAllArrive() {
        // Each send writes on its own IO thread: a line written in two calls could interleave with another's.
        val link = link(19, PcConfig(pair = "accept"))
        link.startService()
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        val macro = Intent(link.app, TransportService::class.java).setAction(TransportService.ACTION_SEND_MACRO)
            .putExtra(TransportService.EXTRA_MACRO_ACTION, "media_next")
        // All 500 intents queue on the service before any is delivered, and deliverServiceIntents
        // then hands them over together.
        repeat(500) { link.app.startService(macro) }
        link.host.deliverServiceIntents()
        // A track of 501 after 500 next-track macros means each macro reached the PC exactly once
        // and none was lost or garbled.
        assertTrue(link.runUntil { link.pc("Desk").track == 501 })
    }

    @Test
    fun laterConnectSignsInWithTheKeptKey() {
        // A PC that rejects every pairing request: only the kept key can sign in.
        val link = link(21, PcConfig(pair = "reject"))
        // The bytes 0 to 31, given to both sides: the PC under the phone's id, and the phone under
        // "pc-desk".
        val key = ByteArray(32) { it.toByte() }
        link.pc("Desk").rememberDevice(link.deviceId(), key)
        PairingStore.saveKey(link.app, "pc-desk", key)
        link.startService()
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        assertEquals("Desk에 연결됨 (Wi-Fi)", link.notice())
    }

    @Test
    fun pcThatForgotThePhoneOrHoldsAnotherKeyMakesItPairAgain() {
        val link = link(22, PcConfig(pair = "accept"))
        val desk = link.pc("Desk")
        PairingStore.saveKey(link.app, "pc-desk", ByteArray(32) { 1 })
        // unknown_device: the PC has no key for the phone; bad_proof: it has another one.
        for (pcKey in listOf(null, ByteArray(32) { 2 })) {
            // In the first round (null) the PC has no key for the phone. In the second it holds a
            // key of twos, which differs from the phone's key of ones.
            pcKey?.let { desk.rememberDevice(link.deviceId(), it) }
            link.startService()
            assertTrue(link.runUntil { TransportService.connectedFlow.value })
            // After the re-pairing, the phone's kept key must equal the one the PC now holds.
            val kept = PairingStore.keyFor(link.app, "pc-desk")!!
            assertTrue(kept.contentEquals(desk.keyFor(link.deviceId())))
            // In the first round the new key must differ from the phone's old key of ones; in the
            // second, from the PC's old key of twos.
            assertFalse(kept.contentEquals(pcKey ?: ByteArray(32) { 1 }))
            // Stopping the service and clearing its flows makes the next round a fresh connect.
            link.host.stopService()
            resetServiceState()
        }
    }

    @Test
    fun pcWithAWrongProofGivesTheAlertAndTheLinkDrops() {
        // With wrongProof, the PC answers with a proof that does not check out. The app should
        // then alert and drop the connection.
        val link = link(23, PcConfig(pair = "accept", wrongProof = true))
        link.startService()
        // An alert shown while the app is off screen goes out as notification 2, checked here by
        // its title.
        assertTrue(link.runUntil { link.notice(2, Notification.EXTRA_TITLE) == "PC 인증 실패" })
        // The PC's openConnections reaching 0 shows that the phone closed the link.
        assertTrue(link.runUntil { link.pc("Desk").openConnections == 0 })
        assertFalse(TransportService.connectedFlow.value)
    }

    @Test
    fun pairingTimeoutShowsTheFailure() {
        // With "none", the PC never answers the pairing. The 300 ms timeout ends the wait quickly,
        // while the message still names the one-minute limit.
        val link = link(24, PcConfig(pair = "none"), timeoutMs = 300)
        link.startService()
        assertTrue(link.runUntil { TransportService.pairingFlow.value is PairingState.Failed })
        assertEquals("PC에서 1분 안에 허용하지 않았습니다", (TransportService.pairingFlow.value as PairingState.Failed).message)
    }

    @Test
    fun whenThePcGoesAwayTheAppReconnectsWithGrowingDelays() {
        val link = link(25, PcConfig(pair = "accept"))
        link.startService()
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        // Once the PC is gone, the service retries, and its notification shows each retry delay: 2
        // seconds, then 4.
        link.standIn.close()
        assertTrue(link.runUntil { link.notice() == "PC를 찾지 못함 — 2초 후 다시 시도" })
        assertTrue(link.runUntil { link.notice() == "PC를 찾지 못함 — 4초 후 다시 시도" })
        // The PC is back, with the phone's key kept.
        PcStandIn(link.standIn.config).start().use {
            // 20 seconds rather than the default 15, which leaves room for the next, longer retry
            // delay.
            assertTrue(link.runUntil(20.0) { TransportService.connectedFlow.value })
        }
    }
}
