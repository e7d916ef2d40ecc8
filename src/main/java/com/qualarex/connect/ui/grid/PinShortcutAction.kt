/*
 * Asks PinShortcutHelper to pin the target's package under its label using the given context, then
 * sets the menu target to null.
 */
package com.qualarex.connect.ui.grid

import android.content.Context

import androidx.compose.runtime.MutableState

import com.qualarex.connect.data.ShortcutEntity
import com.qualarex.connect.shortcuts.PinShortcutHelper

internal class PinShortcutAction(private val context: Context, private val target: ShortcutEntity, private val menuTarget: MutableState<ShortcutEntity?>): () -> Unit{override fun invoke(){
    PinShortcutHelper.pin(context,target.packageName,target.label)
    menuTarget.value=null
}}
