package com.qualarex.connect

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.qualarex.connect.ui.common.AppAlerts

private class UpdateNoticeDialogOpenStore(
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=${context.packageName}"),
        )

        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            AppAlerts.show(
                context,
                "Play 스토어를 열 수 없습니다",
                "휴대폰에서 Play 스토어를 열어 Connect를 직접 업데이트해 주세요.",
            )
        }
    }
}
