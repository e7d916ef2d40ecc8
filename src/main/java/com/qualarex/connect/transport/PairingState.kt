/*
 * Models pairing with a PC as a closed set of states, each carrying the PC name so any state can
 * display it.
 */
package com.qualarex.connect.transport

sealed class PairingState {
    abstract val pcName: String

    data class Requesting(override val pcName: String) : PairingState()

    data class Confirm(override val pcName: String, val code: String) : PairingState()

    data class Failed(override val pcName: String, val message: String, val code: String) : PairingState()
}
