/*
 * If BugReporter.isAvailable, sets showReport to true so the caller shows its report UI; otherwise
 * it shows an alert saying this build has no bug reporting.
 */
package com.qualarex.connect.ui.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.qualarex.connect.report.BugReporter
import com.qualarex.connect.ui.common.AppAlerts

internal fun SettingsScreenBugReportAction(context: Context, showReport: MutableState<Boolean>) {
    if (BugReporter.isAvailable(context)) {
        showReport.value = true
    } else {
        AppAlerts.show(context, "버그 제보를 쓸 수 없습니다",
            "이 빌드에는 버그 제보 기능이 설정되어 있지 않습니다.")
    }
}
