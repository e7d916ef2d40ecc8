package com.qualarex.connect.transport

import android.Manifest
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import com.qualarex.connect.protocol.ErrorCodes
import com.qualarex.connect.protocol.Message
import com.qualarex.connect.protocol.ProtocolCodec
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Bluetooth Classic (RFCOMM) transport using a fixed Connect service UUID.
 *
 * Protocol: newline-delimited JSON over RFCOMM socket.
 *
 * Service UUID: `c0ffee00-0001-1000-8000-00805f9b34fb`
 *
 * Connection strategy (each bonded device gets up to ATTEMPTS_PER_DEVICE tries):
 *  1. SDP-probe multi-PC: only PCs that are online and advertise the Connect service
 *     stay candidates.
 *  2. Secure RFCOMM socket first, then the INSECURE socket.
 *  3. If nothing connects, surface the last real socket error.
 */
class BluetoothTransport(private val context: Context) : Transport {

    companion object {
        private const val TAG = "BluetoothTransport"
        val CONNECT_SERVICE_UUID: UUID = UUID.fromString("c0ffee00-0001-1000-8000-00805f9b34fb")

        /**
         * The Connect UUID with all 16 bytes reversed; SDP results listing it also
         * count as the Connect service.
         */
        val CONNECT_SERVICE_UUID_SWAPPED: UUID = run {
            val b = ByteBuffer.allocate(16)
                .putLong(CONNECT_SERVICE_UUID.mostSignificantBits)
                .putLong(CONNECT_SERVICE_UUID.leastSignificantBits)
                .array()
            val r = b.reversedArray()
            val bb = ByteBuffer.wrap(r)
            UUID(bb.long, bb.long)
        }

        /**
         * Observed wall-clock cost of the last SDP probe, per bonded PC address.
         */
        private val lastProbeMs = ConcurrentHashMap<String, Long>()

        /**
         * Cost an unknown (never probed) PC is assumed to take for an SDP probe.
         */
        private const val UNKNOWN_PC_ESTIMATE_MS = 6000L

        /** Estimated end of the current SDP probe over the remaining PCs, epoch millis; null when idle. */
        val probeDeadlineFlow = MutableStateFlow<Long?>(null)

        private fun estimateMs(address: String): Long =
            lastProbeMs[address] ?: UNKNOWN_PC_ESTIMATE_MS

        private fun pairedPcs(context: Context): List<BluetoothDevice> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED
            ) return emptyList()
            val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
            val bonded = adapter?.bondedDevices ?: emptySet()
            return bonded.filter { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.COMPUTER }
                .ifEmpty { bonded.toList() }
        }

        /**
         * What probing the paired PCs will cost, before committing to it.
         * Returns (paired PC count, estimated seconds, whether every PC has a measured probe time).
         */
        fun probeEstimate(context: Context): Triple<Int, Int, Boolean> {
            val pcs = pairedPcs(context)
            val total = pcs.sumOf { estimateMs(it.address) }
            return Triple(pcs.size, ((total + 999) / 1000).toInt(), pcs.all { lastProbeMs.containsKey(it.address) })
        }

        /** How many connect attempts each device gets; attempts after the first are insecure. */
        private const val ATTEMPTS_PER_DEVICE = 2

        /** A UUID answer faster than this counts as the device being online. */
        private const val PROBE_FAST_ANSWER_MS = 2500L
        /** Total wait cap per device after an SDP request was accepted. */
        private const val PROBE_PER_DEVICE_TIMEOUT_MS = 9000L
    }

    private var socket: BluetoothSocket? = null
    private var reader: BufferedReader? = null
    internal var writer: BufferedWriter? = null

    override val kind: String = ConnectionSettings.KIND_BLUETOOTH

    override var connectedName: String? = null
        private set

    override var connectedAddress: String? = null
        private set

    override var candidates: List<PcCandidate> = emptyList()
        private set

    private var lastError: Exception? = null

    @Volatile
    private var cancelled = false

    private fun hasConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /** One SDP observation for the Connect service of one PC. */
    sealed class ProbeEvent {
        data class Uuids(val address: String, val hasConnect: Boolean, val count: Int) : ProbeEvent()
        data class Acl(val address: String) : ProbeEvent()
    }

    /**
     * Probes each bonded PC via SDP and returns those that are online and advertise
     * the Connect service.
     */
    private suspend fun probeConnectService(devices: List<BluetoothDevice>): List<BluetoothDevice> {
        // Listen for SDP results and ACL link-ups of the probed devices.
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_UUID)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        }
        val events = Channel<ProbeEvent>(Channel.UNLIMITED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                else @Suppress("DEPRECATION") intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val addr = device?.address ?: return
                when (intent.action) {
                    BluetoothDevice.ACTION_UUID -> {
                        val uuids = (intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID) ?: emptyArray())
                            .mapNotNull { (it as? ParcelUuid)?.uuid }
                        events.trySend(ProbeEvent.Uuids(addr, uuids.any {
                            it == CONNECT_SERVICE_UUID || it == CONNECT_SERVICE_UUID_SWAPPED
                        }, uuids.size))
                    }
                    BluetoothDevice.ACTION_ACL_CONNECTED -> events.trySend(ProbeEvent.Acl(addr))
                }
            }
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)

        val usable = mutableListOf<BluetoothDevice>()
        try {
            for ((index, device) in devices.withIndex()) {
                if (cancelled) break
                // Deadline = now + estimated cost of the devices still to probe.
                val deadline = System.currentTimeMillis() +
                    devices.drop(index).sumOf { estimateMs(it.address) }
                probeDeadlineFlow.value = deadline
                while (events.tryReceive().isSuccess) {} // events from before this probe don't count
                val t0 = System.currentTimeMillis()
                var acl = false
                if (!device.fetchUuidsWithSdp()) {
                    Log.d(TAG, "SDP request rejected for ${device.name}")
                    continue
                }
                // Wait for this device's UUID result, noting an ACL link-up meanwhile.
                val done = withTimeoutOrNull(PROBE_PER_DEVICE_TIMEOUT_MS) {
                    var found: ProbeEvent.Uuids? = null
                    while (found == null) when (val e = events.receive()) {
                        is ProbeEvent.Acl -> if (e.address == device.address) acl = true
                        is ProbeEvent.Uuids -> if (e.address == device.address) found = e
                    }
                    found
                }
                val elapsed = System.currentTimeMillis() - t0
                lastProbeMs[device.address] = elapsed
                // Online if the link came up, or SDP answered quickly.
                val alive = acl || done != null && elapsed < PROBE_FAST_ANSWER_MS
                Log.d(TAG, "SDP ${device.name}: online=$alive (acl=$acl, ${elapsed}ms), Connect=${done?.hasConnect} (${done?.count} services)")
                if (alive && done?.hasConnect == true) usable += device
            }
        } finally {
            probeDeadlineFlow.value = null
            runCatching { context.unregisterReceiver(receiver) }
            events.close()
        }
        return usable
    }

    override suspend fun connect(): Result<Unit> = withContext(Dispatchers.IO) {
        cancelled = false
        if (!hasConnectPermission()) {
            return@withContext Result.failure(
                TransportError.ConnectionFailed("BLUETOOTH_CONNECT 권한 없음 (${ErrorCodes.BT_NO_PERMISSION})")
            )
        }
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null || !adapter.isEnabled) {
            return@withContext Result.failure(
                TransportError.ConnectionFailed("Bluetooth가 꺼져 있거나 없음 (${ErrorCodes.BT_DISABLED})")
            )
        }
        // Cancel any ongoing discovery before connecting.
        @Suppress("MissingPermission")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) runCatching { adapter.cancelDiscovery() }
        candidates = emptyList()
        ConnectionSettings.load(context)

        val bonded = adapter.bondedDevices ?: emptySet()
        val computers = bonded.filter {
            it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.COMPUTER
        }.ifEmpty { bonded.toList() }
        if (computers.isEmpty()) {
            return@withContext Result.failure(
                TransportError.ConnectionFailed("페어링된 PC 없음 (${ErrorCodes.BT_NO_PAIRED_PC})")
            )
        }

        // A chosen PC skips the last-PC attempt, the SDP probe and the picker.
        ConnectionSettings.load(context)
        val associated = ConnectionSettings.chosenPc(kind)?.let { chosen ->
            computers.firstOrNull { it.address == chosen.id }
        }
        if (associated == null) {
            // Last successfully connected PC first, then probe all paired PCs
            val lastAddress = ConnectionSettings.lastPc.value?.bluetoothAddress
            val lastDevice = computers.firstOrNull { it.address == lastAddress }
            if (lastDevice != null) {
                Log.d(TAG, "Trying last PC ${lastDevice.name} first")
                if (connectRfcomm(lastDevice)) return@withContext Result.success(Unit)
                if (cancelled) return@withContext Result.failure(TransportError.ConnectionFailed("cancelled"))
                Log.d(TAG, "Last PC unavailable — probing all paired PCs")
            }
        }

        val reachable = if (associated != null || computers.size == 1) computers else {
            val probed = probeConnectService(computers)
            if (cancelled) return@withContext Result.failure(TransportError.ConnectionFailed("cancelled"))
            Log.d(TAG, "SDP probe: " + probed.joinToString { it.name ?: it.address } + " of ${computers.size} paired PCs")
            // An empty probe result falls back to all paired PCs.
            probed.ifEmpty { computers }
        }
        val targets = when {
            associated != null -> listOf(associated)
            reachable.size == 1 -> reachable
            else -> {
                // Several PCs remain: let the user choose.
                ConnectionSettings.clearChosenPc()
                candidates = reachable.map { PcCandidate(kind, it.address, it.name ?: it.address) }
                Log.d(TAG, "Multiple PCs: ${candidates.joinToString { it.name }} — asking user")
                return@withContext Result.failure(TransportError.ChoiceRequired)
            }
        }
        for (device in targets) {
            if (connectRfcomm(device)) return@withContext Result.success(Unit)
            if (cancelled) return@withContext Result.failure(TransportError.ConnectionFailed("cancelled"))
        }
        val reason = lastError?.message ?: "PC가 연결을 거부"
        Result.failure(TransportError.ConnectionFailed("$reason (${ErrorCodes.BT_CONNECT_FAILED})"))
    }

    private fun connectRfcomm(device: BluetoothDevice): Boolean {
        // Refresh the SDP cache if the Connect UUID is missing from it
        val cached = device.uuids?.map { it.uuid.toString() }
        if (cached?.contains(CONNECT_SERVICE_UUID.toString()) != true) {
            Log.d(TAG, "Connect UUID not in SDP cache for ${device.name}, requesting refresh")
            device.fetchUuidsWithSdp()
        }
        repeat(ATTEMPTS_PER_DEVICE) { attempt ->
            if (cancelled) return false
            val insecure = attempt > 0
            try {
                Log.d(TAG, "Connecting to ${device.name} (${device.address}), attempt ${attempt + 1}" + if (insecure) " (insecure)" else "")
                val candidateSocket = if (insecure)
                    device.createInsecureRfcommSocketToServiceRecord(CONNECT_SERVICE_UUID)
                else
                    device.createRfcommSocketToServiceRecord(CONNECT_SERVICE_UUID)
                socket = candidateSocket // kept so disconnect() can abort a pending connect
                candidateSocket.connect()
                if (cancelled) {
                    try { candidateSocket.close() } catch (_: Exception) {}
                    return false
                }
                reader = BufferedReader(InputStreamReader(candidateSocket.inputStream, Charsets.UTF_8), 4096)
                writer = BufferedWriter(OutputStreamWriter(candidateSocket.outputStream, Charsets.UTF_8), 4096)
                connectedName = device.name ?: device.address
                connectedAddress = device.address
                ConnectionSettings.choosePc(PcCandidate(kind, device.address, connectedName!!))
                Log.d(TAG, "Connected to $connectedName over RFCOMM")
                return true
            } catch (e: Exception) {
                // disconnect() closed the socket under us: not a real failure, do not retry
                // and do not overwrite lastError.
                if (cancelled) return false
                Log.w(TAG, "Connect to ${device.name} failed (attempt ${attempt + 1}): ${e.message}")
                lastError = e
            }
        }
        return false
    }

    override suspend fun disconnect(): Unit = withContext(Dispatchers.IO) {
        cancelled = true
        try { socket?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        try { writer?.close() } catch (_: Exception) {}
        reader = null
        writer = null
        socket = null
        Log.d(TAG, "Disconnected")
    }

    override suspend fun send(message: Message): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val json = ProtocolCodec.serializeMessage(message)
            val w = writer ?: return@withContext Result.failure(
                TransportError.SendFailed("Not connected")
            )
            // One write call: BufferedWriter holds its lock for it, so lines of concurrent sends don't interleave.
            w.write(json + "\n")
            w.flush()
            Log.d(TAG, "Sent: $json")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Send failed: ${e.message}", e)
            Result.failure(TransportError.SendFailed(e.message ?: "Unknown error"))
        }
    }

    override suspend fun receiveLoop(onMessage: suspend (Message) -> Unit): Unit =
        withContext(Dispatchers.IO) {
            try {
                val r = reader ?: return@withContext
                while (true) {
                    val line = r.readLine() ?: break
                    if (line.isEmpty()) continue
                    Log.d(TAG, "Received: $line")
                    val message = ProtocolCodec.deserializeMessage(line)
                    if (message != null) {
                        onMessage(message)
                    } else {
                        Log.w(TAG, "Failed to deserialize message: $line")
                    }
                }
                Log.d(TAG, "Stream closed by remote")
            } catch (e: Exception) {
                Log.e(TAG, "Receive error: ${e.message}", e)
            }
        }
}
