/*
 * Serializable Message subtype tagged launch, carrying a required id, identifier and label.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The type field defaults to the same string as the serial name.
 */
@Serializable
@SerialName("launch")
data class LaunchMessage(
    override val type: String = "launch",
    val id: String,
    val identifier: String,
    val label: String,
) : Message()
