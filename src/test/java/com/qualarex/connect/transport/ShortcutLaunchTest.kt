/*
 * Runs TransportService under Robolectric against one PcStandIn PC per test, each on a loopback
 * net of its own, and checks what the service does once it is signed in. The three tests cover
 * fetching icons into the shortcut table, sending or dropping launches that were queued before
 * sign-in, and showing the PC's refusal codes. Each test builds its PcLink through link(), which
 * records it for tearDown. tearDown closes the link and its database, then clears the Room
 * singleton so that the next test opens a fresh one.
 */
package com.qualarex.connect.transport

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.qualarex.connect.data.ConnectDatabase
import com.qualarex.connect.data.ShortcutEntity
import com.qualarex.connect.setStatic
import com.qualarex.connect.ui.common.AppAlerts
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.pc.PcConfig

/** The service against the stand-in: icons it asks for, launches it holds back or sends, and the PC's refusals. */
@RunWith(RobolectricTestRunner::class)
class ShortcutLaunchTest {
    /**
     * Set by link() so tearDown can close whichever link the test made. It stays null when a test
     * builds none.
     */
    private var link: PcLink? = null

    @After
    fun tearDown() {
        // Closes the link first, which stops the service, and then the database that the link's
        // app used.
        link?.let {
            it.close()
            ConnectDatabase.get(it.app).close()
        }
        // Clearing the static instance makes the next ConnectDatabase.get call build a new
        // database.
        setStatic(ConnectDatabase::class.java, "instance", null)
    }

    /**
     * Pairing defaults to "accept". The targets file is swapped in through the configure hook, so
     * a test can give the PC programs of its own.
     */
    private fun link(net: Int, pair: String = "accept", targets: File = File("stubs/pc/targets.tsv")) =
        PcLink(net, listOf(PcConfig(pair = pair))) { it.copy(targetsFile = targets) }.also { link = it }

    /**
     * An enqueue-launch intent whose shortcut id travels in EXTRA_PACKAGE_NAME.
     */
    private fun launch(id: String) = Intent(link!!.app, TransportService::class.java)
        .setAction(TransportService.ACTION_ENQUEUE_LAUNCH).putExtra(TransportService.EXTRA_PACKAGE_NAME, id)

    @Test
    fun iconsStillMissingAreAskedForOnceSignedIn() {
        val link = link(31)
        val dao = ConnectDatabase.get(link.app).shortcutDao()
        // Both rows start with no icon. The service only asks the PC for icons after it has signed
        // in.
        runBlocking { dao.upsertAll(listOf(ShortcutEntity("notepad", "Notepad", 0), ShortcutEntity("calculator", "Calculator", 1))) }
        link.startService()
        val icons = { runBlocking { dao.observeAll().first() }.associate { it.packageName to it.icon } }
        // Polls for up to the 15-second default until the notepad row has icon bytes.
        assertTrue(link.runUntil { icons()["notepad"] != null })
        assertArrayEquals(File("stubs/pc/notepad.png").readBytes(), icons()["notepad"])
        assertNull(icons()["calculator"]) // the PC has none for it
    }

    // Instrumented, the service reads the clock the main looper advances, not the wall clock.
    @Config(instrumentedPackages = ["com.qualarex.connect.transport.TransportService"])
    @Test
    fun launchAskedBeforeSignInIsSentOnceSignedInUnlessAMinuteOld() {
        // With "console" pairing, the PC holds the request until the test answers it, so the
        // service stays signed out while launches queue up.
        val link = link(35, pair = "console")
        link.startService(launch("notepad"))
        assertTrue(link.runUntil { link.pc("Desk").pendingPairing != null })
        assertTrue(ShadowToast.showedToast("PC 연결 중... 연결되면 실행됩니다"))
        // Moves the looper clock past a minute, so the notepad launch queued at time 0 is over a
        // minute old when sign-in happens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        link.startService(launch("calculator"))
        // The calculator launch, queued just now, is well under a minute old when the pairing is
        // accepted.
        link.host.run(0.2)
        link.pc("Desk").answerPairing(true)
        assertTrue(link.runUntil { "calculator" in link.pc("Desk").launched })
        // The extra half second lets a late notepad launch show up before the list is compared.
        link.host.run(0.5)
        assertEquals(listOf("calculator"), link.pc("Desk").launched)
    }

    /** An unknown program's refusal in the app's dialog; a failed start's, with the app off screen, as a notification. */
    @Test
    fun refusedLaunchShowsItsCode() {
        val targets = Files.createTempFile("targets", ".tsv").toFile()
        // One tab-separated row pointing at a program path that does not exist, so the PC knows
        // "broken" but fails to start it.
        targets.writeText("broken\tBroken\t/nonexistent/program\n")
        val link = link(36, targets = targets)
        link.startService()
        assertTrue(link.runUntil { TransportService.connectedFlow.value })
        // Marks the app as on screen, so the refusal goes to AppAlerts.current rather than to a
        // notification.
        AppAlerts.setUiVisible(true)
        // "ghost" appears in no targets row, so the PC refuses it as unknown.
        link.startService(launch("ghost"))
        assertTrue(link.runUntil { AppAlerts.current.value?.code == "0x0000310001" })
        // With the app off screen, the next refusal is posted as notification 2.
        AppAlerts.setUiVisible(false)
        link.startService(launch("broken"))
        val nm = shadowOf(link.app.getSystemService(NotificationManager::class.java))
        assertTrue(link.runUntil { nm.getNotification(2)?.extras?.getString("android.text")?.contains("(0x0000320002)") == true })
    }
}
