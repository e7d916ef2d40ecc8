/*
 * Renders a settings row whose slider picks how much one volume-button press adjusts, from 1 to
 * 10. The slider and the percent label both read MacroSettings.volumeStep, collected as Compose
 * state, and each slider move is written back through MacroSettings.setVolumeStep with the
 * context. The composable keeps no local copy of the value.
 */
package com.qualarex.connect.ui.settings

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.qualarex.connect.ui.macro.MacroSettings
import kotlin.math.roundToInt

@Composable
internal fun MacroVolumeStepSetting(context: Context) {
    Column(
        modifier = Modifier.padding(16.dp)
    ) {
        // Called with the context on every recomposition of this column, before volumeStep is
        // read.
        MacroSettings.load(context)
        // The slider shows only this collected value, so the thumb moves only when volumeStep
        // emits a new one.
        val step by MacroSettings.volumeStep.collectAsState()
        Text("볼륨 버튼 한 번에 조절할 크기",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // steps = 8 adds eight stops between 1 and 10, so the thumb snaps to the ten whole
            // values 1..10; a snapped value can land just below its stop (3.9999998), so it is
            // rounded, not truncated.
            Slider(
                value = step.toFloat(),
                onValueChange = { MacroSettings.setVolumeStep(context, it.roundToInt()) },
                valueRange = 1f..10f,
                steps = 8,
                modifier = Modifier.weight(1f)
            )
            Spacer(Modifier.width(12.dp))
            // The fixed 44dp right-aligned width keeps the slider's share of the row the same
            // whether the label reads 1% or 10%.
            Text(
                "$step%",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.width(44.dp),
                textAlign = TextAlign.End
            )
        }
    }
}
