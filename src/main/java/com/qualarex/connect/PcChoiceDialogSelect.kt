/*
 * Callback that writes one candidate's id into the shared selection state, which the confirm
 * action later matches against the candidate list.
 */
package com.qualarex.connect

import androidx.compose.runtime.MutableState
import com.qualarex.connect.transport.PcCandidate

private class PcChoiceDialogSelect(
    private val pc: PcCandidate,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = pc.id
    }
}
