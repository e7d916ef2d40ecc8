/*
 * Launches MainActivity with onboarding not yet done and checks that the onboarding start button
 * shows.
 */
package com.qualarex.connect

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun freshStartShowsOnboarding() {
        rule.onNodeWithText("Connect 시작하기").assertExists()
    }
}
