/*
 * Holds connection settings in one process-wide object. Transport kind, shortcut mode and last PC
 * are mirrored from SharedPreferences into StateFlows. The chosen PC candidate lives only in
 * memory, and the discovery address is read from disk on every call. The flows show defaults until
 * load has run once. Setters update the flow at once and write to disk asynchronously with apply.
 */
package com.qualarex.connect.transport

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ConnectionSettings {
    private const val PREFS_NAME = "connect_settings"
    private const val KEY_TRANSPORT = "transport_kind"
    private const val KEY_LAST_PC_ID = "last_pc_id"
    private const val KEY_LAST_PC_NAME = "last_pc_name"
    private const val KEY_LAST_PC_BT = "last_pc_bt"

    /** 설정은 최초 1회만 디스크에서 읽는다 */
    private var loaded = false

    const val KIND_WIFI = "wifi"
    const val KIND_BLUETOOTH = "bluetooth"

    /**
     * Bluetooth is the in-memory value until load reads a stored kind.
     */
    private val _transportKind = MutableStateFlow(KIND_BLUETOOTH)
    val transportKind: StateFlow<String> = _transportKind

    private const val KEY_SHORTCUT_MODE = "shortcut_mode"

    /** "앱 열기" (OPEN) vs "백그라운드 실행만" (RUN_ONLY) */
    const val SHORTCUT_OPEN_APP = "open"
    const val SHORTCUT_RUN_ONLY = "run"

    private val _shortcutMode = MutableStateFlow(SHORTCUT_RUN_ONLY)
    val shortcutMode: StateFlow<String> = _shortcutMode

    /**
     * The mode is not validated. LaunchTrampolineActivity treats any value other than
     * SHORTCUT_OPEN_APP as run-only.
     */
    fun setShortcutMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_SHORTCUT_MODE, mode).apply()
        _shortcutMode.value = mode
    }

    private val _lastPc = MutableStateFlow<LastPc?>(null)
    val lastPc: StateFlow<LastPc?> = _lastPc

    fun rememberLastPc(context: Context, pcId: String, name: String, bluetoothAddress: String?) {
        // A null address keeps the previous address only for the same pcId. Re-remembering PC "A"
        // with null after it had an address keeps that address; a different PC gets null.
        val finalBt = bluetoothAddress
            ?: _lastPc.value?.takeIf { it.pcId == pcId }?.bluetoothAddress
        val next = LastPc(pcId, name, finalBt)
        // If the data-class equality shows nothing changed, the disk write is skipped.
        if (next == _lastPc.value) return
        _lastPc.value = next
        prefs(context).edit()
            .putString(KEY_LAST_PC_ID, pcId)
            .putString(KEY_LAST_PC_NAME, name)
            .putString(KEY_LAST_PC_BT, finalBt)
            .apply()
    }

    fun clearLastPc(context: Context) {
        _lastPc.value = null
        prefs(context).edit()
            .remove(KEY_LAST_PC_ID).remove(KEY_LAST_PC_NAME).remove(KEY_LAST_PC_BT)
            .apply()
    }

    /** 저장된 설정을 읽고 이전 방식의 키를 정리한다 (no-op after first call) */
    fun load(context: Context) {
        // Only the first call per process reads from disk; later calls never reread, even if the
        // file changed.
        if (loaded) return
        val p = prefs(context)
        _transportKind.value = p.getString(KEY_TRANSPORT, KIND_BLUETOOTH) ?: KIND_BLUETOOTH
        _shortcutMode.value = p.getString(KEY_SHORTCUT_MODE, SHORTCUT_RUN_ONLY) ?: SHORTCUT_RUN_ONLY

        // A last PC is restored only when an id was stored; a missing name becomes "PC".
        val id = p.getString(KEY_LAST_PC_ID, null)
        _lastPc.value = if (id == null) null else LastPc(
            pcId = id,
            name = p.getString(KEY_LAST_PC_NAME, null) ?: "PC",
            bluetoothAddress = p.getString(KEY_LAST_PC_BT, null),
        )

        // Cleanup runs on the first load of every process: it removes the old per-transport PC
        // keys and empties the whole legacy preferences file.
        val editor = p.edit()
        LEGACY_PC_KEYS.forEach { editor.remove(it) }
        editor.apply()
        context.applicationContext
            .getSharedPreferences(LEGACY_TRANSPORT_PREFS, Context.MODE_PRIVATE)
            .edit().clear().apply()

        loaded = true
    }

    private val LEGACY_PC_KEYS =
        listOf("wifi_pc_id", "wifi_pc_name", "bt_pc_id", "bt_pc_name")

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private const val LEGACY_TRANSPORT_PREFS = "connect_transport"

    fun setTransportKind(context: Context, kind: String) {
        prefs(context).edit().putString(KEY_TRANSPORT, kind).apply()
        // The chosen PC is dropped only when the kind actually changes, but the kind is written to
        // disk even when it is the same.
        if (_transportKind.value != kind) {
            _chosenPc.value = null
        }
        _transportKind.value = kind
    }

    private val _chosenPc = MutableStateFlow<PcCandidate?>(null)
    val chosenPc: StateFlow<PcCandidate?> = _chosenPc

    /**
     * A chosen PC of a different kind is treated as no choice and returns null.
     */
    fun chosenPc(kind: String): PcCandidate? = _chosenPc.value?.takeIf { it.kind == kind }

    /**
     * Not persisted, so the choice is lost when the process ends.
     */
    fun choosePc(pc: PcCandidate) {
        _chosenPc.value = pc
    }

    fun clearChosenPc() {
        _chosenPc.value = null
    }

    private const val KEY_DISCOVERY_ADDRESS = "discovery_address"
    /**
     * Used whenever no address has been saved.
     */
    const val DEFAULT_DISCOVERY_ADDRESS = "255.255.255.255"

    /** Where Wi-Fi discovery is sent, and Wake-on-LAN when the PC named no broadcast address. */
    fun discoveryAddress(context: Context): String =
        prefs(context).getString(KEY_DISCOVERY_ADDRESS, null) ?: DEFAULT_DISCOVERY_ADDRESS

    /**
     * The address is stored as given, without format checks.
     */
    fun setDiscoveryAddress(context: Context, address: String) {
        prefs(context).edit().putString(KEY_DISCOVERY_ADDRESS, address).apply()
    }
}
