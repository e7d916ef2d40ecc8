/*
 * Draws a row of filter chips that share the width equally through weight(1f) and reports taps by
 * value. The caller stores the choice and passes it back as selected.
 */
package com.qualarex.connect.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 한 줄의 선택지. 각 쌍은 (보이는 이름, 값)이고, 값이 [selected]와 같은 칸이 선택된 칸이다. */
@Composable
fun SegmentedChoice(
    options: List<Pair<String, String>>,
    selected: String,
    onSelected: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection is by value equality, so two options with the same value would both be
        // highlighted.
        options.forEach { (label, value) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelected(value) },
                label = { Text(label) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
