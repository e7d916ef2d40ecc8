package com.qualarex.connect

import kotlinx.coroutines.flow.MutableStateFlow

/** Sets a private static field (a Kotlin object's or companion's backing field), as a restart would. */
fun setStatic(owner: Class<*>, name: String, value: Any?) =
    owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

/** Puts a private static MutableStateFlow back to a value. */
@Suppress("UNCHECKED_CAST")
fun <T> resetFlow(owner: Class<*>, name: String, value: T) {
    (owner.getDeclaredField(name).apply { isAccessible = true }.get(null) as MutableStateFlow<T>).value = value
}
