package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * สถานะเครื่อง PC — ค่าพื้นฐาน (cpuUsagePercent, ramUsagePercent) จำเป็น,
 * ค่าที่เหลือมีค่าเริ่มต้น (ส่วนใหญ่เป็น null เมื่อไม่ได้ส่งมา)
 */
@Serializable
@SerialName("status_update")
data class StatusUpdateMessage(
    @SerialName("type") override val type: String = "status_update",
    val cpuUsagePercent: Float,
    val ramUsagePercent: Float,
    val cpuTempC: Float? = null,
    val gpuTempC: Float? = null,
    val disks: List<DiskInfo> = emptyList(),

    // CPU
    val cpuName: String? = null,
    val cpuClockMhz: Float? = null,
    val cpuPowerW: Float? = null,

    // RAM
    val ramUsedGb: Float? = null,
    val ramTotalGb: Float? = null,

    // GPU
    val gpuName: String? = null,
    val gpuLoadPercent: Float? = null,
    val gpuClockMhz: Float? = null,
    val gpuPowerW: Float? = null,
    val gpuMemUsedMb: Float? = null,
    val gpuMemTotalMb: Float? = null,
    val gpuFanRpm: Float? = null,

    // เมนบอร์ด
    val fanRpm: Float? = null,
    val motherboardTempC: Float? = null,

    // เน็ต
    val netDownKbps: Float? = null,
    val netUpKbps: Float? = null,

    // แบต
    val batteryPercent: Float? = null,
    val batteryCharging: Boolean? = null,

    // uptime
    val uptimeSec: Long? = null,
) : Message()
