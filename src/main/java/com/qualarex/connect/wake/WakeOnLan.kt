package com.qualarex.connect.wake

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.qualarex.connect.transport.ConnectionSettings
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Wake-on-LAN: the PCs seen while signed in, kept in prefs, and the magic packet to wake one. */
object WakeOnLan {
    private const val PREFS_NAME = "connect_wake"
    private const val KEY_TARGETS = "targets"
    private const val WAKE_PORT = 9

    private var loaded = false
    private val _targets = MutableStateFlow<List<WakePc>>(emptyList())
    val targets: StateFlow<List<WakePc>> = _targets

    /** The phone's Wi-Fi network, or null when it is not on Wi-Fi. */
    fun wifiNetwork(ctx: Context): Network? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    fun load(ctx: Context) {
        if (loaded) return
        val stored = prefs(ctx).getString(KEY_TARGETS, null)
        _targets.value = stored?.let { runCatching { Json.decodeFromString<List<WakePc>>(it) }.getOrNull() }.orEmpty()
        loaded = true
    }

    /** One entry a PC: a PC with the same MAC replaces its earlier entry. */
    fun remember(ctx: Context, pc: WakePc) {
        load(ctx)
        val next = _targets.value.filterNot { it.mac.equals(pc.mac, ignoreCase = true) } + pc
        _targets.value = next
        prefs(ctx).edit().putString(KEY_TARGETS, Json.encodeToString(next)).apply()
    }

    /** Sends the magic packet to the PC's broadcast address (else the discovery address), port 9. */
    suspend fun send(ctx: Context, pc: WakePc): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val packet = magicPacket(pc.mac)
            val address = InetAddress.getByName(pc.broadcastAddress ?: ConnectionSettings.discoveryAddress(ctx))
            DatagramSocket().use { socket ->
                socket.broadcast = true
                wifiNetwork(ctx)?.let { runCatching { it.bindSocket(socket) } }
                socket.send(DatagramPacket(packet, packet.size, address, WAKE_PORT))
            }
        }
    }

    /** Six 0xFF bytes, then the MAC sixteen times; a MAC that isn't six hex pairs throws. */
    internal fun magicPacket(mac: String): ByteArray {
        val parts = mac.split(':', '-')
        require(parts.size == 6 && parts.all { it.length == 2 }) { "MAC 주소가 올바르지 않습니다: $mac" }
        val bytes = parts.map { it.toInt(16).toByte() }
        return ByteArray(6) { 0xFF.toByte() } + List(16) { bytes }.flatten()
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
