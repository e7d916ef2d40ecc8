/*
 * Empty callback for an update dialog action that needs a handler.
 */
package com.qualarex.connect

private val UpdateNoticeDialogNoOp: () -> Unit = {}
