// A stand-in for the PC program "Connect Companion", which can't be had here (see README, Stand-ins).
// Plays one or more PCs on loopback addresses: discovery, the TCP protocol and a Wake-on-LAN listener.
// Run: mvn -q exec:java -Dexec.mainClass=standin.pc.PcStandInKt -Dexec.args="--help"
package standin.pc

import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/** A datagram that reached the Wake-on-LAN listener; [mac] is set when it is a magic packet. */
data class WakePacket(val from: String, val size: Int, val mac: String?, val pc: String?)

/** In-process use: `PcStandIn(StandInConfig(...)).start()`, then `close()`. */
class PcStandIn(val config: StandInConfig, internal val log: (String) -> Unit = ::println) : Closeable {
    init { config.check() }

    val pcs = config.pcs.map { StandInPc(it, this) }
    val wakePackets = CopyOnWriteArrayList<WakePacket>()
    internal val scheduler = Executors.newScheduledThreadPool(2) { Thread(it, "standin-status").apply { isDaemon = true } }
    private val sockets = CopyOnWriteArrayList<DatagramSocket>()
    private val threads = CopyOnWriteArrayList<Thread>()

    /** The PC with this name or id. */
    fun pc(nameOrId: String) = pcs.first { it.name.equals(nameOrId, true) || it.config.id.equals(nameOrId, true) }

    fun start(): PcStandIn {
        try {
            pcs.forEach { it.start() }
            startDiscovery()
            config.wakePort?.let { port -> config.pcs.map(config::broadcastOf).distinct().forEach { startWake(it, port) } }
        } catch (e: Exception) {
            close()
            throw e
        }
        log("Targets: ${config.targetsFile} (${loadTargets(config.targetsFile).joinToString { it.id }})")
        return this
    }

    /** Bound with SO_REUSEADDR, so a restart can take the same port at once. */
    private fun udp(address: String, port: Int) = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress(address, port))
        sockets.add(this)
    }

    /** Calls [onPacket] for each datagram until the socket closes. */
    private fun listen(socket: DatagramSocket, onPacket: (DatagramPacket) -> Unit) {
        threads += thread(isDaemon = true, name = "standin-udp-${socket.localPort}") {
            while (true) {
                val packet = DatagramPacket(ByteArray(1024), 1024)
                runCatching { socket.receive(packet) }.getOrNull() ?: break
                onPacket(packet)
            }
        }
    }

    /** One socket hears CONNECT_DISCOVER; each PC answers from a socket on its own address. */
    private fun startDiscovery() {
        val repliers = pcs.map { it to udp(it.config.address, 0) }
        listen(udp(config.discoveryAddress, config.discoveryPort)) { packet ->
            if (String(packet.data, 0, packet.length).trim() != "CONNECT_DISCOVER") return@listen
            for ((pc, socket) in repliers) {
                val reply = "CONNECT_HERE ${config.tcpPort} ${pc.name}\t${pc.config.id}".toByteArray()
                runCatching { socket.send(DatagramPacket(reply, reply.size, packet.socketAddress)) }
            }
            log("Discovery from port ${packet.port}: answered for ${pcs.joinToString { it.name }}")
        }
        log("Discovery: UDP ${config.discoveryAddress}:${config.discoveryPort}")
    }

    private fun startWake(address: String, port: Int) {
        listen(udp(address, port)) { packet ->
            val mac = magicPacketMac(packet.data.copyOf(packet.length))
            val pc = mac?.let { m -> pcs.firstOrNull { macBytes(it.config.mac).contentEquals(m) } }
            val wake = WakePacket(packet.address.hostAddress, packet.length, mac?.let(::macText), pc?.name)
            wakePackets.add(wake)
            log("Wake-on-LAN: ${wake.size} bytes from ${wake.from}: " + when {
                mac == null -> "not a magic packet"
                pc == null -> "magic packet for ${wake.mac}, no PC here has that MAC"
                else -> "magic packet for ${wake.mac}, wakes ${pc.name}"
            })
        }
        log("Wake-on-LAN: UDP $address:$port")
    }

    /** A console line: "y" or "n" (with a PC name when several wait); false for "q". */
    fun consoleCommand(line: String): Boolean {
        val words = line.trim().lowercase().split(Regex("\\s+"), limit = 2)
        val accept = when (words[0]) {
            "y", "yes" -> true
            "n", "no" -> false
            "q", "quit" -> return false
            "" -> return true
            else -> return true.also { log("Type y or n to answer a pairing request, q to quit") }
        }
        val waiting = pcs.filter { pc ->
            pc.pendingPairing != null && (words.size < 2 || words[1] == pc.name.lowercase() || words[1] == pc.config.id)
        }
        when {
            waiting.isEmpty() -> log("No pairing request waits")
            waiting.size > 1 -> log("Several PCs wait: type \"${words[0]} <PC name>\" (${waiting.joinToString { it.name }})")
            else -> waiting[0].answerPairing(accept)
        }
        return true
    }

    override fun close() {
        // Closed sockets end every thread; connection threads are gathered first, as closing drops them.
        val running = threads + pcs.flatMap { it.threads() }
        sockets.forEach { runCatching { it.close() } }
        pcs.forEach { it.close() }
        scheduler.shutdownNow()
        scheduler.awaitTermination(1, TimeUnit.SECONDS)
        running.forEach { if (it !== Thread.currentThread()) it.join(1000) }
    }
}

/** The MAC a magic packet wakes: 6 x 0xFF, then one MAC 16 times; else null. */
fun magicPacketMac(data: ByteArray): ByteArray? {
    if (data.size < 102 || (0 until 6).any { data[it] != 0xFF.toByte() }) return null
    val mac = data.copyOfRange(6, 12)
    return mac.takeIf { (1 until 16).all { i -> data.copyOfRange(6 + 6 * i, 12 + 6 * i).contentEquals(mac) } }
}

private val USAGE = """
    Stand-in for the PC program "Connect Companion"; it binds 127.x.x.x addresses only.
      --discovery ADDR        discovery is heard here; the default broadcast address (127.0.0.1)
      --port N                TCP port (5555)
      --targets FILE          id<TAB>name<TAB>command[<TAB>icon.png] lines (stubs/pc/targets.tsv)
      --keys-dir DIR          paired devices, <pc id>.properties (target/standin-keys)
      --pair-timeout-sec N    (60)    --status-interval-ms N (3000)
      --wake-port N           Wake-on-LAN listener on the broadcast address (off; the app sends to 9)
      --pc KEY=V,...          a PC, repeatable: name, id, address and PC options (default one PC:
                              name=Desk,id=pc-desk,address=127.0.0.1; the Nth --pc gets 127.0.0.N+1)
    PC options, for all PCs (--pair accept) or for one (--pc name=Den,pair=accept):
      --pair accept|reject|none|console (console)    --wrong-proof (a wrong pcProof, as a fake PC)
      --pc-version V (0.9.38)    --min-phone-version V (0.9.30)    --mac MAC (02:00:00:00:00:0N)
      --broadcast ADDR (the discovery address)    --wake-warning TEXT (repeatable)    --wireless
    Console: "y" or "n" answers a pairing request ("y Desk" when several wait); "q" quits.
""".trimIndent()

private val FLAGS = setOf("wrong-proof", "wireless")

/** A PC option by its name without "--"; null for another name. */
private fun PcConfig.with(key: String, v: String): PcConfig? = when (key) {
    "name" -> copy(name = v)
    "id" -> copy(id = v)
    "address" -> copy(address = v)
    "pc-version" -> copy(pcVersion = v)
    "min-phone-version" -> copy(minPhoneVersion = v)
    "pair" -> copy(pair = v)
    "wrong-proof" -> copy(wrongProof = v != "false")
    "mac" -> copy(mac = v)
    "broadcast" -> copy(broadcast = v)
    "wake-warning" -> copy(wakeWarnings = wakeWarnings + v)
    "wireless" -> copy(wireless = v != "false")
    else -> null
}

fun parseArgs(args: Array<String>): StandInConfig {
    var c = StandInConfig(targetsFile = File("stubs/pc/targets.tsv"))
    var base = PcConfig(mac = "")
    val specs = mutableListOf<List<Pair<String, String>>>()
    var i = 0
    fun value() = args.getOrNull(++i) ?: throw IllegalArgumentException("${args[i - 1]} needs a value")
    while (i < args.size) {
        val key = args[i].removePrefix("--")
        when (key) {
            "discovery" -> c = c.copy(discoveryAddress = value())
            "port" -> c = c.copy(tcpPort = value().toInt())
            "targets" -> c = c.copy(targetsFile = File(value()))
            "keys-dir" -> c = c.copy(keysDir = File(value()))
            "pair-timeout-sec" -> c = c.copy(pairTimeoutMs = (value().toDouble() * 1000).toLong())
            "status-interval-ms" -> c = c.copy(statusIntervalMs = value().toLong())
            "wake-port" -> c = c.copy(wakePort = value().toInt())
            "pc" -> specs += value().split(',').map { it.substringBefore('=').trim() to it.substringAfter('=', "true") }
            else -> {
                require(base.with(key, "") != null) { "unknown option ${args[i]}" }
                base = base.with(key, if (key in FLAGS) "true" else value())!!
            }
        }
        i++
    }
    val pcs = specs.ifEmpty { listOf(listOf("address" to "127.0.0.1")) }.mapIndexed { n, spec ->
        val start = base.copy(name = if (n == 0) base.name else "PC${n + 1}", address = "127.0.0.${n + 2}")
        val pc = spec.fold(start) { pc, (k, v) -> pc.with(k, v) ?: throw IllegalArgumentException("unknown --pc key $k") }
        pc.copy(
            id = if (spec.any { it.first == "id" }) pc.id else "pc-" + pc.name.lowercase().replace(' ', '-'),
            mac = pc.mac.ifEmpty { "02:00:00:00:00:%02x".format(n + 1) },
        )
    }
    return c.copy(pcs = pcs).also { it.check() }
}

fun main(args: Array<String>) {
    if ("--help" in args || "-h" in args) return println(USAGE)
    val standIn = try {
        PcStandIn(parseArgs(args)).start()
    } catch (e: Exception) {
        System.err.println("Stand-in PC: ${e.message}\n\n$USAGE")
        exitProcess(2)
    }
    Runtime.getRuntime().addShutdownHook(Thread(standIn::close))
    println("Ready. Type y or n to answer pairing requests, q to quit.")
    while (true) {
        // Without a console (e.g. started in the background) it serves until stopped.
        val line = readlnOrNull() ?: Thread.sleep(Long.MAX_VALUE).let { "" }
        if (!standIn.consoleCommand(line)) break
    }
    standIn.close()
    println("Stand-in PC stopped.")
}
