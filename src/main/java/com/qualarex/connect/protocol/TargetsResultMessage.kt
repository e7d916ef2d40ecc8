package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The answer to list_targets, carrying the request id; serial name and type default match.
 */
@Serializable
@SerialName("targets_result")
data class TargetsResultMessage(
    override val type: String = "targets_result",
    val id: String,
    val targets: List<TargetInfo>,
) : Message()
