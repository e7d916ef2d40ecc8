/*
 * Turns a pinned-shortcut tap into a background launch request without showing any screen. The
 * package and label from the shortcut intent are copied into an enqueue request to
 * TransportService, which starts as a foreground service. ConnectionSettings must be loaded before
 * its shortcut mode is read, and only the open-app mode also brings MainActivity forward. The
 * activity then finishes in the same onCreate.
 */
package com.qualarex.connect.shortcuts

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.qualarex.connect.MainActivity
import com.qualarex.connect.transport.ConnectionSettings
import com.qualarex.connect.transport.TransportService

class LaunchTrampolineActivity : ComponentActivity() {

    companion object {
        private const val TAG = "LaunchTrampolineActivity"
        const val ACTION_LAUNCH_SHORTCUT = "com.qualarex.connect.action.LAUNCH_SHORTCUT"
        const val EXTRA_PACKAGE_NAME = "package_name"
        const val EXTRA_LABEL = "label"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "LaunchTrampolineActivity onCreate called")

        // 1) Get package name from intent
        val pkg = intent.getStringExtra(EXTRA_PACKAGE_NAME)
        Log.d(TAG, "Package name from intent: $pkg")

        // A missing or empty package skips the service request, but the open-app check and finish
        // still run.
        if (!pkg.isNullOrEmpty()) {
            Log.d(TAG, "Starting TransportService for: $pkg")

            // 2) Hand the launch request to TransportService as a foreground service
            val serviceIntent = Intent(this, TransportService::class.java).apply {
                action = TransportService.ACTION_ENQUEUE_LAUNCH
                putExtra(TransportService.EXTRA_PACKAGE_NAME, pkg)
                // The label is passed through as is and may be null.
                putExtra(TransportService.EXTRA_LABEL, intent.getStringExtra(EXTRA_LABEL))
            }

            Log.d(TAG, "Starting foreground service")
            ContextCompat.startForegroundService(this, serviceIntent)
        } else {
            Log.e(TAG, "Package name is null or empty!")
        }

        // 3) Handle opening app if setting says so
        ConnectionSettings.load(this) // Ensure setting is loaded
        // Without the load above, shortcutMode would still hold its run-only default on a cold
        // start, so the app would never open.
        if (ConnectionSettings.shortcutMode.value == ConnectionSettings.SHORTCUT_OPEN_APP) {
            // CLEAR_TOP reuses an existing MainActivity instance in the task rather than stacking
            // a new one. NEW_TASK lets it start in its own task.
            val mainIntent = Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            startActivity(mainIntent)
        }

        // 4) Close immediately
        finish()
    }
}
