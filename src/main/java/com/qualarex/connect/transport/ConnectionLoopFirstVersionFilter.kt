package com.qualarex.connect.transport

/** 기준 버전과 달라진 첫 신호만 남긴다. */
internal class ConnectionLoopFirstVersionFilter(
    private val previous: Int,
) {
    /**
     * The predicate keeps no state. Only the caller's use of first() limits the result to the
     * first change.
     */
    fun differsFrom(version: Int): Boolean = version != previous
}
