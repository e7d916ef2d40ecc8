package com.qualarex.connect.transport

/** 기준 버전과 달라진 신호만 남긴다. */
internal class ConnectionLoopVersionFilter(
    private val previous: Int,
) {
    /**
     * Any value other than the baseline passes, whether it is higher or lower.
     */
    fun differsFrom(version: Int): Boolean = version != previous
}
