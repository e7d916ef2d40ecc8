/*
 * Carries a device identifier and its proof as a serializable message tagged "auth".
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name and the type default are both "auth", so change them together.
 */
@Serializable
@SerialName("auth")
data class AuthMessage(
    override val type: String = "auth",
    val deviceId: String,
    val proof: String,
) : Message()
