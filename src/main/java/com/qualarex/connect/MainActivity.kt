package com.qualarex.connect

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.qualarex.connect.report.BugReporter
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.ui.common.AppAlerts
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        BugReporter.installCrashHandler(this)
        if (BugReporter.isAvailable(this)) {
            // Runs in lifecycleScope, so the flush is cancelled if the activity is destroyed
            // first.
            lifecycleScope.launch { BugReporter.flushPendingCrash(this@MainActivity) }
        }
        // Starts the service either at once or from the permission callback, never both on one
        // call.
        requestRuntimePermissions()
        setContent { ConnectTheme { ConnectAppRoot() } }
    }

    override fun onStart() {
        super.onStart()
        // The flag is true only between onStart and onStop.
        AppAlerts.setUiVisible(true)
    }

    override fun onStop() {
        AppAlerts.setUiVisible(false)
        super.onStop()
    }

    private fun requestRuntimePermissions() {
        // BLUETOOTH_CONNECT exists from API 31 and POST_NOTIFICATIONS from API 33; on older
        // versions the list is empty and the service starts directly.
        val wanted = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(Manifest.permission.BLUETOOTH_CONNECT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }

        if (wanted.isNotEmpty()) {
            permissionLauncher.launch(wanted.toTypedArray())
        } else {
            startTransportService()
        }
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        // BLUETOOTH_CONNECT 결과만 확인한다 (요청하지 않았으면 허용된 것으로 본다)
        val btGranted = results[Manifest.permission.BLUETOOTH_CONNECT] ?: true
        // 권한 결과와 관계없이 서비스는 시작
        startTransportService()
        // With another transport selected, a denied Bluetooth permission needs no action, so no
        // alert.
        if (!btGranted && ConnectionSettings.transportKind.value == "bluetooth") {
            AppAlerts.show(
                this,
                "Bluetooth 권한이 필요합니다",
                "Bluetooth로 PC에 연결하려면 '근처 기기' 권한이 필요합니다. " +
                    "휴대폰 설정 → 애플리케이션 → Connect → 권한에서 허용하거나, " +
                    "Connect 설정에서 연결 방식을 Wi-Fi로 바꾸세요.",
                "0x0000120001",
            )
        }
    }

    private fun startTransportService() {
        // From API 26 the started service must call startForeground shortly after, or the system
        // stops the app.
        ContextCompat.startForegroundService(this, Intent(this, TransportService::class.java))
    }
}
