package com.qualarex.connect

import android.content.Context

/** The application context, set by MainActivity at start, for code that has no context at hand. */
object AppDeps {
    lateinit var context: Context
}
