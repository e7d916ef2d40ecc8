/*
 * A Compose disposable-effect result that, when disposed, calls sendStatusAction with the
 * status-unsubscribe action and the stored context.
 */
package com.qualarex.connect.ui.status

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.qualarex.connect.transport.TransportService

// 화면 컴포저블이 떠나면 구독 해제를 보낸다.
internal class StatusUnsubscribeEffect(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        sendStatusAction(context, TransportService.ACTION_STATUS_UNSUBSCRIBE)
    }
}
