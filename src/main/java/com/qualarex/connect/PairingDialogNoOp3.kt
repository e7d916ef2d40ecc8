/*
 * Another empty callback, for a dialog action that must do nothing.
 */
package com.qualarex.connect

private val PairingDialogNoOp3: () -> Unit = {}
