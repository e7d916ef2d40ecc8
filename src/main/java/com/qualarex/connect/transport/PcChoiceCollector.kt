package com.qualarex.connect.transport

import kotlinx.coroutines.flow.FlowCollector

/**
 * 선택 PC가 들어오면 대기 중인 PC 선택 요청을 치우고 버전을 올려 연결 루프를 깨운다.
 */
internal class PcChoiceCollector(
    private val service: TransportService,
) : FlowCollector<PcCandidate?> {
    override suspend fun emit(pc: PcCandidate?) {
        if (pc == null) return
        // 선택 요청이 없을 때는 마지막 후보 목록에 있는 PC만 받아들인다.
        if (TransportService.pcChoiceFlow.value == null) {
            // An unsolicited choice with an unknown id is dropped. An empty candidate list rejects
            // every unsolicited choice.
            val known = TransportService.lastCandidates.any { it.id == pc.id }
            if (!known) return
        }
        TransportService.pcChoiceFlow.value = null
        service.settingsVersion.value++
    }
}
