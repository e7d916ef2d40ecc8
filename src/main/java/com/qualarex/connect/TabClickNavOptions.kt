/*
 * Tab click options that pop back to "shortcuts" with its state saved, keep one top entry, and
 * restore state.
 */
package com.qualarex.connect

import androidx.navigation.NavOptionsBuilder

private val TabClickNavOptions: NavOptionsBuilder.() -> Unit = {
    popUpTo("shortcuts") { saveState = true }
    launchSingleTop = true
    restoreState = true
}
