package com.qualarex.connect.protocol

/**
 * Which side needs an update ("phone" or "pc"), the PC's version, this app's version and the version
 * the outdated side needs.
 */
data class UpdateNotice(
    val side: String,
    val pcVersion: String,
    val appVersion: String,
    val requiredVersion: String,
)
