/*
 * Serializable disk record holding a name plus free and total space in gigabytes.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DiskInfo(
    val name: String,
    val freeGb: Float,
    val totalGb: Float
)
