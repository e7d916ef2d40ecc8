package com.qualarex.connect.ui.picker

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.qualarex.connect.protocol.TargetInfo
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.ui.common.contentMaxWidth

/**
 * Drives the picker via the TransportService. On entry we start the service with the
 * request-targets action; the service delivers `targets` and the connection state into
 * [TransportService.targetsFlow] / [TransportService.connectedFlow], which we observe here.
 *
 * Three local UI states handled in order of precedence:
 *  - not connected → "PC에 연결되어 있지 않습니다".
 *  - `targets == null` (connected but the first `targets` not yet here) → spinner +
 *    "PC에서 프로그램 목록을 가져오는 중...".
 *  - `targets` non-null → list + filter.
 */
@Composable
fun TargetPickerScreen(onPick: (targetId: String, friendlyName: String) -> Unit) {
    val ctx = LocalContext.current
    // Without an initial value, collectAsState() only accepts a StateFlow, so the current value is
    // read on the first frame.
    val targets by TransportService.targetsFlow.collectAsState()
    val connected by TransportService.connectedFlow.collectAsState()
    // remember keeps the query across recompositions but not across configuration changes.
    var query by remember { mutableStateOf("") }

    // Kick off the target-list request through the service.
    LaunchedEffect(connected) {
        // Runs each time the screen enters composition, not on recomposition, so returning to the
        // picker sends a fresh request; and again when the connection comes or goes, as the
        // service sends none while not connected.
        ctx.startService(Intent(ctx, TransportService::class.java).apply {
            action = TransportService.ACTION_REQUEST_TARGETS
        })
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier
                .widthIn(max = contentMaxWidth())
                .fillMaxSize(),
        ) {
            Text(
                "PC 프로그램 선택",
                Modifier.padding(16.dp),
                style = MaterialTheme.typography.headlineSmall,
            )

            // Order is the precedence: when disconnected, the message wins even if targets still
            // holds a list.
            when {
                // Not connected to any PC yet — the most actionable message first.
                !connected -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "PC에 연결되어 있지 않습니다.\nPC에서 ConnectCompanion이 실행 중인지 확인하세요.",
                        Modifier.padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Connected but list still pending.
                targets == null -> Box(
                    Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator()
                        Text(
                            "PC에서 프로그램 목록을 가져오는 중...",
                            Modifier.padding(top = 16.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                else -> {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        label = { Text("검색") },
                        singleLine = true,
                    )
                    // The when branch already rules out null, but a delegated property cannot be
                    // smart-cast, so orEmpty() is needed to compile. A blank or whitespace-only
                    // query shows every target; otherwise matching is a case-insensitive substring
                    // test on the name, e.g. "pad" matches "Notepad".
                    val filtered = (targets.orEmpty()).filter {
                        query.isBlank() || it.name.contains(query, ignoreCase = true)
                    }
                    LazyColumn(Modifier.fillMaxSize()) {
                        // LazyColumn keys must be unique, so a duplicate id in the list throws at
                        // layout. Keying by id keeps each row's identity stable as the filter
                        // changes.
                        items(filtered, key = { it.id }) { t: TargetInfo ->
                            Text(
                                t.name,
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onPick(t.id, t.name) }
                                    .padding(horizontal = 16.dp, vertical = 14.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
            }
        }
    }
}
