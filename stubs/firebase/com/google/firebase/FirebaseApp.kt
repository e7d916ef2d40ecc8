// Stand-in for Firebase (not served by the registry): a configured default app on this device, so
// that the app's bug reports run. See README, Stand-ins.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var default: FirebaseApp? = null

        /** The default app, set up on first use with the application context. */
        @JvmStatic
        @Synchronized
        fun getApps(context: Context): List<FirebaseApp> =
            listOf(default ?: FirebaseApp(context.applicationContext).also { default = it })

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseApp = checkNotNull(default) { "FirebaseApp is not initialized" }
    }
}
