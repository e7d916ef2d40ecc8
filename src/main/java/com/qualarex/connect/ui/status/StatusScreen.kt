/*
 * Shows a live dashboard of the connected PC's system stats, driven by TransportService's
 * connection and status flows. While the screen is in composition it sends a subscribe intent to
 * the service, and when the screen leaves it sends an unsubscribe intent. Each StatusUpdateMessage
 * goes through the tile builder functions, which turn it into Tile values holding a title, a
 * headline value, sub-lines and an optional percent. Dashboard lays these out in weighted rows
 * beside a disk card. Nullable fields are dropped along the way, so tiles and sub-lines shrink to
 * whatever data the message carries.
 */
package com.qualarex.connect.ui.status

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualarex.connect.protocol.DiskInfo
import com.qualarex.connect.protocol.StatusUpdateMessage
import com.qualarex.connect.transport.TransportService
import com.qualarex.connect.ui.common.ScreenHeader
import com.qualarex.connect.ui.common.screenPadding

// 라이브 PC 시스템 스탯 대시보드. 화면 입장 시 상태 구독을 요청하고, 이탈 시 해제한다.
@Composable
fun StatusScreen() {
    val context = LocalContext.current
    // Each new value emitted by either flow triggers recomposition. The not-connected branch is
    // tested first, so a leftover status is never drawn while disconnected.
    val connected by TransportService.connectedFlow.collectAsState()
    val status by TransportService.statusFlow.collectAsState()
    // 가로폭 ≥ 640dp → 넓은 배치, 그보다 좁으면 세로 배치
    val twoCol = LocalConfiguration.current.screenWidthDp >= 640

    // Keying on Unit runs the subscribe once per entry into composition rather than on every
    // recomposition. onDispose pairs that subscribe with exactly one unsubscribe.
    DisposableEffect(Unit) {
        sendStatusAction(context, TransportService.ACTION_STATUS_SUBSCRIBE)
        onDispose { sendStatusAction(context, TransportService.ACTION_STATUS_UNSUBSCRIBE) }
    }

    Column(Modifier.fillMaxSize().padding(screenPadding())) {
        ScreenHeader(title = "상태")
        // 헤더 아래 남은 공간을 채운다.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // status is a delegated property, so Kotlin cannot smart-cast it after the null check;
            // that is why the else branch uses status!!.
            when {
                !connected -> CenteredMessage("PC에 연결되어 있지 않습니다", isError = true)
                status == null ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator()
                            Text(
                                "PC 상태를 가져오는 중...",
                                modifier = Modifier.padding(top = 16.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                else -> Dashboard(status!!, twoCol)
            }
        }
    }
}

@Composable
private fun Dashboard(s: StatusUpdateMessage, twoCol: Boolean) {
    // Every builder runs again on each new status. gpu and net may be null and are dropped by
    // listOfNotNull or skipped by let, while cpu, mem and sys always exist.
    val cpu = cpuTile(s); val gpu = gpuTile(s)
    val mem = memTile(s); val sys = systemTile(s)
    val net = netTile(s)
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // In the wide layout both rows have weight 1 and split the height evenly. In row 2 the
        // network tile (weight 1) sits beside the disk card (weight 3), so the disks get three
        // quarters of the width when both are present.
        if (twoCol) {
            // 행1: CPU·GPU·메모리·시스템을 균등 분배. 행2: 네트워크 타일(있으면) + 디스크.
            TileRow(listOfNotNull(cpu, gpu, mem, sys), Modifier.weight(1f))
            Row(
                Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                net?.let { StatTile(it) }
                if (s.disks.isNotEmpty())
                    DiskCard(s.disks, 5, Modifier.weight(3f).fillMaxSize())
            }
        } else {
            // In the narrow layout the row weights are 1, 1, 0.7 and 1. With all four rows
            // present, the network row gets 0.7/3.7, about 19%, of the height left after spacing.
            TileRow(listOfNotNull(cpu, gpu), Modifier.weight(1f))
            TileRow(listOf(mem, sys), Modifier.weight(1f))
            net?.let { TileRow(listOf(it), Modifier.weight(0.7f)) }
            if (s.disks.isNotEmpty()) DiskCard(s.disks, 3, Modifier.fillMaxWidth().weight(1f))
        }
    }
}

@Composable
private fun TileRow(tiles: List<Tile>, modifier: Modifier = Modifier) {
    // StatTile must be called inside a RowScope and gives itself weight 1, so n tiles split the
    // row width equally.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) { tiles.forEach { StatTile(it) } }
}

// 디스크 카드 — 디스크마다 이름, 여유 용량, 전체 용량을 perRow 개씩 한 행에 표시.
@Composable
private fun DiskCard(disks: List<DiskInfo>, perRow: Int, modifier: Modifier = Modifier) {
    Card(
        modifier,
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ),
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                "디스크",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.75f),
            )
            // 각 행은 남은 높이를 균등하게 나누고, 디스크마다 weight-1 셀을 차지한다.
            disks.chunked(perRow).forEach { chunk ->
                Row(
                    Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With seven disks and perRow 5, chunked yields rows of 5 and 2. The second
                    // row then adds three empty boxes, so its two cells stay one fifth wide.
                    chunk.forEach { d ->
                        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(d.name, style = MaterialTheme.typography.labelMedium, maxLines = 1)
                            // formatGb switches to TB at 1000 GB but divides by 1024. For example,
                            // 1500 GB shows as "1.46 TB" and 999.9 GB shows as "999 GB".
                            Text(
                                formatGb(d.freeGb),
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1,
                            )
                            Text(
                                "전체 ${formatGb(d.totalGb)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSecondaryContainer.copy(alpha = 0.75f),
                                maxLines = 1,
                            )
                        }
                    }
                    // 마지막 행의 빈 칸은 빈 weight-1 셀로 채워 열 너비를 맞춘다.
                    repeat(perRow - chunk.size) { Box(Modifier.weight(1f)) }
                }
            }
        }
    }
}

// RowScope 안에서 weight 로 행 너비를 나눠 갖는 타일.
@Composable
private fun RowScope.StatTile(tile: Tile) {
    // A percent takes priority over value: it is clamped to 0–100 and then truncated. For example,
    // 87.9 becomes "87%" and 120 becomes "100%". value is shown only when percent is null.
    val headline = tile.percent?.let { "${it.coerceIn(0f, 100f).toInt()}%" } ?: tile.value
    // 좁은 화면에서는 헤드라인을 작은 글씨로 표시한다.
    val compact = LocalConfiguration.current.screenWidthDp < 400
    val headlineStyle = if (compact) MaterialTheme.typography.headlineSmall
                        else MaterialTheme.typography.headlineMedium
    // weight(1f) is measured against the sibling cells in the same Row. Beside the disk card's
    // weight 3, this tile takes a quarter of the row.
    Card(
        Modifier.weight(1f).fillMaxSize(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        ),
    ) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                tile.title,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f),
                maxLines = 1,
            )
            Text(
                headline,
                style = headlineStyle,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                textAlign = TextAlign.Center,
            )
            // Each sub-line is drawn at 10sp, is limited to two lines and ends with an ellipsis
            // when it is cut short.
            tile.subs.forEach {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall.copy(lineHeight = 13.sp, fontSize = 10.sp),
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.80f),
                    maxLines = 2,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
private fun CenteredMessage(text: String, isError: Boolean = false) {
    // Fills the Box below the header and centres the text, using the error colour for the
    // disconnected state.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = if (isError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

// CPU 타일 — 사용률이 헤드라인, 부가 줄은 온도·클럭·전력과 CPU 이름.
private fun cpuTile(s: StatusUpdateMessage): Tile = Tile(
    "CPU",
    subs = listOf(
        joinParts(
            s.cpuTempC?.let { "${it.toInt()}°C" },
            s.cpuClockMhz?.let { formatGhz(it) },
            s.cpuPowerW?.let { "${it.toInt()} W" },
        ),
        s.cpuName,
    ).filterNotNull(),
    percent = s.cpuUsagePercent,
)

// 메모리 타일 — RAM 사용률과 사용/전체 GB.
private fun memTile(s: StatusUpdateMessage): Tile = Tile(
    "메모리",
    subs = listOfNotNull(
        if (s.ramUsedGb != null && s.ramTotalGb != null)
            "${s.ramUsedGb} / ${s.ramTotalGb} GB" else null,
    ),
    percent = s.ramUsagePercent,
)

private fun gpuTile(s: StatusUpdateMessage): Tile? {
    // GPU 필드가 하나도 없으면 GPU 타일을 그리지 않는다.
    val load: Float? = s.gpuLoadPercent
    // No tile is built only when load, temperature and name are all absent. Clock, power or VRAM
    // on their own do not produce a tile.
    if (load == null && s.gpuTempC == null && s.gpuName == null) return null
    // VRAM appears only when both used and total are present. For example, 4096 MB used of 8192 MB
    // gives "VRAM 4.0 GB / 8.0 GB".
    val vram = if (s.gpuMemUsedMb != null && s.gpuMemTotalMb != null)
        "VRAM ${formatGbFromMb(s.gpuMemUsedMb)} / ${formatGbFromMb(s.gpuMemTotalMb)}"
    else null
    // StatTile shows this temperature headline only when load is null, because a percent takes
    // priority. When there is no temperature either, the headline is a dash.
    val headline = s.gpuTempC?.let { "${it.toInt()}°C" } ?: "—"
    // The arguments are positional: title, headline value, sub-lines, then load as the percent.
    return Tile(
        "GPU", headline,
        listOf(
            // 부하가 헤드라인일 때만 온도를 부가 줄에 표시한다.
            joinParts(
                if (load != null) s.gpuTempC?.let { "${it.toInt()}°C" } else null,
                s.gpuClockMhz?.let { formatGhz(it) },
                s.gpuPowerW?.let { "${it.toInt()} W" },
            ),
            vram,
            s.gpuName,
        ).filterNotNull(),
        load,
    )
}

// 시스템 타일 — 가동 시간이 헤드라인, 부가 줄은 팬·보드 온도와 배터리.
private fun systemTile(s: StatusUpdateMessage): Tile = Tile(
    "시스템", s.uptimeSec?.let { formatUptime(it) } ?: "—",
    listOf(
        "가동 시간",
        joinParts(
            s.fanRpm?.let { "팬 ${it.toInt()} RPM" },
            s.gpuFanRpm?.let { "GPU 팬 ${it.toInt()} RPM" },
            s.motherboardTempC?.let { "보드 ${it.toInt()}°C" },
        ),
        s.batteryPercent?.let {
            "배터리 ${it.toInt()}%" + if (s.batteryCharging == true) " (충전 중)" else ""
        },
    ).filterNotNull(),
)

// 네트워크 타일 — 다운로드/업로드 속도 중 하나라도 있을 때만 표시.
private fun netTile(s: StatusUpdateMessage): Tile? {
    // A missing direction is shown as 0. For example, a message with only netDownKbps = 2048 shows
    // "↓ 2.0 MB/s" and "↑ 0 KB/s".
    if (s.netDownKbps == null && s.netUpKbps == null) return null
    return Tile(
        "네트워크", "↓ ${formatRate(s.netDownKbps ?: 0f)}",
        listOf("↑ ${formatRate(s.netUpKbps ?: 0f)}"),
    )
}

// ── Formatters ───────────────────

internal fun sendStatusAction(context: Context, action: String) {
    // startService delivers the action intent to the service's onStartCommand and starts the
    // service first if it is not already running.
    context.startService(
        Intent(context, TransportService::class.java).setAction(action),
    )
}

/**
 * Returns null when every part is null, so the callers' filterNotNull drops that sub-line. For
 * example, ("45°C", null, "65 W") gives "45°C · 65 W".
 */
private fun joinParts(vararg parts: String?): String? =
    parts.filterNotNull().takeIf { it.isNotEmpty() }?.joinToString(" · ")

/**
 * 3600 MHz gives "3.6 GHz". String.format uses the default locale, so the decimal separator
 * follows the device's locale settings.
 */
private fun formatGhz(mhz: Float): String = "%.1f GHz".format(mhz / 1000f)

private fun formatGb(gb: Float): String =
    if (gb >= 1000f) "%.2f TB".format(gb / 1024f) else "${gb.toInt()} GB"

/**
 * Divides by 1024, so 3072 MB gives "3.0 GB".
 */
private fun formatGbFromMb(mb: Float): String = "%.1f GB".format(mb / 1024f)

/**
 * Switches to MB/s at 1024 KB/s. For example, 1536 gives "1.5 MB/s" and 512.7 gives "512 KB/s",
 * because the value is truncated rather than rounded.
 */
private fun formatRate(kbps: Float): String =
    if (kbps >= 1024f) "%.1f MB/s".format(kbps / 1024f) else "${kbps.toInt()} KB/s"

private fun formatUptime(sec: Long): String {
    // Integer division truncates each unit. For example, 93784 s gives d=1, h=2, m=3, shown as "1d
    // 2h".
    val d = sec / 86400; val h = (sec % 86400) / 3600; val m = (sec % 3600) / 60
    // Only the two largest non-zero units are shown. For example, 5400 s gives "1h 30m", and
    // anything under 60 s gives "0m".
    return when {
        d > 0L -> "${d}d ${h}h"
        h > 0L -> "${h}h ${m}m"
        else -> "${m}m"
    }
}
