package com.qualarex.connect.ui.grid

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.qualarex.connect.data.ShortcutEntity
import com.qualarex.connect.shortcuts.LaunchTrampolineActivity

private suspend fun PointerInputScope.detectShortcutTap(
    context: Context,
    latest: State<ShortcutEntity>,
) {
    // Reads latest.value at tap time, so a tap launches the shortcut's current package and label.
    detectTapGestures(
        onTap = {
            val current = latest.value
            val intent =
                Intent(context, LaunchTrampolineActivity::class.java).apply {
                    action = "com.qualarex.connect.action.LAUNCH_SHORTCUT"
                    putExtra("package_name", current.packageName)
                    putExtra("label", current.label)
                }
            context.startActivity(intent)
        },
    )
}
