/*
 * Marks an update notice as dismissed by copying its pcVersion into the shared dismissedFor state,
 * which records the version the user turned away.
 */
package com.qualarex.connect

import androidx.compose.runtime.MutableState
import com.qualarex.connect.protocol.UpdateNotice

private class UpdateNoticeDialogDismiss(
    private val current: UpdateNotice,
    private val dismissedFor: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        dismissedFor.value = current.pcVersion
    }
}
