/*
 * Puts ConnectionSettings, AppearanceSettings and MacroSettings back to defaults through
 * reflection. Each object's loaded flag goes false, so its next load reads prefs again, and each
 * backing flow takes the default value listed here. Tests call it between writing and loading to
 * act as a new process, and in tearDown.
 */
package com.qualarex.connect

import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.ui.macro.MacroSettings
import com.qualarex.connect.ui.theme.AppearanceSettings

/** The settings objects as a new process holds them: defaults, nothing loaded yet. */
fun restartSettings() {
    val conn = ConnectionSettings::class.java
    setStatic(conn, "loaded", false)
    resetFlow(conn, "_transportKind", ConnectionSettings.KIND_BLUETOOTH)
    resetFlow(conn, "_shortcutMode", ConnectionSettings.SHORTCUT_RUN_ONLY)
    resetFlow(conn, "_lastPc", null)
    // The chosen PC is cleared through the object's own method rather than through reflection.
    ConnectionSettings.clearChosenPc()
    val look = AppearanceSettings::class.java
    setStatic(look, "loaded", false)
    resetFlow(look, "_accent", "indigo")
    resetFlow(look, "_themeMode", AppearanceSettings.THEME_SYSTEM)
    resetFlow(look, "_shortcutStyle", AppearanceSettings.STYLE_ICON_LABEL)
    setStatic(MacroSettings::class.java, "loaded", false)
    resetFlow(MacroSettings::class.java, "_volumeStep", 4)
}
