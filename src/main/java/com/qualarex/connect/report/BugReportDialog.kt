/*
 * Shows the bug-report dialog in one of three states, chosen by result. While result is null,
 * there is a text field with send and cancel. On success, it shows the receipt string that
 * BugReporter.send returned. On failure, it shows the exception's message. Both outcomes offer
 * only a close button. Sending trims the text and runs BugReporter.send in the composition's
 * coroutine scope. Meanwhile, the sending flag disables the button and ignores dismiss requests,
 * so the dialog stays until an outcome arrives.
 */
package com.qualarex.connect.report

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** 버그 제보 창: 사용자의 글(예: 오류 코드)을 BugReporter로 보내고 결과를 보여 준다. */
@Composable
fun BugReportDialog(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var message by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Result<String>?>(null) }
    // The state is copied into a local value, because a delegated var cannot be smart-cast in the
    // when and if below.
    val sent = result
    AlertDialog(
        onDismissRequest = { if (!sending) onClose() },
        title = { Text("버그 제보") },
        text = {
            when {
                sent == null -> Column {
                    Text("어떤 문제가 있었는지 적어 주세요. 오류 코드가 있으면 함께 적어 주세요.")
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = message, onValueChange = { message = it }, label = { Text("내용") })
                }
                sent.isSuccess -> Text("보냈습니다. 접수 번호: ${sent.getOrNull()}")
                else -> Text("보내지 못했습니다: ${sent.exceptionOrNull()?.message}")
            }
        },
        confirmButton = {
            if (sent == null) {
                // The button is enabled only for non-blank text while nothing is in flight. So "
                // " cannot be sent, and a second tap cannot start another send.
                TextButton(
                    enabled = message.isNotBlank() && !sending,
                    onClick = {
                        sending = true
                        scope.launch {
                            // Setting result switches the dialog to its outcome view. Clearing
                            // sending afterwards lets a dismiss request close the dialog again.
                            result = BugReporter.send(context, message.trim())
                            sending = false
                        }
                    },
                ) { Text("보내기") }
            } else {
                TextButton(onClick = onClose) { Text("닫기") }
            }
        },
        dismissButton = { if (sent == null) TextButton(onClick = onClose) { Text("취소") } },
    )
}
