// A stand-in for the PC program "Connect Companion", which can't be had here (see README, Stand-ins).
// Its settings: the PCs it plays, where it listens, and the targets file it launches from.
package standin.pc

import java.io.File
import java.net.Inet4Address
import java.net.InetAddress

/** One PC the stand-in plays; [pair] is accept, reject, none or console. */
data class PcConfig(
    val name: String = "Desk",
    val id: String = "pc-desk",
    val address: String = "127.0.0.1",
    val pcVersion: String = "0.9.38",
    val minPhoneVersion: String = "0.9.30",
    val mac: String = "02:00:00:00:00:01",
    /** Null reports the discovery address. */
    val broadcast: String? = null,
    val wireless: Boolean = false,
    val wakeWarnings: List<String> = emptyList(),
    /** Answers auth with a pcProof from a wrong key, as a fake PC would. */
    val wrongProof: Boolean = false,
    val pair: String = "console",
)

data class StandInConfig(
    val pcs: List<PcConfig> = listOf(PcConfig()),
    val discoveryAddress: String = "127.0.0.1",
    val discoveryPort: Int = 5556,
    val tcpPort: Int = 5555,
    val targetsFile: File? = null,
    val keysDir: File = File("target/standin-keys"),
    val pairTimeoutMs: Long = 60_000,
    val statusIntervalMs: Long = 3000,
    /** UDP port of the Wake-on-LAN listener; null leaves it off. */
    val wakePort: Int? = null,
) {
    fun broadcastOf(pc: PcConfig): String = pc.broadcast ?: discoveryAddress

    /** Throws unless every address is loopback, each PC has its own address and id, and modes and MACs are good. */
    fun check() {
        (pcs.flatMap { listOf(it.address, broadcastOf(it)) } + discoveryAddress).forEach(::requireLoopback)
        require(pcs.isNotEmpty() && pcs.distinctBy { it.address }.size == pcs.size) { "each PC needs its own address" }
        require(pcs.distinctBy { it.id }.size == pcs.size) { "each PC needs its own id" }
        pcs.forEach { require(it.pair in setOf("accept", "reject", "none", "console")) { "unknown pairing mode ${it.pair}" } }
        pcs.forEach { require(macBytes(it.mac) != null) { "bad MAC ${it.mac}" } }
    }
}

/** 127.x.x.x, but not 127.255.255.255, the loopback net's broadcast address. */
fun requireLoopback(address: String) {
    val a = InetAddress.getByName(address)
    require(a is Inet4Address && a.isLoopbackAddress) { "$address is not a 127.x.x.x address" }
    require(a.address.drop(1).any { it != 0xFF.toByte() }) { "$address is a broadcast address" }
}

/** Six bytes of "aa:bb:cc:dd:ee:ff" (or with '-'), else null. */
fun macBytes(mac: String): ByteArray? {
    val parts = mac.split(':', '-')
    if (parts.size != 6 || parts.any { it.length != 2 }) return null
    return runCatching { ByteArray(6) { parts[it].toInt(16).toByte() } }.getOrNull()
}

fun macText(bytes: ByteArray) = bytes.joinToString(":") { "%02x".format(it) }

/** A launch target; a relative icon path resolves against the targets file's folder. */
data class Target(val id: String, val name: String, val command: String, val icon: File?)

/** Lines `id<TAB>name<TAB>command[<TAB>icon.png]`; blank lines and # comments are skipped. */
fun loadTargets(file: File?): List<Target> =
    if (file?.isFile != true) emptyList() else file.readLines()
        .map { it.trimEnd('\r').split('\t') }
        .filter { it.size >= 3 && !it[0].startsWith("#") }
        .map { f ->
            val icon = f.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { File(it).takeIf(File::isAbsolute) ?: File(file.absoluteFile.parentFile, it) }
            Target(f[0].trim(), f[1].trim(), f[2], icon)
        }
