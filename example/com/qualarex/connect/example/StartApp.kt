/*
 * Start example: plays the phone's part so the app runs on this machine under Robolectric (the host).
 * It grants the runtime permissions as a user would, puts the phone on Wi-Fi through Robolectric's
 * network shadows, turns Bluetooth on with the given PCs paired (Bluetooth shadows; each RFCOMM socket
 * is carried to the PC's stand-in over TCP), launches MainActivity, creates TransportService when the
 * app starts it and hands every later service intent to its onStartCommand (as Android does), runs the
 * launch trampoline the app starts (as Android does), keeps the main looper running, taps the texts
 * given as user input (each the clickable node with that text, scrolled into view), then saves a PNG
 * screenshot and prints the texts on screen, the latest toast, the notification, the other activities
 * the app asked to open and the app's recent activity log.
 * The tests use its PhoneHost for the same part.
 *
 *   mvn -q test -Dtest=StartApp [-Dstart.seconds=5] [-Dstart.transport=wifi|bluetooth]
 *       [-Dstart.discovery=127.0.0.1] [-Dstart.taps="확인으로 진행;매크로"] [-Dstart.png=target/start.png]
 *       [-Dstart.pcs="Desk@127.0.0.2,Den@127.0.0.3"] [-Dstart.bluetooth=on|off|denied]
 *   (a tap of "<back>" presses the back key)
 */
package com.qualarex.connect.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.Parcelable
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.toSize
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.MainActivity
import com.qualarex.connect.report.ActivityLog
import com.qualarex.connect.shortcuts.LaunchTrampolineActivity
import com.qualarex.connect.transport.BluetoothTransport
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.TransportService
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The phone's part: permissions, network, Bluetooth, the user's taps, and Android's handling of the app's service. */
class PhoneHost(val app: Application = ApplicationProvider.getApplicationContext()) {
    var service: ServiceController<TransportService>? = null
        private set
    private var startId = 0

    fun grantPermissions(bluetooth: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (bluetooth) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    /** The user denies what the app's last permission request asks for. */
    fun denyPermissionRequest(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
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

    /** The PCs bonded over Bluetooth, in the order they were paired. */
    val paired = mutableListOf<BluetoothDevice>()
    private val sdpRequests = mutableMapOf<BluetoothDevice, Int>()

    /**
     * How the stack answers the app's SDP request to a bonded PC: a PC that is up links up (ACL) and
     * lists its services at once; one that is off answers after the page timeout with the cached UUIDs.
     */
    var sdpAnswer: (BluetoothDevice) -> SdpAnswer = { device ->
        if (isUp(device)) SdpAnswer(acl = true, afterMs = 0) else SdpAnswer(acl = false, afterMs = 5120)
    }

    /** Bluetooth on (or off), with these PCs (name to stand-in address) bonded as computers besides earlier ones. */
    fun joinBluetooth(pcs: List<Pair<String, String>>, on: Boolean = true) {
        val adapter = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter)
        adapter.setState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
        val computer = ReflectionHelpers.callConstructor(BluetoothClass::class.java,
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, BluetoothClass.Device.COMPUTER_LAPTOP))
        pcs.mapTo(paired) { (name, address) ->
            ShadowBluetoothDevice.newInstance(bluetoothAddress(address)).also {
                shadowOf(it).setName(name)
                shadowOf(it).setBluetoothClass(computer)
                shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED)
                shadowOf(it).setUuids(arrayOf(ParcelUuid(CONNECT_SERVICE)))
                shadowOf(it).setFetchUuidsWithSdpResult(true)
            }
        }
        adapter.setBondedDevices(paired.toSet())
    }

    /** Answers each new SDP request as the stack does, by broadcasts: ACL link-up, then ACTION_UUID. */
    private fun answerSdp() {
        for (device in paired) {
            val count = shadowOf(device).fetchUuidsWithSdpCount
            if (count == (sdpRequests.put(device, count) ?: 0)) continue
            val answer = sdpAnswer(device)
            if (answer.acl) app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
            val uuids = Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, answer.uuids.map(::ParcelUuid).toTypedArray<Parcelable>())
            Handler(Looper.getMainLooper()).postDelayed({ app.sendBroadcast(uuids) }, answer.afterMs)
        }
    }

    /** Whether the PC's stand-in serves its address, as a PC in reach answers a page. */
    private fun isUp(device: BluetoothDevice) = runCatching {
        Socket().use { it.connect(InetSocketAddress(standInAddress(device.address), PC_PORT), 500) }
    }.isSuccess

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

    /** The back key, as the user presses it, to the top window (a dialog when one shows). */
    fun pressBack() {
        val top = WindowManagerGlobal.getInstance().windowViews.last()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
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

    /** Taps the clickable node with [text] on [screen] as the user does, scrolled into view first; false if none is on the screen. */
    fun tap(screen: SemanticsNodeInteractionsProvider, text: String, frames: () -> Unit): Boolean {
        val nodes = screen.onAllNodes(hasText(text) and hasClickAction())
        if (nodes.fetchSemanticsNodes().isEmpty()) return false
        for (attempt in 1..10) {
            val node = nodes[0].fetchSemanticsNode()
            val view = generateSequence(node.parent) { it.parent }.firstOrNull { SemanticsActions.ScrollBy in it.config } ?: break
            val box = Rect(node.positionInRoot, node.size.toSize()) // unclipped
            val frame = view.boundsInRoot
            val dy = if (box.top < frame.top) box.top - frame.top else maxOf(0f, box.bottom - frame.bottom)
            if (dy == 0f) break
            view.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy)
            run(0.5, frames) // the scroll runs on the composition's dispatcher, in these frames
        }
        nodes[0].performClick()
        return true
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
            answerSdp()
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

/** The Connect service as the PC's Companion registers it with its Bluetooth stack. */
val CONNECT_SERVICE: UUID = BluetoothTransport.CONNECT_SERVICE_UUID
private const val PC_PORT = 5555

/** What the stack reports for one SDP request: [acl] link-up at once, then [uuids] after [afterMs]. */
data class SdpAnswer(val acl: Boolean, val afterMs: Long, val uuids: List<UUID> = listOf(CONNECT_SERVICE))

/** A PC's Bluetooth address made from its stand-in address (127.60.0.2 is 02:00:7F:3C:00:02), and back. */
fun bluetoothAddress(standIn: String) = "02:00:" + standIn.split('.').joinToString(":") { "%02X".format(it.toInt()) }
private fun standInAddress(bluetooth: String) = bluetooth.split(':').drop(2).joinToString(".") { it.toInt(16).toString() }

/**
 * The phone's Bluetooth stack for RFCOMM (registered in robolectric.properties): each socket the app
 * opens to a bonded PC, secure or not, is carried when the app connects it over TCP to that PC's
 * stand-in (address:5555); where nothing serves, the connect fails as it does against a PC on a phone.
 */
@Implements(BluetoothDevice::class)
class PhoneBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject private lateinit var device: BluetoothDevice

    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = rfcomm(device)

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = rfcomm(device)
}

private fun rfcomm(device: BluetoothDevice): BluetoothSocket {
    val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
    val link = shadowOf(socket)
    fun state() = ReflectionHelpers.getField<Any>(link, "state").toString()
    link.blockConnect()
    thread(isDaemon = true, name = "rfcomm ${device.address}") {
        while (state() == "INIT") Thread.sleep(10) // until the app connects or closes it
        if (state() == "CLOSED") return@thread
        val tcp = try {
            Socket().apply { connect(InetSocketAddress(standInAddress(device.address), PC_PORT), 2000) }
        } catch (e: IOException) {
            link.setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
            socket.close()
            return@thread
        }
        link.unblockConnect()
        thread(isDaemon = true, name = "rfcomm ${device.address} in") {
            val buffer = ByteArray(4096)
            runCatching {
                while (true) {
                    val n = tcp.getInputStream().read(buffer)
                    if (n < 0) break
                    link.inputStreamFeeder.write(buffer, 0, n)
                    link.inputStreamFeeder.flush()
                }
            }
            runCatching { link.inputStreamFeeder.close() }
            runCatching { tcp.close() }
        }
        val buffer = ByteArray(4096)
        while (true) {
            val n = try {
                link.outputStreamSink.read(buffer)
            } catch (e: IOException) {
                // The app's last writing thread ended: the link stays while the socket is open.
                if (state() == "CLOSED") -1 else { Thread.sleep(50); continue }
            }
            if (n < 0 || runCatching { tcp.getOutputStream().apply { write(buffer, 0, n); flush() } }.isFailure) break
        }
        runCatching { tcp.close() }
    }
    return socket
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class StartApp {
    private val bluetooth = System.getProperty("start.bluetooth", "on")
    private val host = PhoneHost().apply {
        grantPermissions(bluetooth = bluetooth != "denied")
        joinWifi()
        val pcs = System.getProperty("start.pcs", "").split(',').filter { it.isNotBlank() }
        joinBluetooth(pcs.map { it.substringBefore('@').trim() to it.substringAfter('@').trim() }, on = bluetooth != "off")
        ConnectionSettings.setTransportKind(app, System.getProperty("start.transport", "wifi"))
        ConnectionSettings.setDiscoveryAddress(app, System.getProperty("start.discovery", "127.0.0.1"))
    }

    // Coroutines of the composition (rememberCoroutineScope) resume on the main thread, as on the phone;
    // the rule's default, unconfined, resumes them on the thread that woke them (an IO one: no Toast there).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "5").toDouble()
        val frames = { rule.mainClock.advanceTimeBy(50) }
        if (bluetooth == "denied") host.denyPermissionRequest(rule.activity)
        host.run(seconds, frames)
        val missing = System.getProperty("start.taps", "").split(';').filter { it.isNotBlank() }.firstOrNull { text ->
            println("tap: $text")
            val tapped = if (text == "<back>") true.also { host.pressBack() } else host.tap(rule, text, frames)
            if (tapped) host.run(seconds, frames)
            !tapped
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
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
            .forEach { println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        ActivityLog.recent(20).forEach { println("log: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        host.startedActivities.forEach { println("activity: ${it.action} ${it.dataString.orEmpty()}") }
        host.stopService()
        check(missing == null) { "no \"$missing\" on the screen to tap" }
    }
}
