/*
 * Runs the service's incoming-message handler for one message on the main dispatcher, suspending
 * the caller until the handler returns.
 */
package com.qualarex.connect.transport

import com.qualarex.connect.protocol.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 들어온 메시지를 메인 스레드에서 처리하게 넘긴다. */
internal class ConnectionLoopMainDispatch(
    private val service: TransportService,
    private val message: Message,
) {
    suspend fun run() {
        // Any exception thrown by the handler propagates out of withContext to whoever called run.
        withContext(Dispatchers.Main) { service.handleIncomingMessage(message) }
    }
}
