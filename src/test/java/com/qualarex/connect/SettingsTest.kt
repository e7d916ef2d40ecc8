package com.qualarex.connect

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.LastPc
import com.qualarex.connect.transport.PcCandidate
import com.qualarex.connect.ui.macro.MacroSettings
import com.qualarex.connect.ui.theme.AppearanceSettings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ConnectionSettings, AppearanceSettings and MacroSettings: kept in prefs, read once a process. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** What a new process holds before load: the defaults, nothing loaded. */
    @After
    fun restart() {
        val conn = ConnectionSettings::class.java
        setStatic(conn, "loaded", false)
        resetFlow(conn, "_transportKind", ConnectionSettings.KIND_BLUETOOTH)
        resetFlow(conn, "_shortcutMode", ConnectionSettings.SHORTCUT_RUN_ONLY)
        resetFlow(conn, "_lastPc", null)
        ConnectionSettings.clearChosenPc()
        val look = AppearanceSettings::class.java
        setStatic(look, "loaded", false)
        resetFlow(look, "_accent", "indigo")
        resetFlow(look, "_themeMode", AppearanceSettings.THEME_SYSTEM)
        resetFlow(look, "_shortcutStyle", AppearanceSettings.STYLE_ICON_LABEL)
        setStatic(MacroSettings::class.java, "loaded", false)
        resetFlow(MacroSettings::class.java, "_volumeStep", 4)
    }

    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun connectionSettingsKeptAndReadOnce() {
        ConnectionSettings.setTransportKind(context, ConnectionSettings.KIND_WIFI)
        ConnectionSettings.setShortcutMode(context, ConnectionSettings.SHORTCUT_OPEN_APP)
        ConnectionSettings.rememberLastPc(context, "pc-1", "Desk", "AA:BB")
        restart()
        ConnectionSettings.load(context)
        assertEquals(ConnectionSettings.KIND_WIFI, ConnectionSettings.transportKind.value)
        assertEquals(ConnectionSettings.SHORTCUT_OPEN_APP, ConnectionSettings.shortcutMode.value)
        assertEquals(LastPc("pc-1", "Desk", "AA:BB"), ConnectionSettings.lastPc.value)
        prefs("connect_settings").edit().putString("transport_kind", ConnectionSettings.KIND_BLUETOOTH).commit()
        ConnectionSettings.load(context)
        assertEquals(ConnectionSettings.KIND_WIFI, ConnectionSettings.transportKind.value)
    }

    @Test
    fun appearanceSettingsKeptAndReadOnce() {
        AppearanceSettings.setAccent(context, "teal")
        AppearanceSettings.setThemeMode(context, AppearanceSettings.THEME_DARK)
        AppearanceSettings.setShortcutStyle(context, AppearanceSettings.STYLE_LABEL)
        restart()
        AppearanceSettings.load(context)
        assertEquals("teal", AppearanceSettings.accent.value)
        assertEquals(AppearanceSettings.THEME_DARK, AppearanceSettings.themeMode.value)
        assertEquals(AppearanceSettings.STYLE_LABEL, AppearanceSettings.shortcutStyle.value)
        prefs("connect_appearance").edit().putString("accent", "red").commit()
        AppearanceSettings.load(context)
        assertEquals("teal", AppearanceSettings.accent.value)
    }

    @Test
    fun macroVolumeStepKeptAndReadOnce() {
        MacroSettings.setVolumeStep(context, 10)
        restart()
        MacroSettings.load(context)
        assertEquals(10, MacroSettings.volumeStep.value)
        prefs("connect_macro").edit().putInt("volume_step", 2).commit()
        MacroSettings.load(context)
        assertEquals(10, MacroSettings.volumeStep.value)
    }

    @Test
    fun switchingTransportKindDropsTheChosenPc() {
        val pc = PcCandidate(ConnectionSettings.KIND_BLUETOOTH, "bt-1", "Desk")
        ConnectionSettings.choosePc(pc)
        ConnectionSettings.setTransportKind(context, ConnectionSettings.KIND_BLUETOOTH)
        assertEquals(pc, ConnectionSettings.chosenPc.value)
        ConnectionSettings.setTransportKind(context, ConnectionSettings.KIND_WIFI)
        assertNull(ConnectionSettings.chosenPc.value)
    }
}
