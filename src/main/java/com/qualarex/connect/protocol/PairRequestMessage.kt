package com.qualarex.connect.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 配对请求消息，携带设备信息与公钥。 */
@Serializable
@SerialName("pair_request")
data class PairRequestMessage(
    override val type: String = "pair_request",
    val deviceId: String,
    val deviceName: String,
    val publicKey: String,
) : Message()
