/*
 * Renders StatusScreen alone, with no PC, by writing TransportService's connected and status flows
 * directly. It checks three states: not connected, loading, and the dashboard with its number
 * formats. It also checks which GPU fields make the GPU tile appear. The flows are shared static
 * state, so @After resets them for later tests.
 */
package com.qualarex.connect.ui.status

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.onNodeWithText
import com.qualarex.connect.protocol.DiskInfo
import com.qualarex.connect.protocol.StatusUpdateMessage
import com.qualarex.connect.transport.TransportService
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusScreenTest {
    private val rule = createComposeRule()

    // createComposeRule starts a ComponentActivity, which the app's manifest doesn't declare.
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            // Registering the activity must happen before base.evaluate(), because the inner
            // compose rule launches it.
            override fun evaluate() {
                val pm = ApplicationProvider.getApplicationContext<android.app.Application>().packageManager
                shadowOf(pm).addOrUpdateActivity(
                    ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = "com.qualarex.connect" },
                )
                base.evaluate()
            }
        }
    }).around(rule)

    private fun show(connected: Boolean, status: StatusUpdateMessage?) {
        // Both flows are set before setContent so the first composition already sees them.
        TransportService.connectedFlow.value = connected
        TransportService.statusFlow.value = status
        rule.setContent { StatusScreen() }
    }

    private fun has(text: String) = rule.onNodeWithText(text).assertExists()

    @After
    fun resetFlows() {
        TransportService.connectedFlow.value = false
        TransportService.statusFlow.value = null
    }

    @Test
    fun notConnectedShowsErrorEvenWithAStaleStatus() {
        // A status value is present, yet connected = false must still win and hide the dashboard.
        show(false, StatusUpdateMessage(cpuUsagePercent = 1f, ramUsagePercent = 2f))
        has("PC에 연결되어 있지 않습니다")
        rule.onNodeWithText("CPU").assertDoesNotExist()
    }

    @Test
    fun connectedWithoutStatusShowsLoading() {
        show(true, null)
        has("PC 상태를 가져오는 중...")
    }

    @Test
    fun dashboardFormatsPercentSizesRatesAndUptime() {
        // cpu 130 is clamped to "100%", and 99.7 is cut to "99%", not rounded. Uptime 90061 s =
        // 86400 + 3661, which is 1 d 1 h 1 min 1 s, shown as "1d 1h". 1536 / 1024 = "1.5 MB/s",
        // and 800.9 is cut to "800 KB/s". 2000 / 1024 ≈ 1.953 gives "1.95 TB" and 4000 / 1024 ≈
        // 3.906 gives "3.91 TB". 999.9 stays "999 GB", while 1000 / 1024 ≈ 0.977 gives "0.98 TB".
        show(
            true,
            StatusUpdateMessage(
                cpuUsagePercent = 130f, ramUsagePercent = 99.7f, uptimeSec = 90061,
                netDownKbps = 1536f, netUpKbps = 800.9f,
                disks = listOf(DiskInfo("C:", 2000f, 4000f), DiskInfo("D:", 999.9f, 1000f)),
            ),
        )
        listOf("100%", "99%", "1d 1h", "↓ 1.5 MB/s", "↑ 800 KB/s", "1.95 TB", "전체 3.91 TB", "999 GB", "전체 0.98 TB")
            .forEach(::has)
    }

    @Test
    fun gpuTileOnlyWithLoadTemperatureOrName() {
        val base = StatusUpdateMessage(cpuUsagePercent = 10f, ramUsagePercent = 20f)
        // Clock, power and memory figures alone do not bring the tile.
        show(true, base.copy(gpuClockMhz = 1800f, gpuPowerW = 200f, gpuMemUsedMb = 1024f, gpuMemTotalMb = 8192f))
        rule.onNodeWithText("GPU").assertDoesNotExist()
        // Each of load, temperature or name alone does. The flow changes after setContent, so the
        // screen must recompose from it.
        for (gpu in listOf(base.copy(gpuLoadPercent = 55f), base.copy(gpuTempC = 61f), base.copy(gpuName = "RTX"))) {
            TransportService.statusFlow.value = gpu
            has("GPU")
        }
    }
}
