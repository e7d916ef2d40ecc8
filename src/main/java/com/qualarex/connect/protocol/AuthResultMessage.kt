/*
 * Describes an authentication result: a required ok flag plus optional error, proof, address and
 * wake fields, all of which default to null when absent.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName supplies the polymorphic discriminator for this Message subtype, and the type default
 * repeats the same string.
 */
@Serializable
@SerialName("auth_result")
data class AuthResultMessage(
    override val type: String = "auth_result",
    val ok: Boolean,
    val error: String? = null,
    val pcProof: String? = null,
    val macAddress: String? = null,
    val broadcastAddress: String? = null,
    val wakeNicWireless: Boolean? = null,
    val wakeWarnings: List<String>? = null,
) : Message()
