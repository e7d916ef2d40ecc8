/*
 * Checks that a crash in one run of MainActivity is sent when the next one starts. The first
 * activity's start installs the crash handler; an exception passed to it is stored, and nothing is
 * written under firestore/errors during that run. A second activity start then writes one crash
 * document and clears pending_crash. setUp sets a no-op default handler for the app's handler to
 * chain to, and clears FirebaseApp's default so this test's application is used.
 */
package com.qualarex.connect.report

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.qualarex.connect.MainActivity
import com.qualarex.connect.setStatic
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** A crash in one run of the app is sent by the next start. */
@RunWith(RobolectricTestRunner::class)
class CrashAtStartTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val original = Thread.getDefaultUncaughtExceptionHandler()
    private val errors get() = File(context.filesDir, "firestore/errors")

    @Before
    fun setUp() {
        setStatic(FirebaseApp::class.java, "default", null)
        // The no-op handler stands where the platform would end the process, so the test carries
        // on after the crash.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original)
        setStatic(FirebaseApp::class.java, "default", null)
    }

    @Test
    fun crashIsSentAtTheNextStartAndForgotten() {
        val run = Robolectric.buildActivity(MainActivity::class.java).setup()
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        run.pause().stop().destroy()
        idleMainLooper()
        // listFiles returns null when the folder does not exist, so nothing was sent during the
        // crashing run.
        assertNull(errors.listFiles())

        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        // The destroyed activity's Compose recomposer ends on the main looper; left running, later
        // Compose tests never go idle.
        idleMainLooper()
        // single() fails unless exactly one document was written.
        val doc = JSONObject(errors.listFiles()!!.single().readText())
        assertEquals("crash", doc.getString("kind"))
        assertTrue(doc.getString("errorMessage").startsWith("java.lang.IllegalStateException: boom"))
        assertNull(context.getSharedPreferences("connect_report", Context.MODE_PRIVATE).getString("pending_crash", null))
    }
}
