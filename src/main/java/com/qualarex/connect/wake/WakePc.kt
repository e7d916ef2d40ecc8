package com.qualarex.connect.wake

import kotlinx.serialization.Serializable

/** A PC that can be woken: its MAC, the broadcast address it reported (if any) and its wake notes. */
@Serializable
data class WakePc(
    val name: String,
    val mac: String,
    val broadcastAddress: String?,
    val wireless: Boolean,
    val warnings: List<String>,
)
