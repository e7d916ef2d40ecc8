/*
 * Defines a serializable message carrying one id, tagged "status_subscribe" both by its serial
 * name and by its default type value.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("status_subscribe")
data class StatusSubscribeMessage(
    override val type: String = "status_subscribe",
    val id: String,
) : Message()
