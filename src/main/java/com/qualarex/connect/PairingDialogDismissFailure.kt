/*
 * Holds a callback that asks TransportService to dismiss the pairing failure.
 */
package com.qualarex.connect

import com.qualarex.connect.transport.TransportService

private val PairingDialogDismissFailure: () -> Unit = { TransportService.dismissPairingFailure() }
