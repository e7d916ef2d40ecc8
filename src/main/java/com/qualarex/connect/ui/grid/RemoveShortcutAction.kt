/*
 * Removes the captured shortcut through the view model's remove, then sets the shared menu target
 * to null.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.runtime.MutableState

import com.qualarex.connect.data.ShortcutEntity

internal class RemoveShortcutAction(private val viewModel: ShortcutGridViewModel,private val target: ShortcutEntity,private val menuTarget: MutableState<ShortcutEntity?>): () -> Unit{override fun invoke(){
    viewModel.remove(target)
    menuTarget.value=null
}}
