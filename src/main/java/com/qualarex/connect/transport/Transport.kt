package com.qualarex.connect.transport

import com.qualarex.connect.protocol.Message

/**
 * A bidirectional channel to the PC, carrying [Message]s.
 */
interface Transport {
    val kind: String
    val connectedName: String?
    val connectedAddress: String?

    val candidates: List<PcCandidate>
    /**
     * Returns a Result, so a connection failure comes back as a value the caller must inspect.
     */
    suspend fun connect(): Result<Unit>
    suspend fun disconnect()
    suspend fun send(message: Message): Result<Unit>

    /** Reads messages and invokes [onMessage] for each one. */
    suspend fun receiveLoop(onMessage: suspend (Message) -> Unit)
}
