package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result reported for a macro, with an optional error message.
 */
@Serializable
@SerialName("macro_result")
data class MacroResultMessage(
    override val type: String = "macro_result",
    val id: String,
    val ok: Boolean,
    val error: String? = null,
) : Message()
