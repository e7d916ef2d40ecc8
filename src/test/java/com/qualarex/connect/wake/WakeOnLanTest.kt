/*
 * Tests WakeOnLan under Robolectric in three areas. The first is magic-packet building and MAC
 * parsing. The second is a real UDP send received on loopback port 9. The third is the remembered
 * target list, which keeps one entry per MAC and comes back after a reload. WakeOnLan keeps its
 * state in static fields; restart() resets `loaded` and `_targets` after each test, and also
 * mid-test to act like a fresh start.
 */
package com.qualarex.connect.wake

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.resetFlow
import com.qualarex.connect.setStatic
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakeOnLanTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val mac = byteArrayOf(0x01, 0x23, 0x45, 0x67, 0x89.toByte(), 0xAB.toByte())
    /**
     * 6 bytes of 0xFF plus 16 copies of the 6-byte MAC: 6 + 96 = 102 bytes.
     */
    private val expected = ByteArray(6) { 0xFF.toByte() } + (1..16).flatMap { mac.toList() }

    @After
    fun forgetTargets() = restart()

    private fun restart() {
        setStatic(WakeOnLan::class.java, "loaded", false)
        resetFlow(WakeOnLan::class.java, "_targets", emptyList<WakePc>())
    }

    private fun pc(name: String, mac: String, address: String? = null) = WakePc(name, mac, address, false, emptyList())

    @Test
    fun magicPacketIsSixFfThenMacSixteenTimes() {
        assertArrayEquals(expected, WakeOnLan.magicPacket("01-23-45-67-89-ab"))
        assertArrayEquals(expected, WakeOnLan.magicPacket("01:23:45:67:89:AB"))
        // The bad inputs are five octets, no separators, non-hex digits, and seven octets. send
        // must report these as a failed Result rather than throw.
        for (bad in listOf("01:23:45:67:89", "0123456789AB", "01:23:45:67:89:ZZ", "1:23:45:67:89:AB:CD")) {
            assertTrue(bad, runCatching { WakeOnLan.magicPacket(bad) }.isFailure)
            assertTrue(bad, runBlocking { WakeOnLan.send(context, pc("PC", bad, "127.0.0.1")) }.isFailure)
        }
    }

    @Test
    fun sendDeliversThePacketToPortNineOfTheBroadcastAddress() {
        DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9)).use { socket ->
            socket.soTimeout = 5000
            val result = runBlocking { WakeOnLan.send(context, pc("Desk", "01:23:45:67:89:AB", "127.0.0.1")) }
            assertTrue(result.toString(), result.isSuccess)
            val received = DatagramPacket(ByteArray(200), 200).also(socket::receive)
            assertArrayEquals(expected, received.data.copyOf(received.length))
        }
    }

    @Test
    fun rememberKeepsOneEntryPerPcAndSurvivesReload() {
        WakeOnLan.remember(context, pc("Desk", "01:23:45:67:89:AB"))
        WakeOnLan.remember(context, pc("Laptop", "AA-BB-CC-DD-EE-FF"))
        // "Desk 2" has Desk's MAC in lowercase with a new name, so it replaces Desk; matching is
        // by MAC, ignoring case. The replaced entry goes to the end, after Laptop.
        WakeOnLan.remember(context, pc("Desk 2", "01:23:45:67:89:ab", "192.168.0.255"))
        val kept = listOf(pc("Laptop", "AA-BB-CC-DD-EE-FF"), pc("Desk 2", "01:23:45:67:89:ab", "192.168.0.255"))
        assertEquals(kept, WakeOnLan.targets.value)
        // With memory cleared, load must rebuild the same list from what remember stored through
        // the context.
        restart()
        WakeOnLan.load(context)
        assertEquals(kept, WakeOnLan.targets.value)
    }
}
