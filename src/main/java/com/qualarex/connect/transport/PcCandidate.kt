package com.qualarex.connect.transport

/**
 * A PC available to connect to. [id] is the opaque connect key.
 */
data class PcCandidate(
    val kind: String,
    val id: String,
    val name: String
)
