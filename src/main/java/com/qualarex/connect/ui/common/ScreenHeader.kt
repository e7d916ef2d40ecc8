package com.qualarex.connect.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** True on tablet-ish widths (>= 600dp wide). */
@Composable
fun isWideScreen(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/** Adaptive outer screen padding. */
@Composable
fun screenPadding(): Dp = if (isWideScreen()) 12.dp else 16.dp

/**
 * Wide screens get a smaller title style and a tighter bottom gap than narrow ones.
 */
@Composable
fun ScreenHeader(title: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = if (isWideScreen()) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            style = if (isWideScreen()) MaterialTheme.typography.titleLarge
            else MaterialTheme.typography.headlineSmall,
        )
        ConnectionStatusBar()
    }
}

/** Max content width for readability: capped at 720dp on large screens, unconstrained otherwise. */
@Composable
fun contentMaxWidth(): Dp =
    if (LocalConfiguration.current.screenWidthDp >= 840) 720.dp else Dp.Unspecified

/**
 * Standard tab content container: width-constrained (on large screens, via
 * widthIn so small screens fall back to fillMaxWidth), centered horizontally
 * at the top, optionally scrollable, with adaptive padding.
 */
@Composable
fun ContentColumn(
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // widthIn(max = Dp.Unspecified) sets no cap, so below 840dp the column fills the width. At
        // 900dp it is 720dp wide and centered; at 700dp it fills all 700dp.
        val base = Modifier.widthIn(max = contentMaxWidth()).fillMaxWidth()
        val withScroll = if (scrollable) {
            base.verticalScroll(rememberScrollState())
        } else {
            base
        }
        // Padding is applied after verticalScroll, so it sits inside the scrolled area and moves
        // with the content.
        Column(
            modifier = withScroll.padding(screenPadding()),
            content = content,
        )
    }
}
