/*
 * Serializable pairing-result message: ok reports success, and the optional error text defaults to
 * null.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("pair_result")
data class PairResultMessage(
    override val type: String = "pair_result",
    val ok: Boolean,
    val error: String? = null
) : Message()
