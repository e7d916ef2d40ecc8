/*
 * Shows a card for choosing what a shortcut does, as a two-option segmented control bound to
 * ConnectionSettings.shortcutMode. The chosen value is written back through setShortcutMode with
 * the caller's context. The card redraws from the collected flow rather than from local state, and
 * a line of explanatory text below the control changes with the current mode.
 */
package com.qualarex.connect.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.ui.common.SegmentedChoice

// Content of the shortcut behaviour card.
@Composable
internal fun ColumnScope.ShortcutModeCard(context: Context) {
    Column(Modifier.padding(16.dp)) {
        Text("바로가기를 눌렀을 때", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(8.dp))
        // collectAsState recomposes this card whenever shortcutMode emits, so the selection and
        // the text below both follow the stored setting after setShortcutMode runs.
        val mode by ConnectionSettings.shortcutMode.collectAsState()
        SegmentedChoice(
            options = listOf("실행만" to ConnectionSettings.SHORTCUT_RUN_ONLY, "Connect도 열기" to ConnectionSettings.SHORTCUT_OPEN_APP),
            selected = mode,
            onSelected = { ConnectionSettings.setShortcutMode(context, it) },
        )
        Spacer(Modifier.height(8.dp))
        // Only SHORTCUT_OPEN_APP selects the first text; any other mode value, including
        // SHORTCUT_RUN_ONLY, shows the second.
        Text(
            text = if (mode == ConnectionSettings.SHORTCUT_OPEN_APP) "PC에서 프로그램을 실행하고 Connect 앱 화면도 엽니다."
                   else "화면 전환 없이 PC에서 프로그램만 실행합니다. 실패하면 알림으로 알려 드립니다.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
