/*
 * Serializable message named "pong" whose type defaults to "pong" and which carries a required id
 * string.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pong")
data class PongMessage(
    override val type: String = "pong",
    val id: String
) : Message()
