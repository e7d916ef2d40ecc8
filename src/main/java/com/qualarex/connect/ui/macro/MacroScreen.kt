/*
 * Renders a remote-control screen whose buttons ask TransportService to run media, volume and
 * power macros on a PC, and a button that sends a wake signal to a saved PC. Each macro press goes
 * through sendMacro, which starts the service with an intent carrying the action and, for volume
 * steps only, an amount. Restart and shutdown do not send directly: PowerSection hands an (action,
 * message) pair to MacroScreen's confirmAction state, and only the confirm button of the resulting
 * dialog sends it. The wake button is enabled only while a Wi-Fi network is found, and its result
 * is reported as an alert, a toast or a dialog.
 */
package com.qualarex.connect.ui.macro

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.qualarex.connect.R
import com.qualarex.connect.protocol.ErrorCodes
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.ui.common.AppAlerts
import com.qualarex.connect.ui.common.ScreenHeader
import com.qualarex.connect.ui.common.screenPadding
import com.qualarex.connect.wake.WakeOnLan
import com.qualarex.connect.wake.WakePc
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 매크로 요청을 PC로 전송합니다. */
private fun sendMacro(context: Context, action: String, amount: Int? = null) {
    // Every press builds a new intent for the service, so repeated taps each deliver their own
    // request.
    val intent = Intent(context, TransportService::class.java).apply {
        this.action = TransportService.ACTION_SEND_MACRO
        putExtra(TransportService.EXTRA_MACRO_ACTION, action)
        // The amount extra is added only when non-null, so media, mute, lock, sleep and the
        // confirmed power actions carry no amount; only volume up and down pass one.
        if (amount != null) putExtra(TransportService.EXTRA_MACRO_AMOUNT, amount)
    }
    context.startService(intent)
}

/**
 * 매크로 탭 — 미디어 / 볼륨 / 전원.
 */
@Composable
fun MacroScreen() {
    // The same context is passed down to every section so each button can call sendMacro.
    val context = LocalContext.current
    // connectedFlow를 구독만 함(버튼은 연결 상태와 무관하게 활성; 전송은 서비스가 처리)
    TransportService.connectedFlow.collectAsState()

    // 가로 모드(넓음)에선 미디어 / 볼륨 / 전원을 가로로 나눠 한 화면에 모두 보이게 함
    val landscape = LocalConfiguration.current.screenWidthDp >= 600

    // Null means no confirmation dialog. Pressing restart, for example, sets this to (RESTART,
    // "PC를 다시 시작할까요?"), which makes the dialog below appear on the next composition.
    var confirmAction by remember { mutableStateOf<Pair<String, String>?>(null) }
    // 파괴적 동작(다시 시작/종료)은 한 번 확인을 거칩니다.
    val onConfirm: (Pair<String, String>) -> Unit = { confirmAction = it }

    // Width decides the layout: at 640dp the three sections sit side by side, while at 400dp they
    // stack in a scrolling column.
    if (landscape) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(screenPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader("매크로")
            // weight(1f) lets the row take the height left under the header; this branch has no
            // scrolling, so the sections must fit on screen.
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 세 섹션을 같은 너비로 한 줄에 나란히.
                Column(modifier = Modifier.weight(1f)) { MediaSection(context) }
                Column(modifier = Modifier.weight(1f)) { VolumeSection(context) }
                Column(modifier = Modifier.weight(1f)) { PowerSection(context, onConfirm) }
            }
        }
    } else {
        // verticalScroll comes before padding, so the padding scrolls together with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(screenPadding()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ScreenHeader("매크로")
            Spacer(Modifier.height(4.dp))
            MediaSection(context)
            Spacer(Modifier.height(20.dp))
            VolumeSection(context)
            Spacer(Modifier.height(20.dp))
            PowerSection(context, onConfirm)
        }
    }

    // Confirm sends the stored action with no amount and then clears the state; cancelling or
    // dismissing only clears it, so nothing is sent. The stored message is shown first, followed
    // by a fixed warning line.
    confirmAction?.let { (action, message) ->
        AlertDialog(
            onDismissRequest = { confirmAction = null },
            confirmButton = {
                TextButton(onClick = {
                    sendMacro(context, action)
                    confirmAction = null
                }) { Text("확인") }
            },
            dismissButton = {
                TextButton(onClick = { confirmAction = null }) { Text("취소") }
            },
            title = { Text("되돌릴 수 없어요") },
            text = { Text("$message\n저장하지 않은 작업이 있으면 사라질 수 있습니다.") },
        )
    }
}

@Composable
private fun MediaSection(context: Context) {
    SectionTitle("미디어")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Equal weights give the three buttons the same width; none of them sends an amount.
        MacroButton(R.drawable.ic_skip_previous, "이전", Modifier.weight(1f), onClick = { sendMacro(context, MacroActions.MEDIA_PREV) })
        MacroButton(R.drawable.ic_play_pause, "재생/정지", Modifier.weight(1f), onClick = { sendMacro(context, MacroActions.MEDIA_PLAY_PAUSE) })
        MacroButton(R.drawable.ic_skip_next, "다음", Modifier.weight(1f), onClick = { sendMacro(context, MacroActions.MEDIA_NEXT) })
    }
}

@Composable
private fun VolumeSection(context: Context) {
    // load runs on every composition of this section, before volumeStep is collected.
    MacroSettings.load(context)
    // Each volume click reads the current step, so a step of 5 sends VOLUME_DOWN or VOLUME_UP with
    // amount 5.
    val step by MacroSettings.volumeStep.collectAsState()
    SectionTitle("볼륨")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MacroButton(R.drawable.ic_volume_down, "작게", Modifier.weight(1f), onClick = { sendMacro(context, MacroActions.VOLUME_DOWN, step) })
        MacroButton(R.drawable.ic_volume_off, "음소거", Modifier.weight(1f), onClick = { sendMacro(context, MacroActions.VOLUME_MUTE) })
        MacroButton(R.drawable.ic_volume_up, "크게", Modifier.weight(1f), onClick = { sendMacro(context, MacroActions.VOLUME_UP, step) })
    }
}

@Composable
private fun PowerSection(context: Context, onConfirm: (Pair<String, String>) -> Unit) {
    SectionTitle("전원")
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Lock and sleep are sent at once, without the confirmation used for restart and shutdown.
        MacroButton(R.drawable.ic_lock, "화면 잠금", Modifier.weight(1f), onClick = { sendMacro(context, MacroActions.LOCK) })
        MacroButton(R.drawable.ic_sleep, "절전", Modifier.weight(1f), onClick = { sendMacro(context, MacroActions.SLEEP) })
    }
    Spacer(Modifier.height(8.dp))
    // 켜기는 연결과 무관 — 같은 Wi-Fi에 있을 때만 활성
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The wake button takes its enabled state from Wi-Fi presence, not from the connection to
        // the PC.
        WakeButton(Modifier.weight(1f))
        // These call onConfirm instead of sendMacro, so the actual send happens only in
        // MacroScreen's dialog.
        MacroButton(R.drawable.ic_restart, "다시 시작", Modifier.weight(1f), danger = true, onClick = { onConfirm(MacroActions.RESTART to "PC를 다시 시작할까요?") })
        MacroButton(R.drawable.ic_power, "종료", Modifier.weight(1f), danger = true, onClick = { onConfirm(MacroActions.SHUTDOWN to "PC를 종료할까요?") })
    }
}

/** 폰이 같은 Wi-Fi에 있는지 추적 — 켜기 버튼 활성/비활성에 사용 */
@Composable
private fun rememberOnWifi(context: Context): Boolean {
    // The initial value is read straight away, so the button is already right before any network
    // callback arrives.
    val onWifi = remember { mutableStateOf(WakeOnLan.wifiNetwork(context) != null) }
    DisposableEffect(Unit) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Both callbacks ignore the network they receive and query wifiNetwork again, because any
        // network being gained or lost may change whether Wi-Fi is present.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { onWifi.value = WakeOnLan.wifiNetwork(context) != null }
            override fun onLost(network: Network) { onWifi.value = WakeOnLan.wifiNetwork(context) != null }
        }
        // A default NetworkRequest is used, so changes on any kind of network trigger the
        // callback. If the manager is null, nothing is registered and the value stays at its
        // initial reading.
        cm?.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        // The Unit key registers the callback once per composition lifetime, and onDispose removes
        // it when the button leaves the screen.
        onDispose { cm?.unregisterNetworkCallback(callback) }
    }
    return onWifi.value
}

/**
 * 켜기 버튼. 등록된 PC가 두 대 이상이면 고르게 합니다.
 */
@Composable
private fun WakeButton(modifier: Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Saved targets are loaded on each composition before the targets flow is collected.
    WakeOnLan.load(context)
    val targets by WakeOnLan.targets.collectAsState()
    val onWifi = rememberOnWifi(context)
    // Controls the PC picker dialog, which is used only when two or more targets exist.
    var choosing by remember { mutableStateOf(false) }
    // 켜기 신호를 보낸 뒤의 안내(있을 때만 토스트 대신 다이얼로그)
    var notice by remember { mutableStateOf<Pair<String, List<String>>?>(null) }

    // The notes become a bulleted list: ["a", "b"] is shown as "• a" and "• b" on separate lines
    // under the header text.
    notice?.let { (name, notes) ->
        AlertDialog(
            onDismissRequest = { notice = null },
            confirmButton = { TextButton(onClick = { notice = null }) { Text("확인") } },
            title = { Text("${name}에 켜기 신호를 보냈습니다") },
            text = {
                Text(
                    "PC가 켜지지 않으면 PC에서 아래 설정을 확인하세요.\n\n" +
                        "• " + notes.joinToString("\n• "),
                )
            },
        )
    }

    MacroButton(
        R.drawable.ic_wake,
        "켜기",
        modifier,
        enabled = onWifi,
        onClick = {
            when (targets.size) {
                // With no saved target, an alert with WAKE_NO_TARGET explains that the PC must
                // connect once before it can be woken.
                0 -> AppAlerts.show(
                    context,
                    "켤 PC 정보가 없습니다",
                    "PC가 켜져 있을 때 한 번 연결해야 켜기에 필요한 정보(네트워크 카드 주소)를 받아 둘 수 있습니다.",
                    ErrorCodes.WAKE_NO_TARGET,
                )
                // 등록된 PC가 하나면 선택 없이 바로 킵니다.
                1 -> wake(scope, context, notice = { notice = it }, targets.first())
                else -> choosing = true
            }
        },
    )

    // The picker lists every target; tapping one closes the dialog first and then sends the wake
    // signal to that PC.
    if (choosing) {
        AlertDialog(
            onDismissRequest = { choosing = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { choosing = false }) { Text("취소") } },
            title = { Text("어떤 PC를 켤까요?") },
            text = {
                Column {
                    targets.forEach { pc ->
                        TextButton(
                            onClick = { choosing = false; wake(scope, context, notice = { notice = it }, pc) },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(pc.name)
                        }
                    }
                }
            },
        )
    }
}

/**
 * 켜기 신호를 보냅니다. 실패하면 알림을 띄우고, 성공했는데 주의할 점이 있으면 다이얼로그로 안내합니다.
 */
private fun wake(
    scope: CoroutineScope,
    context: Context,
    notice: (Pair<String, List<String>>) -> Unit,
    pc: WakePc,
) {
    // The coroutine runs in WakeButton's remembered scope, so it is cancelled if that button
    // leaves composition.
    scope.launch {
        val result = WakeOnLan.send(context, pc)
        // On failure the alert shows the exception message, and the return skips the success
        // feedback.
        if (result.isFailure) {
            AppAlerts.show(
                context,
                "켜기 신호를 보내지 못했습니다",
                "폰이 Wi-Fi에 연결돼 있는지 확인하세요.\n(${result.exceptionOrNull()?.message})",
                ErrorCodes.WAKE_SEND_FAILED,
            )
            return@launch
        }
        // 전송에 성공했을 때만 안내
        val notes = pc.warnings.ifEmpty {
            if (pc.wireless) listOf("PC가 무선 랜이라 켜지지 않을 수 있습니다. 유선 랜을 권장합니다.")
            else emptyList()
        }
        // With no notes a short toast is enough; otherwise the notice callback sets WakeButton's
        // state, which opens the notice dialog.
        if (notes.isEmpty()) Toast.makeText(context, "${pc.name}에 켜기 신호를 보냈습니다", Toast.LENGTH_SHORT).show()
        else notice(pc.name to notes)
    }
}

/**
 * Section heading used above each button row, with bottom padding to separate it from the buttons.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
private fun MacroButton(
    icon: Int,
    label: String,
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Danger buttons (restart, shutdown) use the error container colours; all others use filled
    // tonal colours.
    val colors = if (danger) {
        ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        )
    } else {
        ButtonDefaults.filledTonalButtonColors()
    }
    Button(
        onClick = onClick,
        modifier = modifier.height(72.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 4.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // The label doubles as the icon's content description, and maxLines = 1 keeps long
            // labels from growing the fixed-height button.
            Icon(painterResource(icon), contentDescription = label, modifier = Modifier.size(26.dp))
            Spacer(Modifier.height(4.dp))
            Text(label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
        }
    }
}
