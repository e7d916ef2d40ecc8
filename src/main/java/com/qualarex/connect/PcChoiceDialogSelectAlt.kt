/*
 * Stores this candidate's id as the current selection, the same way the other select callback
 * does, for the confirm step to look up.
 */
package com.qualarex.connect

import androidx.compose.runtime.MutableState
import com.qualarex.connect.transport.PcCandidate

private class PcChoiceDialogSelectAlt(
    private val pc: PcCandidate,
    private val selected: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selected.value = pc.id
    }
}
