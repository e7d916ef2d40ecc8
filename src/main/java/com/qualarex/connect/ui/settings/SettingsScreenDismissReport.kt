/*
 * Hides the bug report by clearing the flag that the bug-report action sets.
 */
package com.qualarex.connect.ui.settings

import androidx.compose.runtime.MutableState

internal fun SettingsScreenDismissReport(showReport: MutableState<Boolean>) {
    showReport.value = false
}
