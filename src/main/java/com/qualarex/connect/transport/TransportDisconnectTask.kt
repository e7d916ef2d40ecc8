package com.qualarex.connect.transport

/** 서비스 종료 시 전송수단을 정리한다. */
internal class TransportDisconnectTask(
    private val transport: Transport,
) {
    /**
     * This closes the instance it was given, even if service.transport changes later.
     */
    suspend fun run() = transport.disconnect()
}
