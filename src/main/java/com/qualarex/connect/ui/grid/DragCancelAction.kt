/*
 * Abandons a drag by putting back the order read from the database and clearing the dragged tile,
 * so no reordering is kept.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualarex.connect.data.ShortcutEntity

internal class DragCancelAction(
    private val dbShortcuts: State<List<ShortcutEntity>>,
    private val localOrder: MutableState<List<ShortcutEntity>>,
    private val draggingKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        localOrder.value = dbShortcuts.value
        draggingKey.value = null
    }
}
