package com.qualarex.connect.transport

import kotlinx.coroutines.flow.FlowCollector

/**
 * BLE 검색 마감 카운트다운 — 연결되지 않은 동안 남은 초를 알림으로 보여 준다.
 */
internal class PcSearchCountdownCollector(
    private val service: TransportService,
) : FlowCollector<Long?> {
    override suspend fun emit(deadline: Long?) {
        if (deadline == null) {
            return
        }
        if (service.isConnected) return
        // 남은 시간을 초 단위로 올림하고 최소 1초로 둔다.
        val secondsLeft = ((deadline - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(1)
        service.sendNotification("Bluetooth로 PC 찾는 중… ${secondsLeft}초 남음")
    }
}
