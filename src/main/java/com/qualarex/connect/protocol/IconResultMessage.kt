/*
 * Serializable Message subtype tagged icon_result, carrying an id, an identifier and an optional
 * png.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The type field's default equals the serial name, and png defaults to null.
 */
@Serializable
@SerialName("icon_result")
data class IconResultMessage(
    override val type: String = "icon_result",
    val id: String,
    val identifier: String,
    val png: String? = null,
) : Message()
