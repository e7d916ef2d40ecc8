/*
 * Sends the rename text, read at invoke time, to the view model's rename for the captured target,
 * then clears the rename target.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.runtime.MutableState

import com.qualarex.connect.data.ShortcutEntity

internal class ConfirmRenameAction(private val viewModel: ShortcutGridViewModel,private val target: ShortcutEntity,private val renameText: MutableState<String>,private val renameTarget: MutableState<ShortcutEntity?>): () -> Unit{override fun invoke(){
    viewModel.rename(target,renameText.value)
    renameTarget.value=null
}}
