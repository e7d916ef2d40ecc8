/*
 * Renders a three-step onboarding guide for linking the phone to a PC companion program. It
 * collects ConnectionSettings.transportKind and TransportService's connected and PC-name flows as
 * Compose state, so the steps redraw whenever those values change. Step two picks its guidance
 * from the selected transport kind, and step three reports the link once a PC is connected. The
 * finish button records completion in AppPrefs and then calls onDone. StepCard gives every step
 * the same numbered card layout.
 */
package com.qualarex.connect.ui.onboarding

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.qualarex.connect.AppPrefs
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.ui.common.ContentColumn

/**
 * Target of the step-one button's ACTION_VIEW intent.
 */
const val PC_DOWNLOAD_URL = "https://downloads.example/connect"

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    // collectAsState subscribes while this composable is in composition, so a change to transport
    // kind, connection or PC name recomposes the screen without any user action.
    val kind by ConnectionSettings.transportKind.collectAsState()
    val connected by TransportService.connectedFlow.collectAsState()
    val pcName by TransportService.pcNameFlow.collectAsState()
    // Any kind other than KIND_BLUETOOTH, including unknown values, gets the Wi-Fi/LAN text in
    // step two.
    val isBt = kind == ConnectionSettings.KIND_BLUETOOTH

    ContentColumn {
        Text("Connect 시작하기", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "폰에서 PC 프로그램을 실행하고, 미디어·전원을 제어하고, PC 상태를 확인합니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))

        StepCard(number = 1, title = "PC에 Connect Companion 설치") {
            Text("PC에 설치 프로그램을 설치하고 자동 시작을 켭니다.")
            Spacer(Modifier.height(10.dp))
            Button(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PC_DOWNLOAD_URL))) }) {
                Text("PC 다운로드 페이지 열기")
            }
        }
        Spacer(Modifier.height(12.dp))
        StepCard(number = 2, title = "연결 방식 선택") {
            Text("모든 기능은 Companion을 실행 중인 PC에 직접 연결합니다. 대부분의 사용자는 Wi-Fi/LAN을 선택하면 됩니다.")
            Spacer(Modifier.height(10.dp))
            // Only Bluetooth needs an action here, because pairing is done in system settings
            // outside the app; the other kinds just get explanatory text.
            if (isBt) {
                Button(
                    onClick = { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) },
                ) { Text("Bluetooth 설정에서 PC 페어링") }
            } else {
                Text("같은 Wi-Fi(LAN)에 있으면 추가 설정 없이 자동으로 찾습니다.", style = MaterialTheme.typography.bodyMedium)
                Text("Wi-Fi가 아니면 설정 → 연결 방식에서 Tailscale 또는 Bluetooth를 선택합니다.", style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(12.dp))
        StepCard(number = 3, title = "연결 확인") {
            // pcName is read only inside the connected branch, so whatever it holds while
            // disconnected is never shown.
            if (connected) {
                Text("PC와 연결됨: $pcName", color = Color(0xFF2E7D32), fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text("상태 탭에서 상태를 새로고치고, 미디어 탭에서 재생을 확인합니다.")
            } else {
                Text("같은 LAN에 있으면 몇 초 안에 자동으로 연결됩니다.")
            }
        }
        Spacer(Modifier.height(24.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // The preference is written before onDone runs, so anything onDone triggers already
            // sees onboarding as finished. The button is enabled whether or not a PC is connected;
            // only its label changes with the connection state.
            Button(onClick = {
                AppPrefs.setOnboardingDone(context, true)
                onDone()
            }) { Text(if (connected) "완료" else "확인으로 진행") }
        }
    }
}

@Composable
private fun StepCard(number: Int, title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$number",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.width(10.dp))
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(10.dp))
            content()
        }
    }
}
