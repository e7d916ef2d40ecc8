package com.qualarex.connect

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.qualarex.connect.data.ConnectDatabase
import com.qualarex.connect.example.PhoneHost
import com.qualarex.connect.transport.resetServiceState
import com.qualarex.connect.ui.common.AppAlerts
import com.qualarex.connect.wake.WakeOnLan
import com.qualarex.connect.wake.WakePc
import java.io.Closeable
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue

/** A rule for [AppOnScreen], whose composition's coroutines resume on the main thread (see StartApp). */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createEmptyComposeRule(StandardTestDispatcher())

/** The app past onboarding on screen, the phone's part played by [host], used as a user taps it. */
class AppOnScreen(private val rule: ComposeTestRule, val host: PhoneHost) : Closeable {
    private val scenario = run {
        AppPrefs.setOnboardingDone(host.app, true)
        ActivityScenario.launch(MainActivity::class.java)
    }
    private val frames = { rule.mainClock.advanceTimeBy(50) }

    fun run(seconds: Double) = host.run(seconds, frames)

    fun until(seconds: Double = 15.0, done: () -> Boolean) = assertTrue(host.runUntil(seconds, frames, done))

    fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String) = until { has(text) }

    fun tap(vararg texts: String) = texts.forEach {
        waitFor(it)
        assertTrue(host.tap(rule, it, frames))
        run(0.3)
    }

    /** Closes the app and puts back the process-wide state it touched. */
    override fun close() {
        scenario.close()
        host.stopService()
        resetServiceState()
        AppAlerts.current.value = null
        ConnectDatabase.get(host.app).close()
        setStatic(ConnectDatabase::class.java, "instance", null)
        restartSettings()
        setStatic(WakeOnLan::class.java, "loaded", false)
        resetFlow(WakeOnLan::class.java, "_targets", emptyList<WakePc>())
    }
}
