/*
 * Checks BugReporter's crash handling. installCrashHandler wraps the current default handler: on
 * an uncaught exception it stores the trace as "pending_crash" in the "connect_report" prefs, then
 * passes the exception to the handler it wrapped. flushPendingCrash sends the stored text as a
 * document, which shows up as one JSON file under firestore/errors, and clears it only if sending
 * succeeds. setUp installs a recording handler first, so the test can see the chaining.
 */
package com.qualarex.connect.report

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.qualarex.connect.setStatic
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BugReporterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Captured when the test is constructed, before setUp replaces it, so tearDown can restore it.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()
    private var chained: Throwable? = null
    private val errors get() = File(context.filesDir, "firestore/errors")
    private val pending get() =
        context.getSharedPreferences("connect_report", Context.MODE_PRIVATE).getString("pending_crash", null)

    @Before
    fun setUp() {
        // The stand-in keeps the first application it saw: let it take this test's one.
        setStatic(FirebaseApp::class.java, "default", null)
        // Must come before installCrashHandler so that the reporter wraps this recorder.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> chained = e }
        BugReporter.installCrashHandler(context)
    }

    @After
    fun tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original)
        setStatic(FirebaseApp::class.java, "default", null)
    }

    private fun crash(): Throwable = IllegalStateException("boom").also {
        // Calls whichever default handler is current, which is BugReporter's after setUp.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), it)
    }

    @Test
    fun uncaughtExceptionIsStoredAndPassedOn() {
        val e = crash()
        assertSame(e, chained)
        // Expected format: the exception's class and message, a newline, then frames that begin
        // with two spaces and "at ".
        assertTrue(pending, pending!!.startsWith("java.lang.IllegalStateException: boom\n  at "))
    }

    @Test
    fun flushSendsThePendingCrashAndForgetsIt() {
        crash()
        val text = pending
        runBlocking { BugReporter.flushPendingCrash(context) }
        val doc = JSONObject(errors.listFiles()!!.single().readText())
        assertEquals("crash", doc.getString("kind"))
        assertEquals(text, doc.getString("errorMessage"))
        assertNull(pending)
    }

    @Test
    fun failedSendKeepsTheCrashForTheNextStart() {
        crash()
        errors.parentFile!!.mkdirs()
        // A plain file where the errors folder should be makes sending fail; the crash must stay
        // pending.
        errors.writeText("not a folder")
        runBlocking { BugReporter.flushPendingCrash(context) }
        assertTrue(pending!!.contains("boom"))
    }
}
