/*
 * Creates the dismissal state, starting at null so no version counts as dismissed.
 */
package com.qualarex.connect

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private val UpdateNoticeDialogDismissedFor: () -> MutableState<String?> = { mutableStateOf<String?>(null) }
