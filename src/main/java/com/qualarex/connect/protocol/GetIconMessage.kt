/*
 * Serializable get_icon message carrying an id and an identifier; type defaults to its serial
 * name.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@SerialName("get_icon")
@Serializable
data class GetIconMessage(
    override val type: String = "get_icon",
    val id: String,
    val identifier: String
) : Message()
