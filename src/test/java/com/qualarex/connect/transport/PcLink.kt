package com.qualarex.connect.transport

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.example.PhoneHost
import com.qualarex.connect.restartSettings
import com.qualarex.connect.ui.common.AppAlerts
import java.io.Closeable
import java.nio.file.Files
import standin.pc.PcConfig
import standin.pc.PcStandIn
import standin.pc.StandInConfig

/**
 * The app's service on a phone on Wi-Fi, against an in-process stand-in PC on the loopback net
 * [net] (PCs at 127.[net].x, discovery at 127.[net].1), as the app joins them. With [bluetooth], the
 * app uses Bluetooth, with the stand-in's PCs paired.
 */
class PcLink(
    net: Int,
    pcs: List<PcConfig>,
    bluetooth: Boolean = false,
    configure: (StandInConfig) -> StandInConfig = { it },
) : Closeable {
    val host = PhoneHost().apply { grantPermissions(); joinWifi() }
    val app get() = host.app
    val discovery = "127.$net.0.1"
    val standIn = PcStandIn(
        configure(StandInConfig(
            pcs = pcs.mapIndexed { i, pc -> pc.copy(address = "127.$net.0.${i + 2}") },
            discoveryAddress = discovery,
            keysDir = Files.createTempDirectory("keys").toFile(),
        )),
        log = { println("stand-in: $it") },
    ).start()

    init {
        ConnectionSettings.setTransportKind(app, if (bluetooth) ConnectionSettings.KIND_BLUETOOTH else ConnectionSettings.KIND_WIFI)
        ConnectionSettings.setDiscoveryAddress(app, discovery)
        if (bluetooth) host.joinBluetooth(standIn.config.pcs.map { it.name to it.address })
    }

    fun pc(name: String) = standIn.pc(name)

    fun startService(intent: Intent = Intent(app, TransportService::class.java)) {
        app.startService(intent)
        host.deliverServiceIntents()
    }

    fun runUntil(seconds: Double = 15.0, done: () -> Boolean) = host.runUntil(seconds, done = done)

    override fun close() {
        host.stopService()
        standIn.close()
        resetServiceState()
        // The settings PcLink set and the service loaded go back to a fresh start's.
        restartSettings()
    }
}

/** The service's process-wide state goes back to a fresh start's. */
fun resetServiceState() {
    TransportService.connectedFlow.value = false
    TransportService.connectingFlow.value = false
    TransportService.connectionKindFlow.value = null
    TransportService.pcNameFlow.value = null
    TransportService.pairingFlow.value = null
    TransportService.pcChoiceFlow.value = null
    TransportService.statusFlow.value = null
    TransportService.targetsFlow.value = null
    TransportService.updateNoticeFlow.value = null
    ConnectionSettings.clearChosenPc()
    AppAlerts.setUiVisible(false)
    AppAlerts.current.value = null
    ConnectionSettings.clearLastPc(ApplicationProvider.getApplicationContext())
}
