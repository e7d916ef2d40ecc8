package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 配对挑战消息，携带公钥。 */
@Serializable
@SerialName("pair_challenge")
data class PairChallengeMessage(
    override val type: String = "pair_challenge",
    val publicKey: String,
) : Message()
