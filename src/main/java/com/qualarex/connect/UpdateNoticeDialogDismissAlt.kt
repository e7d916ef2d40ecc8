/*
 * Writes the current notice's pcVersion into dismissedFor, the same as the other dismiss callback,
 * which records the dismissed version.
 */
package com.qualarex.connect

import androidx.compose.runtime.MutableState
import com.qualarex.connect.protocol.UpdateNotice

private class UpdateNoticeDialogDismissAlt(
    private val current: UpdateNotice,
    private val dismissedFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dismissedFor.value = current.pcVersion
    }
}
