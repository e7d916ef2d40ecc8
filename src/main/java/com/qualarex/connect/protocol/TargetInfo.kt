/*
 * A serializable pair of id and name strings, with no type tag and no defaults.
 */
package com.qualarex.connect.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TargetInfo(
    val id: String,
    val name: String,
)
