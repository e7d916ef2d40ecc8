/*
 * Start example: plays the phone's part so the app runs on this machine under Robolectric (the host).
 * It grants the runtime permissions as a user would, puts the phone on Wi-Fi through Robolectric's
 * network shadows, launches MainActivity, creates TransportService when the app starts it and hands
 * every later service intent to its onStartCommand (as Android does), keeps the main looper running,
 * runs the launch trampoline the app starts (as Android does), taps the texts given as user input,
 * then saves a PNG screenshot and prints the texts on screen and the latest toast.
 * The tests use its PhoneHost for the same part.
 *
 *   mvn -q test -Dtest=StartApp [-Dstart.seconds=5] [-Dstart.transport=wifi|bluetooth]
 *       [-Dstart.discovery=127.0.0.1] [-Dstart.taps="확인으로 진행;매크로"] [-Dstart.png=target/start.png]
 */
package com.qualarex.connect.example

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.MainActivity
import com.qualarex.connect.shortcuts.LaunchTrampolineActivity
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.TransportService
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The phone's part: permissions, network, and Android's handling of the app's service. */
class PhoneHost(val app: Application = ApplicationProvider.getApplicationContext()) {
    var service: ServiceController<TransportService>? = null
        private set
    private var startId = 0

    fun grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
    }

    fun joinWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetwork.newInstance(1)
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
    }

    /** Creates the service on its first start, delivers each start, destroys it when stopped. */
    fun deliverServiceIntents() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent: Intent = shadowApp.nextStartedService ?: break
            val controller = service
                ?: Robolectric.buildService(TransportService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        if (shadowApp.nextStoppedService != null) stopService()
    }

    /** Other activities the app started, for the caller to look at (the host doesn't run them). */
    val startedActivities = mutableListOf<Intent>()

    /** Runs each start of the launch trampoline, and destroys it once it finishes, as Android would; keeps other starts in [startedActivities]. */
    fun deliverActivityIntents() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedActivity ?: break
            if (intent.component?.className == LaunchTrampolineActivity::class.java.name) {
                val trampoline = Robolectric.buildActivity(LaunchTrampolineActivity::class.java, intent).setup()
                if (trampoline.get().isFinishing) trampoline.destroy()
            } else {
                startedActivities += intent
            }
        }
    }

    fun stopService() {
        service?.destroy()
        service = null
    }

    /** Runs the main looper in step with the wall clock, [tick] after each step. */
    fun run(seconds: Double, tick: () -> Unit = {}) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            deliverActivityIntents()
            deliverServiceIntents()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            tick()
            Thread.sleep(50)
        }
    }

    /** Runs until [done] holds or [seconds] pass; true if it held. */
    fun runUntil(seconds: Double = 10.0, tick: () -> Unit = {}, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (!done()) {
            if (System.nanoTime() > end) return false
            run(0.05, tick)
        }
        return true
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    private val host = PhoneHost().apply {
        grantPermissions()
        joinWifi()
        ConnectionSettings.setTransportKind(app, System.getProperty("start.transport", "wifi"))
        ConnectionSettings.setDiscoveryAddress(app, System.getProperty("start.discovery", "127.0.0.1"))
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "5").toDouble()
        val frames = { rule.mainClock.advanceTimeBy(50) }
        host.run(seconds, frames)
        System.getProperty("start.taps", "").split(';').filter { it.isNotBlank() }.forEach { text ->
            println("tap: $text")
            val node = rule.onAllNodesWithText(text)[0]
            runCatching { node.performScrollTo() }
            node.performClick()
            host.run(seconds, frames)
        }
        // The activity's window, then each window above it (dialogs), centred as a dialog is.
        val windows = WindowManagerGlobal.getInstance().windowViews
        val bitmap = Bitmap.createBitmap(windows[0].width, windows[0].height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows.forEachIndexed { i, view ->
            if (i > 0) canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((bitmap.width - view.width) / 2f, (bitmap.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("text: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        host.stopService()
    }
}
