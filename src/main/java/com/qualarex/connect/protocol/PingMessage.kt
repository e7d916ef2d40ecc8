/*
 * Serializable message named "ping" whose type defaults to "ping" and which carries a required id
 * string.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("ping")
data class PingMessage(
    override val type: String = "ping",
    val id: String
) : Message()
