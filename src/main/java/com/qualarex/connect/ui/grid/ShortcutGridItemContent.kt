/*
 * Renders the grid cell at a given index and attaches its tap and drag handling. The tile whose
 * package name matches draggingKey is drawn above the others with a layer block built from its
 * drag offset, while the other tiles animate their placement changes. The tap handler and
 * DragHandler share the caller's drag, menu and order states.
 */
package com.qualarex.connect.ui.grid

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.zIndex

import com.qualarex.connect.data.ShortcutEntity

class ShortcutGridItemContent(private val items: List<ShortcutEntity>,private val draggingKey: MutableState<String?>,private val dragStartSlotOffset: MutableState<Offset>,private val draggedDistance: MutableState<Offset>,private val currentSlotOffset: MutableState<Offset>,private val context: Context,private val haptic: HapticFeedback,private val gridState: LazyGridState,private val draggingItemSize: MutableState<IntSize>,private val dragMoved: MutableState<Boolean>,private val viewModel: ShortcutGridViewModel,private val menuTarget: MutableState<ShortcutEntity?>,private val localOrder: MutableState<List<ShortcutEntity>>,private val dbShortcuts: State<List<ShortcutEntity>>){@Composable operator fun invoke(scope: LazyGridItemScope,index: Int)
{
    val shortcut = items[index]
    // Pointer handlers keyed only on package name read this state, so they see the latest entity
    // without restarting.
    val currentShortcut = rememberUpdatedState(shortcut)
    // Package name is the drag identity. Worked example: start slot (100,0) plus drag (250,40)
    // minus current slot (300,0) gives a translation of (50,40).
    val isDragging = shortcut.packageName == draggingKey.value
    // Offset of the dragged tile relative to the slot it currently occupies
    val slotTranslation = if (isDragging)
        (dragStartSlotOffset.value +
            draggedDistance.value) -
            currentSlotOffset.value
    else
        Offset.Zero

    // The dragged tile skips animateItemPlacement, so its slot changes are not animated.
    val placementModifier = if (isDragging)
        Modifier.zIndex(1f)
    else
        with (scope) { Modifier.animateItemPlacement() }

    // The layer block is rebuilt only when the translation or the dragging flag changes.
    val layerBlock = remember(slotTranslation,isDragging) {
        DragGraphicsLayerBlock(slotTranslation,isDragging)
    }

    // Both pointer inputs restart only when the package name key changes.
    val itemModifier = placementModifier.graphicsLayer(layerBlock).pointerInput(shortcut.packageName,ShortcutTapHandler(context,currentShortcut)).pointerInput(shortcut.packageName,DragHandler(haptic, gridState,shortcut, dragStartSlotOffset, currentSlotOffset,draggingItemSize, draggedDistance, dragMoved,draggingKey, viewModel,
        currentShortcut, menuTarget,localOrder,dbShortcuts))

    Box(itemModifier){ShortcutTile(shortcut)}
}
}
