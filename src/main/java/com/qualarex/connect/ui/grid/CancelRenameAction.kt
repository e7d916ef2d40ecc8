/*
 * Clears the shared rename target to null, ending rename without touching the view model.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.runtime.MutableState

import com.qualarex.connect.data.ShortcutEntity

internal class CancelRenameAction(private val renameTarget: MutableState<ShortcutEntity?>): () -> Unit{override fun invoke(){
    renameTarget.value=null
}}
