package com.qualarex.connect.transport

import com.qualarex.connect.security.PairingStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.pc.PcConfig

@RunWith(RobolectricTestRunner::class)
class WifiConnectTest {
    private var link: PcLink? = null

    @After
    fun tearDown() {
        link?.close()
    }

    @Test
    fun firstConnectPairsThenSignsIn() {
        val link = PcLink(11, listOf(PcConfig(name = "Desk", id = "pc-desk", pair = "accept"))).also { this.link = it }
        link.startService()
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        assertEquals("Desk", TransportService.pcNameFlow.value)
        assertEquals("wifi", TransportService.connectionKindFlow.value)
        assertTrue(PairingStore.deviceId(link.app) in link.pc("Desk")!!.pairedDevices)
    }
}
