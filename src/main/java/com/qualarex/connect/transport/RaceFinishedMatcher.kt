package com.qualarex.connect.transport

import kotlinx.coroutines.Deferred

/** 레이스 선수가 이미 끝난 선수와 같은 Transport 인스턴스인지 확인한다. */
internal class RaceFinishedMatcher(
    private val finished: Pair<Transport, Boolean>,
) : (Pair<Transport, Deferred<Boolean>>) -> Boolean {
    /**
     * Only the same instance matches, and the finished racer's Boolean result is ignored.
     */
    override fun invoke(racer: Pair<Transport, Deferred<Boolean>>): Boolean = racer.first === finished.first
}
