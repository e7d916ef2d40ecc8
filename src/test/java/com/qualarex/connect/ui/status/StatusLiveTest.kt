/*
 * Runs the whole app on a fixed 360x760 dp screen against a PC whose statusIntervalMs is 300.
 * Opening the status tab must make the PC see a subscription and deliver updates to
 * TransportService.statusFlow. The dashboard must then show its section labels and the total RAM
 * from the latest update. Leaving for the macro tab must end the subscription.
 */
package com.qualarex.connect.ui.status

import com.qualarex.connect.AppOnScreen
import com.qualarex.connect.appRule
import com.qualarex.connect.transport.PcLink
import com.qualarex.connect.transport.TransportService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.pc.PcConfig

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class StatusLiveTest {
    @get:Rule
    val rule = appRule()
    private val link = PcLink(41, listOf(PcConfig(pair = "accept"))) { it.copy(statusIntervalMs = 300) }
    private var app: AppOnScreen? = null

    @After
    fun tearDown() {
        // app stays null when AppOnScreen failed to construct; it is closed before the link it
        // runs on.
        app?.close()
        link.close()
    }

    @Test
    fun statusTabSubscribesShowsThePcsFiguresAndUnsubscribesOnLeaving() {
        val app = AppOnScreen(rule, link.host).also { app = it }
        val pc = link.pc("Desk")
        app.until { TransportService.connectedFlow.value }
        app.tap("상태")
        app.until { pc.subscriptionActive && TransportService.statusFlow.value != null }
        val first = TransportService.statusFlow.value!!
        // Waits for a new object (!==), not an equal one, to prove updates keep arriving after the
        // first.
        app.until { TransportService.statusFlow.value !== first }
        val now = TransportService.statusFlow.value!!
        app.run(0.2)
        // "/ ${now.ramTotalGb} GB" must come from the latest update, not the first.
        listOf("CPU", "메모리", "시스템", "가동 시간", "네트워크", "디스크", "/ ${now.ramTotalGb} GB", "전체 ")
            .forEach { assertTrue(it, app.has(it)) }
        app.tap("매크로")
        app.until { !pc.subscriptionActive }
    }
}
