/*
 * Implements the function type that pointerInput expects, so one instance can be handed straight
 * to it, and the drag starts only after a long press. The four action objects share state holders.
 * dragStartSlotOffset, currentSlotOffset and draggingItemSize reach both the start and move
 * actions. dragMoved reaches start, move and end, localOrder reaches move, end and cancel, and
 * draggingKey reaches start, end and cancel.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.qualarex.connect.data.ShortcutEntity

/** A tile's drag after a long press, joined from the Drag*Action pieces. */
internal class DragHandler(
    private val haptic: HapticFeedback,
    private val gridState: LazyGridState,
    private val shortcut: ShortcutEntity,
    private val dragStartSlotOffset: MutableState<Offset>,
    private val currentSlotOffset: MutableState<Offset>,
    private val draggingItemSize: MutableState<IntSize>,
    private val draggedDistance: MutableState<Offset>,
    private val dragMoved: MutableState<Boolean>,
    private val draggingKey: MutableState<String?>,
    private val viewModel: ShortcutGridViewModel,
    private val latest: State<ShortcutEntity>,
    private val menuTarget: MutableState<ShortcutEntity?>,
    private val localOrder: MutableState<List<ShortcutEntity>>,
    private val dbShortcuts: State<List<ShortcutEntity>>,
) : suspend (PointerInputScope) -> Unit {
    /**
     * New action objects are built each time the detector starts in this scope. Only the move
     * action gets the scope itself, only the end action gets the view model, and the cancel action
     * gets dbShortcuts instead.
     */
    override suspend fun invoke(scope: PointerInputScope) = scope.detectDragGesturesAfterLongPress(
        onDragStart = DragStartAction(
            haptic, gridState, shortcut, dragStartSlotOffset, currentSlotOffset, draggingItemSize,
            draggedDistance, dragMoved, draggingKey,
        ),
        onDragEnd = DragEndAction(viewModel, dragMoved, latest, menuTarget, localOrder, draggingKey),
        onDragCancel = DragCancelAction(dbShortcuts, localOrder, draggingKey),
        onDrag = DragMoveAction(
            scope, gridState, draggedDistance, dragMoved, dragStartSlotOffset, draggingItemSize,
            shortcut, localOrder, currentSlotOffset,
        ),
    )
}
