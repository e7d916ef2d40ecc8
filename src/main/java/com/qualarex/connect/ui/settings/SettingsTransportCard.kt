/*
 * Builds the body of the connection-method card, with a Wi-Fi/Bluetooth selector, a hint line, an
 * optional remembered-PC row and a Bluetooth-only discovery estimate. The selector's highlight
 * comes from transportKind, while the hint text and the estimate follow the separate isBluetooth
 * flag from the caller. Taps write through ConnectionSettings, and the screen is expected to
 * recompose from that state.
 */
package com.qualarex.connect.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.qualarex.connect.transport.BluetoothTransport
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.ui.common.SegmentedChoice
import kotlinx.coroutines.runBlocking

// 연결 방식 카드의 내용 (SettingsScreen 의 Card 안에서 사용)
@Composable
internal fun ColumnScope.SettingsTransportCard(
    isBluetooth: Boolean,
    transportKind: State<String>,
    context: Context
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Reading the State by delegation here makes this Column recompose whenever the stored
        // transport kind changes.
        val kind by transportKind
        // Each pair maps a visible label to the stored value, and the chip whose value equals kind
        // is shown as selected; the suspending setter is run to completion with runBlocking inside
        // the click handler.
        SegmentedChoice(
            options = listOf("Wi-Fi" to ConnectionSettings.KIND_WIFI, "Bluetooth" to ConnectionSettings.KIND_BLUETOOTH),
            selected = kind,
            onSelected = { k -> runBlocking { ConnectionSettings.setTransportKind(context, k) } }
        )
        Spacer(Modifier.height(10.dp))
        Text(
            if (isBluetooth) "페어링된 PC와 직접 연결합니다 (공유기 불필요)"
            else "같은 공유기 안의 PC를 자동으로 찾아 연결합니다 (IP 입력 불필요)",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth()
        )
        // 최근 연결 PC 표시
        val lastPc by ConnectionSettings.lastPc.collectAsState()
        // The row appears only while lastPc is non-null, and collectAsState keeps it in step with
        // that flow.
        lastPc?.let { pc ->
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("먼저 연결할 PC", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                    Text(pc.name, style = MaterialTheme.typography.bodyLarge)
                    Text("마지막으로 연결한 PC입니다. 이 PC가 보이면 묻지 않고 연결합니다.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                OutlinedButton(onClick = { runBlocking { ConnectionSettings.clearLastPc(context) } }) { Text("해제") }
            }
        }
        // Bluetooth 발견 지연 추정 — 페어링된 PC 수 기반 추정만 표시
        if (isBluetooth) {
            // Keyed on kind, so probeEstimate runs again when the transport kind changes rather
            // than on every recomposition; its pair is split into bonded count and seconds.
            val (bonded, seconds) = remember(kind) { BluetoothTransport.probeEstimate(context) }
            // With one or zero bonded PCs the estimate is hidden, so it shows for 2 bonded but not
            // for 1.
            if (bonded > 1) {
                Spacer(Modifier.height(6.dp))
                Text("페어링된 PC ${bonded}대 · PC를 찾는 데 ${seconds}초 걸립니다", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
