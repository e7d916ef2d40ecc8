/*
 * Starts a drag on a long press. After a haptic pulse, it records the tile's grid slot and size,
 * resets the distance and the moved flag, and marks the tile as dragged by its package name.
 * DragMoveAction adds the pointer distance to this slot and size when it finds the tile under the
 * center.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.IntSize
import com.qualarex.connect.data.ShortcutEntity

internal class DragStartAction(
    private val haptic: HapticFeedback,
    private val gridState: LazyGridState,
    private val shortcut: ShortcutEntity,
    private val dragStartSlotOffset: MutableState<Offset>,
    private val currentSlotOffset: MutableState<Offset>,
    private val draggingItemSize: MutableState<IntSize>,
    private val draggedDistance: MutableState<Offset>,
    private val dragMoved: MutableState<Boolean>,
    private val draggingKey: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        val info = gridState.layoutInfo.visibleItemsInfo.find { it.key == shortcut.packageName }
        val slot =
            if (info != null) Offset(info.offset.x.toFloat(), info.offset.y.toFloat()) else Offset.Zero
        dragStartSlotOffset.value = slot
        currentSlotOffset.value = slot
        draggingItemSize.value = info?.size ?: IntSize.Zero
        draggedDistance.value = Offset.Zero
        dragMoved.value = false
        draggingKey.value = shortcut.packageName
    }
}
