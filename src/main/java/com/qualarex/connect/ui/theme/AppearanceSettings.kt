/*
 * Holds the accent key, the theme mode and the shortcut style in StateFlows backed by one private
 * SharedPreferences file. Call load before relying on the flows: it runs once per process and
 * replaces the defaults (indigo, system, icon_label) with stored values, and until then collectors
 * see the defaults. Each setter saves with apply, which writes in the background, and then updates
 * its flow so that collectors recompose without waiting for disk. accentOption maps a stored key
 * back to a preset, falling back to the first one.
 */
package com.qualarex.connect.ui.theme

import android.content.Context
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

// 화면 설정 (단일 값 프로세스 싱글톤 — load 로 복원, StateFlow 로 즉시 반영).
// - accent     : 강조색 프리셋 키. "dynamic" 이면 Material You (Android 12+). 그 외는 [accents] 의 시드색으로 색 구성 생성.
// - themeMode  : "system" | "light" | "dark".
// - shortcutStyle : "icon" | "label" | "icon_label" — 바로가기 표시 형태.
object AppearanceSettings {
    private const val PREFS_NAME = "connect_appearance"
    private const val KEY_ACCENT = "accent"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_SHORTCUT_STYLE = "shortcut_style"

    const val ACCENT_DYNAMIC = "dynamic"
    const val THEME_SYSTEM = "system"
    const val THEME_LIGHT = "light"
    const val THEME_DARK = "dark"
    const val STYLE_ICON = "icon"
    const val STYLE_LABEL = "label"
    const val STYLE_ICON_LABEL = "icon_label"

    // 강조색 프리셋 (시드색).
    val accents: List<AccentOption> = listOf(
        AccentOption("indigo", "인디고", Color(0xFF3F51B5)),
        AccentOption("blue", "파랑", Color(0xFF1E88E5)),
        AccentOption("teal", "청록", Color(0xFF00897B)),
        AccentOption("green", "초록", Color(0xFF43A047)),
        AccentOption("amber", "주황", Color(0xFFF57C00)),
        AccentOption("red", "빨강", Color(0xFFE53935)),
        AccentOption("purple", "보라", Color(0xFF8E24AA)),
        AccentOption("pink", "핑크", Color(0xFFD81B60)),
        AccentOption("graphite", "그라파이트", Color(0xFF546E7A)),
    )

    /**
     * Set only after all three values have been read; once true, load never rereads storage, so
     * setter changes made in this process are kept.
     */
    private var loaded = false

    private val _accent = MutableStateFlow("indigo")
    private val _themeMode = MutableStateFlow(THEME_SYSTEM)
    private val _shortcutStyle = MutableStateFlow(STYLE_ICON_LABEL)

    val accent: StateFlow<String> = _accent
    val themeMode: StateFlow<String> = _themeMode
    val shortcutStyle: StateFlow<String> = _shortcutStyle

    fun load(context: Context) {
        if (loaded) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The elvis fallback covers getString's nullable return type; the default argument already
        // covers a missing key.
        _accent.value = prefs.getString(KEY_ACCENT, "indigo") ?: "indigo"
        _themeMode.value = prefs.getString(KEY_THEME, THEME_SYSTEM) ?: THEME_SYSTEM
        _shortcutStyle.value = prefs.getString(KEY_SHORTCUT_STYLE, STYLE_ICON_LABEL) ?: STYLE_ICON_LABEL
        loaded = true
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * The key is stored unchecked against accents; an unknown key is kept and later resolves to
     * indigo through accentOption.
     */
    fun setAccent(context: Context, key: String) {
        prefs(context).edit().putString(KEY_ACCENT, key).apply()
        _accent.value = key
    }

    fun setThemeMode(context: Context, mode: String) {
        prefs(context).edit().putString(KEY_THEME, mode).apply()
        _themeMode.value = mode
    }

    /**
     * The style is likewise stored as given; the three STYLE constants are the values the existing
     * comment lists.
     */
    fun setShortcutStyle(context: Context, style: String) {
        prefs(context).edit().putString(KEY_SHORTCUT_STYLE, style).apply()
        _shortcutStyle.value = style
    }

    // 키에 해당하는 프리셋을 찾는다. 없는 키면 목록 첫 항목.
    fun accentOption(key: String): AccentOption = accents.firstOrNull { it.key == key } ?: accents.first()
}
