/*
 * Resets the shared menu target state to null, so no shortcut stays selected.
 */
package com.qualarex.connect.ui.grid

import androidx.compose.runtime.MutableState

import com.qualarex.connect.data.ShortcutEntity

internal class ClearMenuTargetAction(private val menuTarget: MutableState<ShortcutEntity?>):
    () -> Unit{override fun invoke(){menuTarget.value=null}}
