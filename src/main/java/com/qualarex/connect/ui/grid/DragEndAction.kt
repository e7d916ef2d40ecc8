/*
 * Finishes a long press on a tile and then chooses one of two outcomes. If the pointer never
 * passed the touch slop, the tile is chosen for the menu. If it did, the reordered list goes to
 * the view model to be saved.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualarex.connect.data.ShortcutEntity

internal class DragEndAction(
    private val viewModel: ShortcutGridViewModel,
    private val dragMoved: MutableState<Boolean>,
    private val latest: State<ShortcutEntity>,
    private val menuTarget: MutableState<ShortcutEntity?>,
    private val localOrder: MutableState<List<ShortcutEntity>>,
    private val draggingKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A long press without movement opens the menu; a real drag saves the new order.
        if (!dragMoved.value) {
            menuTarget.value = latest.value
        } else {
            viewModel.persistOrder(localOrder.value)
        }
        // This is cleared in both branches, so no tile stays marked as dragged once the gesture
        // ends.
        draggingKey.value = null
    }
}
