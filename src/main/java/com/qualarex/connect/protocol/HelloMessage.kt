/*
 * Defines the serializable hello message carrying protocol version, device name, app version and
 * optional device identifiers.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name and the type default are both "hello", so both must change together.
 */
@Serializable
@SerialName("hello")
data class HelloMessage(
    override val type: String = "hello",
    val protocolVersion: Int = 1,
    val deviceName: String,
    val appVersion: String,
    val minPcVersion: String = "",
    val deviceId: String? = null,
    val phoneNonce: String? = null,
) : Message()
