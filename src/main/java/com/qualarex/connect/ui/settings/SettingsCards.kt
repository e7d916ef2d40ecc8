/*
 * Builds the bodies of the connection-status and design cards, plus three plain text labels. The
 * status card only reads its arguments. The design card collects AppearanceSettings flows and
 * writes each chip tap back through its setters, so the chips follow the stored values once those
 * flows update.
 */
package com.qualarex.connect.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.ui.common.SegmentedChoice
import com.qualarex.connect.ui.theme.AppearanceSettings

// PC 연결 상태 카드 — 연결 여부, 방식, PC 이름.
@Composable
internal fun ConnectionStatusCard(status: Boolean, kind: String?, pcName: String?) {
    Column(Modifier.padding(16.dp)) {
        Text("PC 연결 상태", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))
        // Green when connected, the theme's error colour otherwise.
        Text(
            if (status) "연결됨" else "연결 안 됨",
            color = if (status) Color(0xFF2E7D32) else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.titleMedium,
        )
        if (status) {
            // A null name becomes "PC", and any kind other than KIND_WIFI, null included, reads as
            // Bluetooth. For example, a connected Wi-Fi PC named Desk gives "Desk · Wi-Fi".
            Text("${pcName ?: "PC"} · ${if (kind == ConnectionSettings.KIND_WIFI) "Wi-Fi" else "Bluetooth"}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// 디자인 카드 — 테마, 강조색, 바로가기 모양. 바꾸면 바로 반영되고 저장된다.
@Composable
internal fun DesignCard(context: Context) {
    // Both are collected as state, so a new value in either flow redraws the highlighted chips
    // without a separate refresh.
    val themeMode by AppearanceSettings.themeMode.collectAsState()
    val style by AppearanceSettings.shortcutStyle.collectAsState()
    Column(Modifier.padding(16.dp)) {
        Text("테마", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        // The second element of each pair is what setThemeMode stores; the first is only the
        // visible label.
        SegmentedChoice(
            options = listOf(
                "시스템" to AppearanceSettings.THEME_SYSTEM,
                "라이트" to AppearanceSettings.THEME_LIGHT,
                "다크" to AppearanceSettings.THEME_DARK,
            ),
            selected = themeMode,
            onSelected = { AppearanceSettings.setThemeMode(context, it) },
        )
        Spacer(Modifier.height(16.dp))
        Text("강조색", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        AccentPaletteRow()
        Spacer(Modifier.height(16.dp))
        Text("바로가기 모양", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        // Same pattern for the tile style: the stored value drives the highlight, and the label is
        // only for display.
        SegmentedChoice(
            options = listOf(
                "아이콘" to AppearanceSettings.STYLE_ICON,
                "이름" to AppearanceSettings.STYLE_LABEL,
                "아이콘+이름" to AppearanceSettings.STYLE_ICON_LABEL,
            ),
            selected = style,
            onSelected = { AppearanceSettings.setShortcutStyle(context, it) },
        )
    }
}

/**
 * Fixed-text labels, written as composables so they can be passed where a composable slot is
 * expected.
 */
@Composable
internal fun OnboardingLabel() = Text("시작 안내")

@Composable
internal fun GuideLabel() = Text("가이드 영상")

@Composable
internal fun BugReportLabel() = Text("버그 제보")
