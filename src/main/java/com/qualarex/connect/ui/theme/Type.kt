package com.qualarex.connect.ui.theme

import androidx.compose.material3.Typography

// 앱 글꼴 — Material 3 기본 글꼴 체계.
internal val typography = Typography()
