/*
 * Builds the settings screen as one column of titled cards for connection status, transport
 * choice, design, home-screen shortcuts and macros, followed by help buttons and the app version.
 * SettingsScreen reads the transport choice and the live connection flows through collectAsState,
 * so the screen recomposes when those values change. The bug-report dialog is driven by one local
 * boolean state that is handed to both the button action and the dialog's close callback.
 * AccentPaletteRow is a separate palette of circular accent swatches that reads the current accent
 * and writes a new one when a swatch is tapped.
 */
package com.qualarex.connect.ui.settings

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.qualarex.connect.BuildConfig
import com.qualarex.connect.report.BugReportDialog
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.ui.common.ContentColumn
import com.qualarex.connect.ui.common.ScreenHeader
import com.qualarex.connect.ui.theme.AppearanceSettings

const val YOUTUBE_GUIDE_URL = ""

/**
 * The default onShowOnboarding is a no-op, so the onboarding button does nothing unless the caller
 * supplies a handler.
 */
@Composable
fun SettingsScreen(onShowOnboarding: () -> Unit = {}) {
    val context = LocalContext.current
    // Each collectAsState call here takes no initial value, so it reads a StateFlow: it starts
    // from the flow's current value and stays subscribed only while this composable is in
    // composition.
    val tkind by ConnectionSettings.transportKind.collectAsState()
    val conn by TransportService.connectedFlow.collectAsState()
    val connKind by TransportService.connectionKindFlow.collectAsState()
    val pcName by TransportService.pcNameFlow.collectAsState()

    ContentColumn {
        ScreenHeader("설정")
        Spacer(Modifier.height(4.dp))

        // PC 연결 상태
        Card(Modifier.fillMaxWidth()) { ConnectionStatusCard(status = conn, kind = connKind, pcName = pcName) }
        Spacer(Modifier.height(20.dp))

        // 연결
        Text("연결 방식", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text("둘 중 하나만 사용합니다. 어느 쪽이든 기능은 동일합니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        // Any transport kind other than KIND_BLUETOOTH, including an unknown value, is treated as
        // not Bluetooth.
        val isBt = tkind == ConnectionSettings.KIND_BLUETOOTH
        // The card gets both the derived boolean and its own State handle, from a second
        // collectAsState on the same flow.
        Card(Modifier.fillMaxWidth()) { SettingsTransportCard(isBluetooth = isBt, transportKind = ConnectionSettings.transportKind.collectAsState(), context = context) }
        Spacer(Modifier.height(20.dp))

        // 디자인
        Text("디자인", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) { DesignCard(context) }
        Spacer(Modifier.height(20.dp))

        // 홈 화면 바로가기
        Text("홈 화면 바로가기", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) { ShortcutModeCard(context) }
        Spacer(Modifier.height(20.dp))

        // 매크로
        Text("매크로", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) { MacroVolumeStepSetting(context) }
        Spacer(Modifier.height(20.dp))

        // 도움말
        Text("도움말", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        // The flag survives recomposition through remember, but it returns to false if this
        // composable leaves composition or the activity is recreated.
        val showReport = remember { mutableStateOf(false) }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)) {
            OutlinedButton(onClick = onShowOnboarding) { OnboardingLabel() }
            OutlinedButton(onClick = { SettingsScreenGuideVideoAction(context) }) { GuideLabel() }
            // The dialog opens only if the action allows it. Closing it clears the flag.
            OutlinedButton(onClick = { SettingsScreenBugReportAction(context, showReport) }) { BugReportLabel() }
        }
        // The dialog exists in composition only while the flag is true, and its onClose hands the
        // same state object to SettingsScreenDismissReport.
        if (showReport.value) BugReportDialog(onClose = { SettingsScreenDismissReport(showReport) })

        Spacer(Modifier.height(24.dp))
        // The version text comes from the build-time BuildConfig value, so it changes only with a
        // new build.
        Text("Connect v${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * 강조 색 팔레트 1줄. 동적 스와치(Android 12 이상)와 시드 색 원형 스와치를 가로 스크롤로 나열.
 * 시드 스와치는 해당 시드 색으로 채운다. 선택된 셀은 onSurface 테두리와 체크 표시로 강조.
 */
@Composable
internal fun AccentPaletteRow() {
    val context = LocalContext.current
    val current by AppearanceSettings.accent.collectAsState()

    // A null seed marks the dynamic entry. It is added first, and only on Android 12 (API 31,
    // VERSION_CODES.S) or newer, since dynamic color is available only from that level.
    val entries = buildList<Pair<String, Color?>> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // 동적 Material You 스와치
            add(AppearanceSettings.ACCENT_DYNAMIC to null)
        }
        // Seed swatches follow the iteration order of accents and come after the optional dynamic
        // entry.
        AppearanceSettings.accents.forEach { add(it.key to it.seed) }
    }

    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        entries.forEach { (key, seed) ->
            val selected = key == current
            // Unselected swatches get a zero-width transparent border, so every cell uses the same
            // modifier chain.
            val ringWidth = if (selected) 3.dp else 0.dp
            val ringColor = if (selected) MaterialTheme.colorScheme.onSurface else Color.Transparent
            // Clip comes before background, border and clickable, so the seed fill or gradient and
            // the click ripple are drawn inside the circle. Tapping writes the key through
            // setAccent, and the new value comes back through the accent flow.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .then(
                        if (seed != null) Modifier.background(seed)
                        else Modifier.background(
                            Brush.sweepGradient(
                                listOf(
                                    Color(0xFF4285F4), Color(0xFF34A853), Color(0xFFFBBC05),
                                    Color(0xFFEA4335), Color(0xFF4285F4),
                                )
                            )
                        )
                    )
                    .border(ringWidth, ringColor, CircleShape)
                    .clickable { AppearanceSettings.setAccent(context, key) },
                contentAlignment = Alignment.Center,
            ) {
                // The selected case is checked first, so a selected dynamic swatch shows the check
                // instead of M, and unselected seed swatches show no label.
                when {
                    selected -> Text("✓", color = Color.White,
                        style = MaterialTheme.typography.titleMedium)
                    seed == null -> Text("M", color = Color.White,
                        style = MaterialTheme.typography.labelLarge)
                    else -> {}
                }
            }
        }
    }
}
