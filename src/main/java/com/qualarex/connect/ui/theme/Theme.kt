/*
 * Builds the app's Material 3 color scheme from the persisted appearance settings and wraps
 * content in MaterialTheme. ConnectTheme loads the settings, collects the accent and theme-mode
 * flows, resolves light or dark, and then picks either the platform dynamic scheme or one derived
 * by schemeFromSeed from the preset's seed color. Because both flows are collected as state, a
 * setter call in AppearanceSettings recomposes the theme with the new colors.
 */
package com.qualarex.connect.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext

// 시드색 하나로 MD3 라이트/다크 색 역할을 유도.
// 대표 역할(primary/secondary/tertiary 계열)은 시드와 흰색·검정 등의 보간으로, surface/error 계열은 고정색으로 채우고 나머지는 기본값을 쓴다.
private fun schemeFromSeed(seed: Color, dark: Boolean): ColorScheme = if (dark) {
    // Dark mode lightens primary 35% toward white and darkens containers 45–60% toward black, so
    // light on-container text sits on dark containers.
    darkColorScheme(
        primary = lerp(seed, Color.White, 0.35f),
        onPrimary = lerp(seed, Color.Black, 0.60f),
        primaryContainer = lerp(seed, Color.Black, 0.45f),
        onPrimaryContainer = lerp(seed, Color.White, 0.85f),
        secondary = lerp(seed, Color.White, 0.45f),
        secondaryContainer = lerp(seed, Color.Black, 0.60f),
        onSecondaryContainer = lerp(seed, Color.White, 0.90f),
        tertiary = lerp(seed, Color(0xFFFFB74D), 0.50f),
        error = Color(0xFFF2B8B5),
        background = Color(0xFF121316),
        surface = Color(0xFF121316),
        surfaceVariant = Color(0xFF2A2C31),
        onSurfaceVariant = Color(0xFFC4C6CC),
        outline = Color(0xFF8E9098),
    )
} else {
    // Light mode uses the seed itself as primary with white text, and pairs pale containers
    // (82–88% toward white) with dark on-container colors.
    lightColorScheme(
        primary = seed,
        onPrimary = Color.White,
        primaryContainer = lerp(seed, Color.White, 0.82f),
        onPrimaryContainer = lerp(seed, Color.Black, 0.55f),
        secondary = lerp(seed, Color.Black, 0.20f),
        secondaryContainer = lerp(seed, Color.White, 0.88f),
        onSecondaryContainer = lerp(seed, Color.Black, 0.60f),
        tertiary = lerp(seed, Color(0xFFFF8F00), 0.50f),
        error = Color(0xFFB3261E),
        background = Color(0xFFFCFCFE),
        surface = Color(0xFFFCFCFE),
        surfaceVariant = Color(0xFFE6E7EC),
        onSurfaceVariant = Color(0xFF45474E),
        outline = Color(0xFF75777F),
    )
}

// 앱 루트 테마. 강조색·모드는 [AppearanceSettings] 에서 읽고(StateFlow 구독 → 변경 즉시 반영), "dynamic" 이면서 API 31+ 면 벽지 기반 Material You 색을 쓴다.
@Composable
fun ConnectTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // After the first call load only checks a flag, so calling it on every recomposition is cheap;
    // it must run before collectAsState so the first frame uses stored values rather than
    // defaults.
    AppearanceSettings.load(context)
    val accentKey by AppearanceSettings.accent.collectAsState()
    val themeMode by AppearanceSettings.themeMode.collectAsState()

    // Any mode other than light or dark, including system or an unknown string, follows the device
    // setting.
    val useDark = when (themeMode) {
        AppearanceSettings.THEME_LIGHT -> false
        AppearanceSettings.THEME_DARK -> true
        else -> isSystemInDarkTheme()
    }

    // Below API 31 the dynamic key matches no preset, so accentOption falls back to the first
    // preset, indigo.
    val colorScheme: ColorScheme = if (accentKey == AppearanceSettings.ACCENT_DYNAMIC && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (useDark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
    } else {
        schemeFromSeed(AppearanceSettings.accentOption(accentKey).seed, useDark)
    }

    MaterialTheme(colorScheme = colorScheme, typography = typography, content = content)
}
