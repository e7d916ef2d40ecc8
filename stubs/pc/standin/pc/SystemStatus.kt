// A stand-in for the PC program "Connect Companion", which can't be had here (see README, Stand-ins).
// This machine's real figures from Linux /proc and the mounted disks, for status_update.
package standin.pc

import com.qualarex.connect.protocol.DiskInfo
import com.qualarex.connect.protocol.StatusUpdateMessage
import java.io.File
import kotlin.math.roundToInt

/** One per subscription: CPU and network figures are deltas since the previous [sample]. */
class SystemStatus {
    private class Counters(val time: Long, val busy: Long, val total: Long, val rx: Long, val tx: Long)

    private var last: Counters? = null

    fun sample(): StatusUpdateMessage {
        // The first sample needs a short baseline to measure against.
        val prev = last ?: counters().also { Thread.sleep(250) }
        val now = counters().also { last = it }
        val seconds = (now.time - prev.time).coerceAtLeast(1) / 1000f
        val mem = read("/proc/meminfo").lines().associate {
            it.substringBefore(':') to (it.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: 0L)
        }
        val total = mem["MemTotal"] ?: 0L
        val used = total - (mem["MemAvailable"] ?: 0L)
        return StatusUpdateMessage(
            cpuUsagePercent = if (now.total > prev.total) 100f * (now.busy - prev.busy) / (now.total - prev.total) else 0f,
            ramUsagePercent = if (total > 0) 100f * used / total else 0f,
            // One decimal, as a PC program shows memory.
            ramUsedGb = (used / GIB_KB * 10).roundToInt() / 10f,
            ramTotalGb = (total / GIB_KB * 10).roundToInt() / 10f,
            disks = disks(),
            cpuName = read("/proc/cpuinfo").lines().firstOrNull { it.startsWith("model name") }?.substringAfter(':')?.trim(),
            netDownKbps = (now.rx - prev.rx) / 1024f / seconds,
            netUpKbps = (now.tx - prev.tx) / 1024f / seconds,
            uptimeSec = read("/proc/uptime").substringBefore(' ').toDoubleOrNull()?.toLong(),
        )
    }

    private fun counters(): Counters {
        // "cpu user nice system idle iowait irq softirq steal ..."; idle and iowait are not busy.
        val cpu = read("/proc/stat").lines().firstOrNull { it.startsWith("cpu ") }.orEmpty()
            .split(Regex("\\s+")).drop(1).take(8).map { it.toLongOrNull() ?: 0L }
        // "iface: rxBytes (7 more) txBytes ...", every interface but lo.
        val net = read("/proc/net/dev").lines().filter { ':' in it && it.substringBefore(':').trim() != "lo" }
            .map { it.substringAfter(':').trim().split(Regex("\\s+")).map { f -> f.toLongOrNull() ?: 0L } }
        return Counters(
            System.currentTimeMillis(), cpu.sum() - cpu.drop(3).take(2).sum(), cpu.sum(),
            net.sumOf { it.getOrElse(0) { 0L } }, net.sumOf { it.getOrElse(8) { 0L } },
        )
    }

    /** Disks on block devices (no squashfs images) or a container's overlay root, each device once, by mount point. */
    private fun disks(): List<DiskInfo> {
        val seen = HashSet<String>()
        return read("/proc/self/mounts").lines().map { it.split(' ') }
            .filter { it.size > 2 && it[2] != "squashfs" && (it[0].startsWith("/dev/") || it[2] == "overlay") && seen.add(it[0]) }
            .mapNotNull {
                // Mount points write a blank as \040.
                val mount = it[1].replace(Regex("\\\\([0-7]{3})")) { e -> e.groupValues[1].toInt(8).toChar().toString() }
                val dir = File(mount)
                if (dir.totalSpace > 0) DiskInfo(mount, dir.usableSpace / GIB_B, dir.totalSpace / GIB_B) else null
            }
    }

    private fun read(path: String): String = runCatching { File(path).readText() }.getOrDefault("")

    private companion object {
        const val GIB_KB = 1024f * 1024f
        const val GIB_B = 1024f * 1024f * 1024f
    }
}
