package com.qualarex.connect.ui.theme

import androidx.compose.ui.graphics.Color

// 강조색 프리셋 — 키, 표시 이름, 시드색.
data class AccentOption(val key: String, val name: String, val seed: Color)
