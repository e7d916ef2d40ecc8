/*
 * Starts renaming a shortcut: fills the rename text with its current label, records it as the
 * rename target, and clears the menu target.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.runtime.MutableState

import com.qualarex.connect.data.ShortcutEntity

internal class OpenRenameAction(private val target: ShortcutEntity,private val renameText: MutableState<String>,private val renameTarget: MutableState<ShortcutEntity?>,private val menuTarget: MutableState<ShortcutEntity?>): () -> Unit{override fun invoke(){
    renameText.value = target.label
    renameTarget.value = target
    menuTarget.value = null
}}
