/*
 * Checks that each settings object writes its values to SharedPreferences and that load restores
 * them after restartSettings has cleared memory. It also checks that load reads prefs only once a
 * process: changing a pref directly and loading again leaves the in-memory value as it was. The
 * last test checks that switching transport kind drops a chosen PC. tearDown resets every object
 * so no test sees another's values.
 */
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

    @After
    fun tearDown() = restartSettings()

    /**
     * Opens the same prefs files the settings objects use, so a test can change a stored value
     * without going through the object.
     */
    private fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun connectionSettingsKeptAndReadOnce() {
        ConnectionSettings.setTransportKind(context, ConnectionSettings.KIND_WIFI)
        ConnectionSettings.setShortcutMode(context, ConnectionSettings.SHORTCUT_OPEN_APP)
        ConnectionSettings.rememberLastPc(context, "pc-1", "Desk", "AA:BB")
        // Clears memory so the following load can only get these values from prefs.
        restartSettings()
        ConnectionSettings.load(context)
        assertEquals(ConnectionSettings.KIND_WIFI, ConnectionSettings.transportKind.value)
        assertEquals(ConnectionSettings.SHORTCUT_OPEN_APP, ConnectionSettings.shortcutMode.value)
        assertEquals(LastPc("pc-1", "Desk", "AA:BB"), ConnectionSettings.lastPc.value)
        // commit writes at once; the load that follows still reports Wi-Fi because loaded is still
        // true, so prefs are not read again.
        prefs("connect_settings").edit().putString("transport_kind", ConnectionSettings.KIND_BLUETOOTH).commit()
        ConnectionSettings.load(context)
        assertEquals(ConnectionSettings.KIND_WIFI, ConnectionSettings.transportKind.value)
    }

    @Test
    fun appearanceSettingsKeptAndReadOnce() {
        AppearanceSettings.setAccent(context, "teal")
        AppearanceSettings.setThemeMode(context, AppearanceSettings.THEME_DARK)
        AppearanceSettings.setShortcutStyle(context, AppearanceSettings.STYLE_LABEL)
        restartSettings()
        AppearanceSettings.load(context)
        assertEquals("teal", AppearanceSettings.accent.value)
        assertEquals(AppearanceSettings.THEME_DARK, AppearanceSettings.themeMode.value)
        assertEquals(AppearanceSettings.STYLE_LABEL, AppearanceSettings.shortcutStyle.value)
        // Same check for appearance: the stored accent becomes "red", but the loaded value stays
        // "teal".
        prefs("connect_appearance").edit().putString("accent", "red").commit()
        AppearanceSettings.load(context)
        assertEquals("teal", AppearanceSettings.accent.value)
    }

    @Test
    fun macroVolumeStepKeptAndReadOnce() {
        MacroSettings.setVolumeStep(context, 10)
        restartSettings()
        MacroSettings.load(context)
        assertEquals(10, MacroSettings.volumeStep.value)
        // Same check for the macro volume step: the stored value becomes 2, but the loaded value
        // stays 10.
        prefs("connect_macro").edit().putInt("volume_step", 2).commit()
        MacroSettings.load(context)
        assertEquals(10, MacroSettings.volumeStep.value)
    }

    @Test
    fun switchingTransportKindDropsTheChosenPc() {
        val pc = PcCandidate(ConnectionSettings.KIND_BLUETOOTH, "bt-1", "Desk")
        ConnectionSettings.choosePc(pc)
        // Setting the same kind as the chosen PC's keeps the choice.
        ConnectionSettings.setTransportKind(context, ConnectionSettings.KIND_BLUETOOTH)
        assertEquals(pc, ConnectionSettings.chosenPc.value)
        // A different kind drops it.
        ConnectionSettings.setTransportKind(context, ConnectionSettings.KIND_WIFI)
        assertNull(ConnectionSettings.chosenPc.value)
    }
}
