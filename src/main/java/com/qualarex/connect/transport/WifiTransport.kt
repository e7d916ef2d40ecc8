package com.qualarex.connect.transport

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import com.qualarex.connect.protocol.ErrorCodes
import com.qualarex.connect.protocol.Message
import com.qualarex.connect.protocol.ProtocolCodec
import com.qualarex.connect.wake.WakeOnLan
import java.io.BufferedReader
import java.io.BufferedWriter
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * TCP transport over Wi-Fi.
 *
 * Wi-Fi is reached by discovery rather than a fixed endpoint:
 *   1. The chosen PC, if any, is tried directly with a short timeout.
 *   2. Otherwise UDP-broadcast `CONNECT_DISCOVER` on the LAN.
 *   3. PCs reply `CONNECT_HERE <port> <hostname>`, optionally followed by a
 *      TAB and the PC id.
 *   4. The chosen PC, else the last connected PC, is connected to if it's
 *      among the replies; otherwise a single reply auto-connects and several
 *      replies fail with [TransportError.ChoiceRequired] so the UI can ask
 *      which PC to use.
 *   5. Connect a TCP socket, read/write newline-delimited JSON.
 */
class WifiTransport(private val context: Context) : Transport {

    companion object {
        private const val TAG = "WifiTransport"
        private const val DISCOVERY_PORT = 5556          // UDP port the PC's broadcast responder listens on
        private const val TCP_PORT = 5555                // TCP port of the PC
        private const val DISCOVERY_TIMEOUT_MS = 1500    // how long to wait for PC replies
        private const val CONNECT_TIMEOUT_MS = 3000
        // A known PC that doesn't answer in this long falls back to a fresh
        // scan rather than blocking the whole connect on a missing PC.
        private const val FAST_PATH_TIMEOUT_MS = 1200
        private const val DISCOVER_REQUEST = "CONNECT_DISCOVER"
        private const val DISCOVER_REPLY_PREFIX = "CONNECT_HERE"
    }

    override val kind = ConnectionSettings.KIND_WIFI
    private var socket: Socket? = null
    private var reader: BufferedReader? = null
    internal var writer: BufferedWriter? = null
    @Volatile private var discoverySocket: DatagramSocket? = null
    @Volatile private var cancelled = false
    private var connectedNameValue: String? = null
    private var connectedAddressValue: String? = null
    private var candidateList: List<PcCandidate> = emptyList()

    override val connectedName: String?
        get() = connectedNameValue

    override val connectedAddress: String?
        get() = connectedAddressValue

    override val candidates: List<PcCandidate>
        get() = candidateList

    private fun isOnWifi(): Boolean = WakeOnLan.wifiNetwork(context) != null

    override suspend fun connect(): Result<Unit> = withContext(Dispatchers.IO) {
        // Clears a cancellation left over from an earlier disconnect() so this attempt can
        // proceed.
        cancelled = false
        if (!isOnWifi()) {
            return@withContext Result.failure(TransportError.ConnectionFailed("Wi-Fi에 연결되어 있지 않음 (${ErrorCodes.WIFI_NOT_ON_WIFI})"))
        }
        // Stale candidates from an earlier attempt must not reach the UI.
        candidateList = emptyList()
        ConnectionSettings.load(context)
        val chosen = ConnectionSettings.chosenPc(kind)
        if (chosen != null &&
            tryConnect(chosen.id, TCP_PORT, chosen.name, FAST_PATH_TIMEOUT_MS)
        ) {
            return@withContext Result.success(Unit)
        }
        if (cancelled) return@withContext Result.failure(TransportError.ConnectionFailed("cancelled"))
        val found = discoverAll()
        // A disconnect() during discovery closes the socket, and this check keeps the partial
        // results from being used.
        if (cancelled) return@withContext Result.failure(TransportError.ConnectionFailed("cancelled"))
        if (found.isEmpty()) {
            return@withContext Result.failure(TransportError.ConnectionFailed("같은 네트워크에서 PC를 찾지 못함 (${ErrorCodes.WIFI_PC_NOT_FOUND})"))
        }
        // Prefer the chosen PC, then the last PC connected to, if either is
        // among the replies; the chooser only appears when neither is found.
        val last = ConnectionSettings.lastPc.value
        // A chosen PC's id is its host address, as stored by publishChoices, so it is compared to
        // hostAddress here.
        var target: Discovered? = chosen?.let { found.firstOrNull { f -> f.host.hostAddress == it.id } }
        if (target == null && last != null) {
            // Only replies that carried the TAB pcId field have a non-null pcId.
            target = found.firstOrNull { f -> f.pcId == last.pcId }
            if (target != null) Log.d(TAG, "Last PC ${target.name} found — connecting directly")
        }
        if (target == null) {
            if (found.size == 1) {
                target = found.first()
            } else {
                // Not connectable yet — forget the chosen PC and hand the full
                // list to the UI to choose.
                ConnectionSettings.clearChosenPc()
                return@withContext publishChoices(found)
            }
        }
        val t = target!!
        val connected = tryConnect(t.host.hostAddress ?: return@withContext Result.failure(TransportError.ConnectionFailed("주소 없음")), t.port, t.name, CONNECT_TIMEOUT_MS)
        if (connected) Result.success(Unit) else Result.failure(TransportError.ConnectionFailed("PC(${t.name})에 TCP 접속 실패 (${ErrorCodes.WIFI_TCP_FAILED})"))
    }

    private fun publishChoices(found: List<Discovered>): Result<Unit> {
        // The id is the host address, falling back to the name. connect() later uses it as the
        // host to dial and as the match key.
        candidateList = found.map { d -> PcCandidate(kind, d.host.hostAddress ?: d.name, d.name) }
        Log.d(TAG, "Multiple PCs found: ${found.joinToString { "${it.name} (${it.host.hostAddress})" }} — asking user")
        return Result.failure(TransportError.ChoiceRequired)
    }

    /**
     * Attempt a single TCP connect to [host]:[port]. Short-circuits if
     * [disconnect] was called mid-connect (the socket is closed immediately);
     * on any failure `false` is returned so a caller can fall back. On
     * success, wires up the reader/writer and commits the connected name/host.
     */
    private fun tryConnect(host: String, port: Int, name: String, timeoutMs: Int): Boolean {
        return try {
            Log.d(TAG, "Connecting to $name ($host:$port)")
            val network = WakeOnLan.wifiNetwork(context)
            // Without a Wi-Fi network this falls back to an unbound socket on the default route.
            val sock = network?.socketFactory?.createSocket() ?: Socket()
            sock.tcpNoDelay = true
            // Stored before connect() so disconnect() can close it mid-connect, which makes
            // connect() throw.
            socket = sock
            sock.connect(InetSocketAddress(host, port), timeoutMs)
            if (cancelled) {
                // disconnect() fired while connect() was running -- don't let
                // this socket through as connected.
                try { sock.close() } catch (_: Exception) {}
                return false
            }
            reader = sock.getInputStream().reader(Charsets.UTF_8).buffered(4096)
            writer = sock.getOutputStream().writer(Charsets.UTF_8).buffered(4096)
            connectedNameValue = name
            connectedAddressValue = host
            Log.d(TAG, "Connected to $name over Wi-Fi")
            true
        } catch (e: Exception) {
            Log.w(TAG, "TCP connect to $host:$port failed: ${e.message}")
            false
        }
    }

    private data class Discovered(
        val host: InetAddress,
        val port: Int,
        val name: String,
        val pcId: String?,
    )

    /**
     * Broadcast a discovery request and gather every PC reply until the timeout.
     * The socket is stored so [disconnect] can interrupt it from another
     * thread; it is always closed and cleared on the way out.
     */
    private fun discoverAll(): List<Discovered> {
        val found = LinkedHashMap<String, Discovered>()   // keyed by host address
        var sock: DatagramSocket? = null
        return try {
            // Bind to an ephemeral port.
            val s = DatagramSocket()
            sock = s
            s.broadcast = true
            s.soTimeout = DISCOVERY_TIMEOUT_MS
            // Bind to the Wi-Fi network so the broadcast doesn't leave over
            // another default route; skipped when there's no Wi-Fi network.
            val wifiNetwork = WakeOnLan.wifiNetwork(context)
            if (wifiNetwork != null) {
                // A failed bind is ignored, so the broadcast then uses the default route.
                runCatching { wifiNetwork.bindSocket(s) }
            }
            // Published only after setup, so disconnect() can close it and unblock receive().
            discoverySocket = s
            val payload = DISCOVER_REQUEST.toByteArray(Charsets.UTF_8)

            // A set is used so a subnet broadcast that equals the limited broadcast is sent only
            // once.
            val address = ConnectionSettings.discoveryAddress(context)
            val targets = mutableSetOf<InetAddress>(InetAddress.getByName(address))
            if (address == ConnectionSettings.DEFAULT_DISCOVERY_ADDRESS) subnetBroadcastAddress()?.let { targets.add(it) }
            for (addr in targets) {
                try {
                    s.send(DatagramPacket(payload, payload.size, addr, DISCOVERY_PORT))
                } catch (e: Exception) {
                    Log.w(TAG, "Broadcast to $addr failed: ${e.message}")
                }
            }

            // Replies longer than 512 bytes are truncated by the socket.
            val buf = ByteArray(512)
            val deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS
            // The deadline is checked only between receives, and each receive can block for up to
            // DISCOVERY_TIMEOUT_MS, so a scan can last almost twice that long.
            while (System.currentTimeMillis() < deadline) {
                // A new packet is built on each pass because receive() shrinks a packet's length
                // to the last reply, which would cut off longer replies later on.
                val pkt = DatagramPacket(buf, buf.size)
                try { s.receive(pkt) } catch (_: SocketTimeoutException) { break }
                val reply = String(pkt.data, 0, pkt.length, Charsets.UTF_8).trim()
                if (!reply.startsWith(DISCOVER_REPLY_PREFIX)) continue

                // "CONNECT_HERE <port> <hostname>\t<pcId>" — the PC id is an
                // optional trailing TAB-separated field.
                val head = reply.substringBefore('\t')
                // With no TAB, or only blanks after it, pcId is null.
                val pcId = reply.substringAfter('\t', "").trim().ifEmpty { null }
                // With limit 3, a hostname that contains spaces stays whole.
                val parts = head.split(' ', limit = 3)
                // A missing or non-numeric port falls back to TCP_PORT.
                val port = parts.getOrNull(1)?.toIntOrNull() ?: TCP_PORT
                val hostname = parts.getOrNull(2) ?: pkt.address.hostAddress ?: "PC"
                val hostKey = pkt.address.hostAddress ?: hostname
                // One PC answering several broadcast targets collapses to one entry. The latest
                // reply wins, and first-seen order is kept.
                val prev = found.put(hostKey, Discovered(pkt.address, port, hostname, pcId))
                if (prev == null) Log.d(TAG, "Discovered $hostname at $hostKey:$port")
            }
            if (found.isEmpty()) Log.d(TAG, "No discovery reply")
            found.values.toList()
        } catch (e: Exception) {
            Log.w(TAG, "Discovery failed: ${e.message}")
            found.values.toList()
        } finally {
            runCatching { sock?.close() }
            discoverySocket = null
        }
    }

    /**
     * Wi-Fi interface broadcast address, derived from DhcpInfo. The discovery
     * address (by default the limited broadcast) is tried separately by [discoverAll].
     */
    private fun subnetBroadcastAddress(): InetAddress? = try {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val dhcp = wm?.dhcpInfo
        // An ipAddress of 0 means no address has been assigned, so there is no subnet to broadcast
        // to.
        if (dhcp == null || dhcp.ipAddress == 0) {
            null
        } else {
            val ip = dhcp.ipAddress
            val mask = dhcp.netmask
            val broadcast = (ip and mask) or mask.inv()
            // Byte i takes bits 8i to 8i+7, so the lowest byte of the int becomes the first octet,
            // matching the DhcpInfo packing.
            val bytes = ByteArray(4) { i -> ((broadcast shr (8 * i)) and 0xFF).toByte() }
            InetAddress.getByAddress(bytes)
        }
    } catch (e: Exception) {
        null
    }

    override suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            cancelled = true
            // Closing the discovery socket first unblocks a pending receive() in discoverAll.
            try { discoverySocket?.close() } catch (e: Exception) {}
            try { socket?.close() } catch (e: Exception) {}
            try { reader?.close() } catch (e: Exception) {}
            try { writer?.close() } catch (e: Exception) {}
            reader = null
            writer = null
            socket = null
            Log.d(TAG, "Disconnected")
        }
    }

    override suspend fun send(message: Message): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = ProtocolCodec.serializeMessage(message)
            // A null writer means no connection, so nothing is sent.
            writer?.apply {
                // Each message is one line, the framing that receiveLoop reads with readLine(), written
                // in one call: BufferedWriter holds its lock for it, so lines of concurrent sends don't interleave.
                write(json + "\n")
                flush()
            } ?: return@withContext Result.failure(TransportError.SendFailed("Not connected"))
            Log.d(TAG, "Sent: $json")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Send failed: ${e.message}", e)
            Result.failure(TransportError.SendFailed(e.message ?: "Unknown error"))
        }
    }

    override suspend fun receiveLoop(onMessage: suspend (Message) -> Unit) {
        withContext(Dispatchers.IO) {
            try {
                val r = reader ?: return@withContext
                while (true) {
                    // readLine() blocks until a line arrives and returns null when the remote
                    // closes the stream.
                    val line = r.readLine() ?: break
                    // Blank lines are skipped.
                    if (line.isNotEmpty()) {
                        Log.d(TAG, "Received: $line")
                        val msg = ProtocolCodec.deserializeMessage(line)
                        if (msg != null) {
                            onMessage(msg)
                        } else {
                            Log.w(TAG, "Failed to deserialize message: $line")
                        }
                    }
                }
                Log.d(TAG, "Stream closed by remote")
            } catch (e: Exception) {
                // Any error, including disconnect() closing the socket, ends the loop. The
                // function returns normally in every case.
                Log.e(TAG, "Receive error: ${e.message}", e)
            }
        }
    }
}
