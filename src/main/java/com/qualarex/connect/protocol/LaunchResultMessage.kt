/*
 * Holds an id, an ok flag and optional error text, serialized as the Message subtype named
 * launch_result.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("launch_result")
data class LaunchResultMessage(
    override val type: String = "launch_result",
    val id: String,
    val ok: Boolean,
    val error: String? = null
) : Message()
