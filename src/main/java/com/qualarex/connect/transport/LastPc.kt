/*
 * Identity of the most recently used PC as saved and restored by ConnectionSettings;
 * bluetoothAddress is null when unknown.
 */
package com.qualarex.connect.transport

data class LastPc(
    val pcId: String,
    val name: String,
    val bluetoothAddress: String?,
)
