/*
 * Persists one flag, whether onboarding has been completed, in a private SharedPreferences file
 * reached through the application context.
 */
package com.qualarex.connect

import android.content.Context

object AppPrefs {
    private const val PREFS_NAME = "connect_app"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"

    fun isOnboardingDone(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ONBOARDING_DONE, false)

    /**
     * apply() writes to disk in the background, but later reads in this process see the new value
     * at once.
     */
    fun setOnboardingDone(context: Context, done: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ONBOARDING_DONE, done)
            .apply()
    }
}
