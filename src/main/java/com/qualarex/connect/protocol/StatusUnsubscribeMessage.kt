/*
 * Mirrors the subscribe message for "status_unsubscribe"; only the serial name and the default
 * type string differ.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("status_unsubscribe")
data class StatusUnsubscribeMessage(
    override val type: String = "status_unsubscribe",
    val id: String,
) : Message()
