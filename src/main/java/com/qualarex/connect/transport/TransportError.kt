/*
 * Closed set of transport failures, usable as exceptions and matchable exhaustively with when.
 */
package com.qualarex.connect.transport

sealed class TransportError(message: String? = null) : Exception(message) {
    data object ChoiceRequired : TransportError()
    /**
     * Only this case passes its reason on as the exception message; the others leave it null.
     */
    data class ConnectionFailed(val reason: String) : TransportError(reason)
    data class SendFailed(val reason: String) : TransportError()
    data class ReceiveFailed(val reason: String) : TransportError()
    data class ProtocolError(val reason: String) : TransportError()
}
