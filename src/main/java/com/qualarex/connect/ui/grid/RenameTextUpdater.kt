/*
 * Copies each new text value into the shared rename text state.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.runtime.MutableState

internal class RenameTextUpdater(private val renameText: MutableState<String>): (String) -> Unit{override fun invoke(text: String){
    renameText.value=text
}}
