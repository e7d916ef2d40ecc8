/*
 * Confirms the PC choice by passing the candidate whose id matches the selection to
 * ConnectionSettings.choosePc, then clears the pending choice.
 */
package com.qualarex.connect

import androidx.compose.runtime.MutableState
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.PcCandidate
import com.qualarex.connect.transport.TransportService

private class PcChoiceDialogConfirm(
    private val list: List<PcCandidate>,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // If the list is empty or no id matches, nothing is chosen, but the flow is still cleared.
        list.firstOrNull { it.id == selected.value }?.let(ConnectionSettings::choosePc)
        TransportService.pcChoiceFlow.value = null
    }
}
