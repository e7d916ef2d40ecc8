package com.qualarex.connect.ui.status

// 표시용 타일 — 제목·대표값·보조값·사용률(또는 null).
internal data class Tile(
    val title: String,
    val value: String = "",
    val subs: List<String> = emptyList(),
    val percent: Float? = null,
)
