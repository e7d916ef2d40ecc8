package com.qualarex.connect.transport

/**
 * 레이스 중 전송수단의 disconnect 임무 — 자기 Job 안에서 실행한다.
 */
internal class RaceLoserDisconnectTask(
    private val transport: Transport,
) {
    /**
     * This closes the instance it was given, whatever the service holds afterwards.
     */
    suspend fun run() = transport.disconnect()
}
