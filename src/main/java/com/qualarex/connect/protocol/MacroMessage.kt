package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Request to perform a macro action, with an optional amount. */
@Serializable
@SerialName("macro")
data class MacroMessage(
    override val type: String = "macro",
    val id: String,
    val action: String,
    val amount: Int? = null,
) : Message()
