/*
 * Fires an ACTION_VIEW intent for YOUTUBE_GUIDE_URL to open the guide video. While that constant
 * is blank, it shows a short toast saying the video is still being prepared and launches nothing.
 */
package com.qualarex.connect.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope

@OptIn(ExperimentalLayoutApi::class)
internal fun FlowRowScope.SettingsScreenGuideVideoAction(context: Context) {
    if (YOUTUBE_GUIDE_URL.isBlank()) {
        Toast.makeText(context, "가이드 영상은 준비 중입니다", Toast.LENGTH_SHORT).show()
    } else {
        // 영상을 열 수 없어도 오류를 무시한다.
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(YOUTUBE_GUIDE_URL))) }
    }
}
