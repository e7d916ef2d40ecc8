package com.qualarex.connect.transport

import com.qualarex.connect.protocol.Message

/** 들어온 메시지를 메인 스레드로 넘겨 [TransportService.handleIncomingMessage]에 흘린다. */
internal class ConnectionLoopMessageHandler(
    private val service: TransportService,
) {
    /**
     * This returns only after the main-thread handler has finished, so messages are handled one at
     * a time, in order.
     */
    suspend fun handle(message: Message) = ConnectionLoopMainDispatch(service, message).run()
}
