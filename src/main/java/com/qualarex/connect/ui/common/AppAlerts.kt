/*
 * Routes a user-facing error to one of two places. While uiVisible is true, the alert goes into
 * the current state flow and AppAlertDialog draws it as a dialog. Otherwise it is posted as a
 * system notification that opens MainActivity. Visibility is pushed in from outside through
 * setUiVisible, so show only takes the right path if that flag is kept up to date. Both paths put
 * the code in parentheses on its own line after the message.
 */
package com.qualarex.connect.ui.common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.core.app.NotificationCompat
import com.qualarex.connect.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 사용자에게 알릴 오류. 앱 화면이 보이는 동안은 앱 안의 대화상자로, 아니면 알림으로 보여 준다.
 */
object AppAlerts {
    data class Alert(val title: String, val message: String, val code: String?)

    private const val CHANNEL_ID = "connect_alerts"
    private const val NOTIFICATION_ID = 2

    /** 화면에 띄울 알림 (없으면 null). */
    val current = MutableStateFlow<Alert?>(null)

    /**
     * Volatile, so a write made on one thread is seen by a show call running on another.
     */
    @Volatile private var uiVisible = false

    fun setUiVisible(visible: Boolean) {
        uiVisible = visible
    }

    fun show(context: Context, title: String, message: String, code: String? = null) {
        if (uiVisible) {
            // Only one alert is held at a time: a second show before dismissal replaces the first.
            current.value = Alert(title, message, code)
            return
        }
        val text = if (code != null) "$message\n($code)" else message
        // With no notification manager, the alert is dropped without any error.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // This runs on every show; creating a channel whose id already exists does not make a
        // second channel.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "오류 알림", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        // The fixed id means a newer notification replaces an earlier one still in the shade.
        manager.notify(
            NOTIFICATION_ID,
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }
}

/** 앱 안 알림 대화상자: 제목, 내용, 오류 코드. */
@Composable
fun AppAlertDialog() {
    // Draws nothing while no alert is held; dismissing or confirming sets the flow back to null,
    // which removes the dialog.
    val alert = AppAlerts.current.collectAsState().value ?: return
    AlertDialog(
        onDismissRequest = { AppAlerts.current.value = null },
        confirmButton = { TextButton(onClick = { AppAlerts.current.value = null }) { Text("확인") } },
        title = { Text(alert.title) },
        text = { Text(if (alert.code != null) "${alert.message}\n(${alert.code})" else alert.message) },
    )
}
