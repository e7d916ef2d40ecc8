/*
 * Asks the current launcher to pin a home-screen shortcut for a target identifier. If the launcher
 * does not support pinning, it shows an alert and stops. Otherwise it builds a shortcut whose
 * intent carries the identifier and label to LaunchTrampolineActivity. The icon is a bitmap drawn
 * in code from the label's first letter.
 */
package com.qualarex.connect.shortcuts

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.qualarex.connect.ui.common.AppAlerts

/**
 * 폰 홈 화면 바로가기(ShortcutManagerCompat.requestPinShortcut) 생성.
 *
 * 바로가기의 Intent는 LaunchTrampolineActivity로 향한다.
 *
 * 아이콘은 "첫 글자 원" Bitmap을 코드로 그려서 사용한다.
 */
object PinShortcutHelper {

    fun pin(context: Context, identifier: String, label: String) {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) {
            AppAlerts.show(
                context,
                title = "홈 화면에 고정할 수 없습니다",
                message = "지금 쓰는 홈 화면 앱(런처)이 바로가기 고정을 지원하지 않습니다.",
            )
            return
        }
        val intent = Intent(context, LaunchTrampolineActivity::class.java).apply {
            action = LaunchTrampolineActivity.ACTION_LAUNCH_SHORTCUT
            putExtra(LaunchTrampolineActivity.EXTRA_PACKAGE_NAME, identifier)
            putExtra(LaunchTrampolineActivity.EXTRA_LABEL, label)
        }
        // The shortcut id is "target:" plus the identifier, so pinning the same identifier again
        // uses the same id. A blank label shows "App" in both label slots, while the icon still
        // uses the raw label.
        val info = ShortcutInfoCompat.Builder(context, "target:$identifier")
            .setShortLabel(label.ifBlank { "App" })
            .setLongLabel(label.ifBlank { "App" })
            .setIcon(IconCompat.createWithBitmap(letterBitmap(label)))
            .setIntent(intent)
            .build()
        // With a null callback, nothing here learns whether the user accepted or declined the pin
        // dialog.
        ShortcutManagerCompat.requestPinShortcut(context, info, null)
    }

    private fun letterBitmap(label: String): Bitmap {
        val size = 108
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bgPaint = Paint().apply { color = Color.rgb(63, 81, 181); isAntiAlias = true }
        // The radius is half the side, so the circle touches all four edges and the corners stay
        // transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, bgPaint)
        val textPaint = Paint().apply {
            color = Color.WHITE
            // The text is half the bitmap's height: 54 px for the 108 px side.
            textSize = size * 0.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
        }
        // Leading spaces are ignored, so " chrome" draws "C"; an empty or all-blank label draws
        // "?".
        val letter = label.trim().firstOrNull()?.uppercase() ?: "?"
        // Ascent is negative and descent positive, so subtracting half their sum centres the glyph
        // box vertically. For example, with ascent -50 and descent 13, y = 54 - (-37 / 2) = 72.5.
        val y = size / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(letter, size / 2f, y, textPaint)
        return bmp
    }
}
