package com.qualarex.connect.protocol

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * One JSON object a line, carrying its `"type"`. Every message class declares `type` itself, so the
 * serializer is chosen by that field rather than by a class discriminator.
 */
object ProtocolCodec {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }

    private val serializers: Map<String, KSerializer<out Message>> = listOf(
        AuthMessage.serializer(), AuthResultMessage.serializer(), GetIconMessage.serializer(),
        HelloMessage.serializer(), HelloAckMessage.serializer(), IconResultMessage.serializer(),
        LaunchMessage.serializer(), LaunchResultMessage.serializer(), ListTargetsMessage.serializer(),
        MacroMessage.serializer(), MacroResultMessage.serializer(), PairChallengeMessage.serializer(),
        PairRequestMessage.serializer(), PairResultMessage.serializer(), PingMessage.serializer(),
        PongMessage.serializer(), StatusSubscribeMessage.serializer(), StatusUnsubscribeMessage.serializer(),
        StatusUpdateMessage.serializer(), TargetsResultMessage.serializer(),
    ).associateBy { it.descriptor.serialName }

    @Suppress("UNCHECKED_CAST")
    fun serializeMessage(message: Message): String =
        json.encodeToString(serializers.getValue(message.type) as KSerializer<Message>, message)

    /** Null for bad JSON, a missing or unknown type, or fields that don't fit the type. */
    fun deserializeMessage(text: String): Message? = runCatching {
        val element = json.parseToJsonElement(text).jsonObject
        val serializer = serializers[element["type"]?.jsonPrimitive?.content] ?: return null
        json.decodeFromJsonElement(serializer, element)
    }.getOrNull()
}
