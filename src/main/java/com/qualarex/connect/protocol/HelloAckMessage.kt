package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null let decoding succeed when an older PC omits them, while a reply
 * missing protocolVersion or pcName fails to decode. The serial name and type default share
 * "hello_ack".
 */
@Serializable
@SerialName("hello_ack")
data class HelloAckMessage(
    override val type: String = "hello_ack",
    val protocolVersion: Int,
    val pcName: String,
    // PC app version, nullable: a PC that doesn't send it leaves it null.
    val pcVersion: String? = null,
    // Minimum phone app version requested by the PC.
    val minPhoneVersion: String? = null,
    val updateRequired: String? = null,
    // PC's MAC address, optional.
    val macAddress: String? = null,
    // PC's broadcast address, null if the PC didn't send it.
    val broadcastAddress: String? = null,
    // Whether the PC's network interface is wireless; null if the PC didn't send it.
    val wakeNicWireless: Boolean? = null,
    // PC identifier and its nonce; each is independently optional.
    val pcId: String? = null,
    val pcNonce: String? = null,
    // Whether this PC reports the phone as already paired.
    val paired: Boolean? = null
) : Message()
