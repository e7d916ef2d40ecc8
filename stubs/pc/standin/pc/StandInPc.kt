// A stand-in for the PC program "Connect Companion", which can't be had here (see README, Stand-ins).
// One PC it plays: its TCP server, its paired devices (kept in a keys file) and its in-memory state.
package standin.pc

import com.qualarex.connect.protocol.PairResultMessage
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class StandInPc internal constructor(val config: PcConfig, internal val standIn: PcStandIn) {
    val name get() = config.name

    /** A pairing request waiting for the PC user's answer; [code] is the number both ends show. */
    class PendingPairing internal constructor(
        val deviceId: String, val deviceName: String, val code: String,
        internal val key: ByteArray, internal val connection: PcConnection,
    )

    @Volatile var volume = 50; private set
    @Volatile var muted = false; private set
    @Volatile var playing = false; private set
    @Volatile var track = 1; private set
    val powerEvents = CopyOnWriteArrayList<String>()
    val launched = CopyOnWriteArrayList<String>()
    internal val subscriptions = AtomicInteger()
    val subscriptionActive get() = subscriptions.get() > 0
    internal val connections = CopyOnWriteArrayList<PcConnection>()
    val openConnections get() = connections.size
    @Volatile var pendingPairing: PendingPairing? = null; private set

    private val keysFile = File(standIn.config.keysDir, "${config.id}.properties")
    private val keys = Properties().apply { if (keysFile.isFile) keysFile.inputStream().use(::load) }
    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null

    internal fun log(text: String) = standIn.log("[${config.name}] $text")

    val pairedDevices: Set<String> get() = synchronized(keys) { keys.stringPropertyNames() }

    fun keyFor(deviceId: String): ByteArray? =
        synchronized(keys) { keys.getProperty(deviceId) }?.let { Base64.getDecoder().decode(it) }

    /** Keeps a key for a device, as pairing does (e.g. to start a test already paired). */
    fun rememberDevice(deviceId: String, key: ByteArray) =
        saveKeys { setProperty(deviceId, Base64.getEncoder().encodeToString(key)) }

    private fun saveKeys(change: Properties.() -> Unit) = synchronized(keys) {
        keys.change()
        keysFile.parentFile?.mkdirs()
        keysFile.outputStream().use { keys.store(it, "Stand-in PC ${config.name}: device id = Base64 key") }
    }

    /** False (the caller answers busy) when another request waits; else [challenge] goes out, then the answer. */
    internal fun offerPairing(p: PendingPairing, challenge: () -> Unit): Boolean {
        synchronized(this) {
            if (pendingPairing != null) return false
            pendingPairing = p
        }
        challenge()
        log("Pairing request from ${p.deviceName} (${p.deviceId}), code ${p.code}")
        standIn.scheduler.schedule({ finishPairing(p, "timeout") }, standIn.config.pairTimeoutMs, TimeUnit.MILLISECONDS)
        when (config.pair) {
            "accept" -> finishPairing(p, null)
            "reject" -> finishPairing(p, "rejected")
            "none" -> log("Left unanswered (pair none)")
            else -> log("Accept ${p.deviceName}? Type " + if (standIn.pcs.size > 1) "\"y $name\" or \"n $name\"" else "y or n")
        }
        return true
    }

    /** The PC user's answer to the waiting request; false when none waits. */
    fun answerPairing(accept: Boolean): Boolean =
        pendingPairing?.let { finishPairing(it, if (accept) null else "rejected") } != null

    /** Ends a request: [error] null accepts it; "closed" (its connection closed) sends no answer. */
    internal fun finishPairing(p: PendingPairing, error: String?) {
        synchronized(this) {
            if (pendingPairing !== p) return
            pendingPairing = null
        }
        if (error == null) rememberDevice(p.deviceId, p.key)
        p.key.fill(0)
        log(if (error == null) "Paired with ${p.deviceName}" else "Pairing with ${p.deviceName} failed: $error")
        if (error != "closed") p.connection.send(PairResultMessage(ok = error == null, error = error))
    }

    /** Applies a macro action to this PC's state; false for an unknown action. */
    fun applyMacro(action: String, amount: Int?): Boolean {
        synchronized(this) {
            when (action) {
                "volume_up" -> volume = (volume + (amount ?: 2)).coerceIn(0, 100)
                "volume_down" -> volume = (volume - (amount ?: 2)).coerceIn(0, 100)
                "volume_mute" -> muted = !muted
                "media_play_pause" -> playing = !playing
                "media_next" -> track++
                "media_prev" -> track = (track - 1).coerceAtLeast(1)
                "lock", "sleep", "restart", "shutdown" -> powerEvents.add(action)
                else -> return false
            }
        }
        log("Macro $action${amount?.let { " $it" } ?: ""}: volume $volume${if (muted) " muted" else ""}, " +
            "${if (playing) "playing" else "paused"} track $track, power events $powerEvents")
        return true
    }

    internal fun start() {
        val s = ServerSocket().apply { reuseAddress = true }.also { server = it }
        s.bind(InetSocketAddress(config.address, standIn.config.tcpPort))
        acceptThread = thread(isDaemon = true, name = "standin-${config.id}") {
            var count = 0
            while (true) {
                val socket = runCatching { s.accept() }.getOrNull() ?: break
                PcConnection(this, socket, ++count).also(connections::add).start()
            }
        }
        log("id ${config.id}, TCP ${config.address}:${standIn.config.tcpPort}, version ${config.pcVersion}, " +
            "MAC ${config.mac}, pairing ${config.pair}, paired $pairedDevices")
    }

    internal fun close() {
        runCatching { server?.close() }
        connections.forEach { it.close() }
    }

    internal fun threads(): List<Thread> = listOfNotNull(acceptThread) + connections.map { it.thread }
}
