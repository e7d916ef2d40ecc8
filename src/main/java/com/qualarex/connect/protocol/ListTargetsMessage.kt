/*
 * Carries only an id and serializes as the Message subtype named list_targets.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("list_targets")
data class ListTargetsMessage(
    override val type: String = "list_targets",
    val id: String
) : Message()
