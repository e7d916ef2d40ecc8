/*
 * Shows a card with a slider that sets how many volume steps one gesture moves, stored in
 * MacroSettings.volumeStep. The slider reads the collected flow and writes each change through
 * setVolumeStep. The card then redraws from the flow, and a caption shows the current value.
 */
package com.qualarex.connect.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualarex.connect.ui.macro.MacroSettings
import kotlin.math.roundToInt

// Content of the volume step card.
@Composable
private fun ColumnScope.VolumeStepCard(context: Context) {
    Column(Modifier.padding(16.dp)) {
        Text("볼륨 키 한 번에 조절할 단계", style = MaterialTheme.typography.titleSmall)
        Text(
            text = "제스처로 볼륨을 올리거나 내릴 때 한 번에 몇 단계씩 움직일지예요.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        val step by MacroSettings.volumeStep.collectAsState()
        // With valueRange 1..10, steps = 8 adds eight interior stops between the two ends, giving
        // ten positions, one per whole number.
        Slider(
            value = step.toFloat(),
            onValueChange = { MacroSettings.setVolumeStep(context, it.roundToInt().coerceIn(1, 10)) },
            valueRange = 1f..10f,
            steps = 8,
        )
        // This caption uses the collected step, so it changes only after setVolumeStep's value
        // comes back through the flow.
        Text("현재: ${step}단계", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
