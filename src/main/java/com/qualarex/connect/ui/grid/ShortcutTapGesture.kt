/*
 * Launches a shortcut when its tile is tapped. The pointer handler waits for taps and, on each
 * one, starts the trampoline activity with the shortcut's package name and label. It reads the
 * shortcut through a State only at tap time, so it uses the value current at the tap rather than
 * the one present when the handler was made.
 */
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
    // detectTapGestures suspends and keeps handling taps until the coroutine running the pointer
    // input is cancelled.
    detectTapGestures(
        onTap = { ShortcutLauncher.launch(context, latest.value) },
    )
}

/** A tap on a tile: the tile's pointer handler that launches it. */
internal class ShortcutTapHandler(
    private val context: Context,
    private val latest: State<ShortcutEntity>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) = scope.detectShortcutTap(context, latest)
}

/** Launches a shortcut on the PC the way a home-screen shortcut does, through the trampoline. */
internal object ShortcutLauncher {
    fun launch(context: Context, shortcut: ShortcutEntity) {
        val intent =
            Intent(context, LaunchTrampolineActivity::class.java).apply {
                action = LaunchTrampolineActivity.ACTION_LAUNCH_SHORTCUT
                putExtra(LaunchTrampolineActivity.EXTRA_PACKAGE_NAME, shortcut.packageName)
                putExtra(LaunchTrampolineActivity.EXTRA_LABEL, shortcut.label)
            }
        context.startActivity(intent)
    }
}
