package com.qualarex.connect.transport

import kotlinx.coroutines.flow.first

/** 기준 버전과 달라진 첫 신호를 기다린다(= 설정이 바뀌었다). */
internal class ConnectionLoopVersionWait(
    private val service: TransportService,
    private val previous: Int,
) {
    /**
     * This suspends until settingsVersion yields a value other than previous, then returns that
     * value.
     */
    suspend fun await(): Int = service.settingsVersion.first(ConnectionLoopFirstVersionFilter(previous)::differsFrom)
}
