// A stand-in for the PC program "Connect Companion", which can't be had here (see README, Stand-ins).
// One phone connection to a stand-in PC: newline-delimited JSON, answered as the app expects.
package standin.pc

import com.qualarex.connect.protocol.*
import com.qualarex.connect.security.PairingCrypto
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

internal class PcConnection(private val pc: StandInPc, private val socket: Socket, private val number: Int) {
    private val writer = socket.getOutputStream().bufferedWriter()
    private val label = "connection $number from port ${socket.port}"
    lateinit var thread: Thread

    // Read and written on this connection's thread only.
    private var pcNonce: String? = null
    private var phoneNonce: String? = null
    private var authed = false
    private var status: ScheduledFuture<*>? = null

    fun start() {
        thread = thread(isDaemon = true, name = "standin-${pc.config.id}-$number") {
            pc.log("Phone connected: $label")
            runCatching {
                val reader = socket.getInputStream().bufferedReader()
                while (true) {
                    val line = reader.readLine() ?: break
                    if (line.isBlank()) continue
                    ProtocolCodec.deserializeMessage(line)?.let(::handle) ?: pc.log("Unreadable line: $line")
                }
            }
            close()
            pc.log("Phone disconnected: $label")
        }
    }

    /** One line; a failed send closes the connection and gives false. */
    fun send(message: Message): Boolean = try {
        synchronized(writer) {
            writer.write(ProtocolCodec.serializeMessage(message) + "\n")
            writer.flush()
        }
        true
    } catch (_: Exception) {
        close()
        false
    }

    fun close() {
        runCatching { socket.close() }
        stopStatus()
        pc.pendingPairing?.takeIf { it.connection === this }?.let { pc.finishPairing(it, "closed") }
        pc.connections.remove(this)
    }

    private fun handle(m: Message) {
        when {
            m is PingMessage -> send(PongMessage(id = m.id))
            m is HelloMessage -> hello(m)
            m is PairRequestMessage -> pair(m)
            m is AuthMessage -> auth(m)
            !authed -> send(AuthResultMessage(ok = false, error = "auth_required"))
            m is ListTargetsMessage -> send(TargetsResultMessage(id = m.id, targets = targets().map { TargetInfo(it.id, it.name) }))
            m is LaunchMessage -> send(launch(m))
            m is GetIconMessage -> {
                val icon = targets().firstOrNull { it.id == m.identifier }?.icon
                val png = icon?.let { runCatching { Base64.getEncoder().encodeToString(it.readBytes()) }.getOrNull() }
                send(IconResultMessage(id = m.id, identifier = m.identifier, png = png))
            }
            m is MacroMessage -> send(
                if (pc.applyMacro(m.action, m.amount)) MacroResultMessage(id = m.id, ok = true)
                else MacroResultMessage(id = m.id, ok = false, error = "unknown_action")
            )
            m is StatusSubscribeMessage -> startStatus()
            m is StatusUnsubscribeMessage -> stopStatus()
            else -> pc.log("Not a request: ${m.type}")
        }
    }

    private fun targets() = loadTargets(pc.standIn.config.targetsFile)

    private fun hello(m: HelloMessage) {
        pcNonce = PairingCrypto.newNonce()
        phoneNonce = m.phoneNonce
        authed = false
        pc.log("Hello from ${m.deviceName} (app ${m.appVersion})")
        send(HelloAckMessage(
            protocolVersion = 1, pcName = pc.name, pcVersion = pc.config.pcVersion,
            minPhoneVersion = pc.config.minPhoneVersion, pcId = pc.config.id, pcNonce = pcNonce,
            paired = m.deviceId?.let { pc.keyFor(it) } != null,
        ))
    }

    private fun pair(m: PairRequestMessage) {
        val session = PairingCrypto.Session()
        val (key, code) = runCatching { session.agree(m.publicKey) }.getOrElse {
            pc.log("Pairing request from ${m.deviceName} with a bad public key")
            send(PairResultMessage(ok = false, error = "bad_key"))
            return
        }
        val pending = StandInPc.PendingPairing(m.deviceId, m.deviceName, code, key, this)
        if (!pc.offerPairing(pending) { send(PairChallengeMessage(publicKey = session.publicKeyB64)) }) {
            key.fill(0)
            pc.log("Pairing request from ${m.deviceName} while another waits: busy")
            send(PairResultMessage(ok = false, error = "busy"))
        }
    }

    private fun auth(m: AuthMessage) {
        val key = pc.keyFor(m.deviceId)
        // Before a hello there are no nonces, and no proof can match.
        val pcN = pcNonce ?: ""
        val phoneN = phoneNonce ?: ""
        val result = when {
            key == null -> AuthResultMessage(ok = false, error = "unknown_device")
            !PairingCrypto.proofEquals(PairingCrypto.proof(key, "phone", pcN, phoneN, m.deviceId), m.proof) ->
                AuthResultMessage(ok = false, error = "bad_proof")
            else -> {
                authed = true
                // A fake PC doesn't hold the key, so its proof comes from another one.
                val proofKey = if (pc.config.wrongProof) ByteArray(32) else key
                AuthResultMessage(
                    ok = true,
                    pcProof = PairingCrypto.proof(proofKey, "pc", pcN, phoneN, m.deviceId),
                    macAddress = pc.config.mac,
                    broadcastAddress = pc.standIn.config.broadcastOf(pc.config),
                    wakeNicWireless = pc.config.wireless,
                    wakeWarnings = pc.config.wakeWarnings,
                )
            }
        }
        key?.fill(0)
        pc.log("Auth from ${m.deviceId}: ${result.error ?: if (pc.config.wrongProof) "ok, wrong pcProof sent" else "ok"}")
        send(result)
    }

    private fun launch(m: LaunchMessage): LaunchResultMessage {
        val target = targets().firstOrNull { it.id == m.identifier }
            ?: return LaunchResultMessage(id = m.id, ok = false, error = "unmapped_identifier")
                .also { pc.log("Launch ${m.identifier}: not in the targets file") }
        return try {
            val process = ProcessBuilder("sh", "-c", target.command)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            // sh starts even when the command can't: it then exits 127 (not found) or 126 (not runnable).
            if (process.waitFor(500, TimeUnit.MILLISECONDS) && process.exitValue() in 126..127) {
                throw java.io.IOException("sh exit ${process.exitValue()}")
            }
            pc.launched.add(m.identifier)
            pc.log("Launched ${target.name}: ${target.command}")
            LaunchResultMessage(id = m.id, ok = true)
        } catch (e: Exception) {
            pc.log("Launch ${m.identifier} failed: ${e.message}")
            LaunchResultMessage(id = m.id, ok = false, error = "launch_failed")
        }
    }

    /** A new subscription replaces this connection's earlier one; the first update goes at once. */
    @Synchronized
    private fun startStatus() {
        stopStatus()
        val system = SystemStatus()
        pc.subscriptions.incrementAndGet()
        pc.log("Status subscribed")
        status = pc.standIn.scheduler.scheduleWithFixedDelay({
            runCatching { system.sample() }.getOrNull()?.let(::send)
        }, 0, pc.standIn.config.statusIntervalMs, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun stopStatus() {
        status?.cancel(true) ?: return
        status = null
        pc.subscriptions.decrementAndGet()
        pc.log("Status unsubscribed")
    }
}
