/*
 * Keeps the macro volume step in a process-wide StateFlow that is backed by private
 * SharedPreferences. load restores the stored value once per process. setVolumeStep writes storage
 * asynchronously and updates the flow immediately, so collectors see the new step before the disk
 * write finishes.
 */
package com.qualarex.connect.ui.macro

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// 매크로 설정 — 볼륨 단계 (단일 값 프로세스 싱글톤).
object MacroSettings {
    private const val PREFS_NAME = "connect_macro"
    private const val KEY_VOLUME_STEP = "volume_step"

    private var loaded = false

    private val _volumeStep = MutableStateFlow(4)
    val volumeStep: StateFlow<Int> = _volumeStep

    fun load(context: Context) {
        // Once loaded, later calls return at once, so a value set through setVolumeStep is never
        // overwritten by a reload.
        if (loaded) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _volumeStep.value = prefs.getInt(KEY_VOLUME_STEP, 4)
        loaded = true
    }

    fun setVolumeStep(context: Context, percent: Int) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_VOLUME_STEP, percent)
            .apply()
        _volumeStep.value = percent
    }
}
