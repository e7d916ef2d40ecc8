package com.qualarex.connect.protocol

import kotlinx.serialization.Serializable

/**
 * 协议消息的密封类基类。
 * 用于定义所有可能的网络消息类型。
 */
@Serializable
sealed class Message {
    /** 消息类型标识。 */
    abstract val type: String
}
