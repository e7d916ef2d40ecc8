package com.qualarex.connect.ui.settings

import android.app.Application
import android.content.Intent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.qualarex.connect.AppPrefs
import com.qualarex.connect.MainActivity
import com.qualarex.connect.restartSettings
import com.qualarex.connect.shortcuts.LaunchTrampolineActivity
import com.qualarex.connect.transport.TransportService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// At this width a dragged slider value lands just below some stops (4, 7).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w340dp-h700dp")
class ShortcutAndMacroSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>().also { AppPrefs.setOnboardingDone(it, true) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = restartSettings()

    private fun tap(text: String) = rule.onNode(hasText(text) and hasClickAction()).run {
        runCatching { performScrollTo() }
        performClick()
    }

    @Test
    fun shortcutModeAndVolumeStepAreKeptAndUsed() {
        tap("설정")
        tap("Connect도 열기")
        // Dragged as a user does, to the stop for 7 (of 1..10).
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performScrollTo()
            .performTouchInput { swipe(center, Offset(left + width * 0.7f, centerY)) }
        rule.onNodeWithText("7%").assertExists()
        restartSettings()

        val shortcut = Intent(app, LaunchTrampolineActivity::class.java)
            .putExtra(LaunchTrampolineActivity.EXTRA_PACKAGE_NAME, "notepad")
        Robolectric.buildActivity(LaunchTrampolineActivity::class.java, shortcut).create()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        tap("매크로")
        tap("크게")
        val macro = generateSequence { shadowOf(app).nextStartedService }.last()
        assertEquals("volume_up", macro.getStringExtra(TransportService.EXTRA_MACRO_ACTION))
        assertEquals(7, macro.getIntExtra(TransportService.EXTRA_MACRO_AMOUNT, 0))
    }
}
