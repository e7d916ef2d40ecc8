package com.qualarex.connect.transport

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/**
 * 전송수단이 바뀌었을 때: 버전을 올려 연결 루프를 깨우고, 링크가 올라 있는 옛 수단은 끊으며,
 * 다른 종류의 in-flight 시도도 전부 중단한다.
 */
internal class TransportKindCollector(
    private val service: TransportService,
) : FlowCollector<String> {
    override suspend fun emit(kind: String) {
        // 자동 연결 루프를 즉시 다시 평가하게 한다.
        service.settingsVersion.value++
        // The current transport is kept if its link is down or it is already the requested kind.
        service.transport?.takeIf { service.linkUp && it.kind != kind }?.let { old ->
            Log.d("TransportService", "Transport switched to $kind — disconnecting ${old.kind}")
            old.disconnect()
        }
        // 아직 link-up 전인 in-flight 시도는 위 가드로 못 잡으므로 따로 끊는다.
        val stale = synchronized(service.inFlight) { service.inFlight.filter { it.kind != kind } }
        for (t in stale) {
            Log.d("TransportService", "Aborting in-flight ${t.kind} attempt")
            t.disconnect()
        }
    }
}
