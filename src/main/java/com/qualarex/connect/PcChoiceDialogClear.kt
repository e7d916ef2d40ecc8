/*
 * Clears the pending PC choice by setting TransportService's pcChoiceFlow to null.
 */
package com.qualarex.connect

import com.qualarex.connect.transport.TransportService

private val PcChoiceDialogClear: () -> Unit = { TransportService.pcChoiceFlow.value = null }
