/*
 * Shows a one-line connection status as text followed by an 8dp colored dot, built from StateFlows
 * on TransportService and BluetoothTransport. Each flow is collected as Compose state, and a
 * prioritized when picks the label, dot color and text color. While a Bluetooth probe deadline is
 * set, a coroutine keyed to it refreshes a countdown that appears in the connecting label. The row
 * is clickable only while a PC choice is pending.
 */
package com.qualarex.connect.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.qualarex.connect.transport.BluetoothTransport
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.PairingState
import com.qualarex.connect.transport.TransportService

import kotlinx.coroutines.delay

/** 연결 상태 표시 (색 점 + 문구). BT·Wi-Fi 공통. PC 선택 대기 중엔 누르면 PC 목록 다시 엶. */
@Composable
fun ConnectionStatusBar(modifier: Modifier = Modifier) {
    // Each collectAsState recomposes this bar on every emission, so the chosen case always follows
    // the latest values.
    val connected by TransportService.connectedFlow.collectAsState()
    val connecting by TransportService.connectingFlow.collectAsState()
    val kind by TransportService.connectionKindFlow.collectAsState()
    val pcName by TransportService.pcNameFlow.collectAsState()
    val choice by TransportService.pcChoiceFlow.collectAsState()
    val probeDeadline by BluetoothTransport.probeDeadlineFlow.collectAsState()
    val pairing by TransportService.pairingFlow.collectAsState()

    // probeDeadline까지 남은 초 (올림, 최소 1). deadline이 있는 동안 250ms마다 갱신.
    fun secondsLeft(deadline: Long?): Int =
        if (deadline == null) 0 else (((deadline - System.currentTimeMillis() + 999) / 1000).toInt()).coerceAtLeast(1)
    // Keying remember on probeDeadline resets the count when a new deadline arrives. For example,
    // a deadline 2400ms away gives (2400+999)/1000 = 3, and a deadline already passed is held at
    // 1.
    var remainingSec by remember(probeDeadline) { mutableStateOf(secondsLeft(probeDeadline)) }
    // A change of probeDeadline cancels the running loop and starts a new one. A null deadline
    // starts no loop, so the countdown stops until a deadline is set again.
    LaunchedEffect(probeDeadline) {
        if (probeDeadline == null) return@LaunchedEffect
        while (true) { remainingSec = secondsLeft(probeDeadline); delay(250) }
    }

    // Order decides the result. Connected wins even if a choice or pairing state is still set, and
    // a pending choice hides any pairing state.
    val (dot, text, color) = when {
        connected -> Triple(
            Color(0xFF2E7D32),
            "${pcName ?: "PC"} · ${if (kind == ConnectionSettings.KIND_WIFI) "Wi-Fi" else "Bluetooth"}",
            MaterialTheme.colorScheme.onSurfaceVariant,
        )
        choice != null -> Triple(
            MaterialTheme.colorScheme.tertiary,
            "PC 선택 필요",
            MaterialTheme.colorScheme.tertiary,
        )
        pairing is PairingState.Failed -> Triple(
            MaterialTheme.colorScheme.error,
            "PC 허용 안 됨",
            MaterialTheme.colorScheme.error,
        )
        // Covers every non-null pairing state other than Failed.
        pairing != null -> Triple(
            MaterialTheme.colorScheme.tertiary,
            "PC 승인 대기",
            MaterialTheme.colorScheme.tertiary,
        )
        // "Disconnected" needs both no attempt in progress and no known PC name. With a name but
        // no attempt in progress, the state falls through to the connecting label.
        !connecting && pcName == null -> Triple(
            MaterialTheme.colorScheme.outline,
            "연결 안 됨",
            MaterialTheme.colorScheme.error,
        )
        else -> Triple(
            MaterialTheme.colorScheme.primary,
            if (probeDeadline != null) "PC 찾는 중… ${remainingSec}초 남음" else "연결 중…",
            MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    // The clickable modifier is added only while choice is non-null, so in every other state a tap
    // does nothing.
    Row(
        // 최소 폭 150dp, 오른쪽 정렬. 문구는 한 줄로 두고 넘치면 말줄임.
        modifier = modifier
            .widthIn(min = 150.dp)
            .then(if (choice != null) Modifier.clickable { TransportService.reopenPcChoice() } else Modifier),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Because of Arrangement.End and the 150dp minimum width, the text sits left of the dot
        // and both stay at the right edge.
        Text(
            text,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            textAlign = TextAlign.End,
            color = color, style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.width(6.dp))
        // The dot takes the color of the case chosen above, clipped to a circle.
        Box(Modifier.size(8.dp).clip(CircleShape).background(dot))
    }
}
