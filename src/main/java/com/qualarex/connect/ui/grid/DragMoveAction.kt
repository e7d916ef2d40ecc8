/*
 * Handles each step of a drag. It adds the step to the running distance and marks the gesture as a
 * real drag once it passes the touch slop. It then moves the dragged tile in the list to the slot
 * of whatever visible tile lies under the tile's center.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import com.qualarex.connect.data.ShortcutEntity

internal class DragMoveAction(
    private val scope: PointerInputScope,
    private val gridState: LazyGridState,
    private val draggedDistance: MutableState<Offset>,
    private val dragMoved: MutableState<Boolean>,
    private val dragStartSlotOffset: MutableState<Offset>,
    private val draggingItemSize: MutableState<IntSize>,
    private val shortcut: ShortcutEntity,
    private val localOrder: MutableState<List<ShortcutEntity>>,
    private val currentSlotOffset: MutableState<Offset>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Marks the change as consumed, so other pointer handlers can see this step has already
        // been used.
        change.consume()
        draggedDistance.value += dragAmount
        // The flag only goes from false to true. The distance is the net offset from the start, so
        // moving back inside the slop does not reset it.
        if (!dragMoved.value && draggedDistance.value.getDistance() > scope.viewConfiguration.touchSlop) {
            dragMoved.value = true
        }
        val itemSize = draggingItemSize.value
        // The center uses the slot where the drag began, not the current slot. Example: a start
        // slot of (100, 200), a distance of (30, -10) and an 80x80 item give a center of (170,
        // 230).
        val center =
            dragStartSlotOffset.value +
                draggedDistance.value +
                Offset(itemSize.width / 2f, itemSize.height / 2f)
        // The visible item under the dragged item's center, other than itself and the add button.
        val target =
            gridState.layoutInfo.visibleItemsInfo.find { item ->
                item.key != shortcut.packageName &&
                    item.key != ADD_TILE_KEY &&
                    center.x >= item.offset.x && center.x <= item.offset.x + item.size.width &&
                    center.y >= item.offset.y && center.y <= item.offset.y + item.size.height
            }
        if (target != null) {
            val i = localOrder.value.indexOfFirst { it.packageName == shortcut.packageName }
            val toIdx = target.index
            // This skips three cases: a tile missing from the list, a target index outside the
            // list, and a move onto its own position.
            if (i != -1 && toIdx in 0 until localOrder.value.size && i != toIdx) {
                val list = localOrder.value.toMutableList()
                // Removing and then inserting shifts the tiles in between by one place. For
                // example, moving index 1 to index 3 turns [A,B,C,D] into [A,C,D,B].
                list.add(toIdx, list.removeAt(i))
                localOrder.value = list
                currentSlotOffset.value = Offset(target.offset.x.toFloat(), target.offset.y.toFloat())
            }
        }
    }
}
