/*
 * Holds a composable lambda that lays out four fixed video-recording tips inside a caller's
 * column. Each tip becomes a row with a small gold dot and ivory text. Every tip after the first
 * is preceded by a soft hairline divider with nine dp of space above and below it.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory

@Suppress("unused", "RemoveRedundantQualifierName")
object ComposableSingletonsVideoUploadScreen {
  /**
   * It extends ColumnScope, so it can only run inside a Column, and the tip rows stack in that
   * column's own arrangement.
   */
  internal val recordingTips: @Composable ColumnScope.() -> Unit = {
    val tips = listOf(
        "Hold the phone vertically at eye level — propped up, not handheld.",
        "Face a window. Overhead light alone puts shadows under the eyes.",
        "Say your name and district in the first five seconds.",
        "Somewhere quiet: a fan or a TV is louder on camera than in the room.",
    )
    tips.forEachIndexed { i, tip ->
        if (i > 0) { Spacer(Modifier.height(9.dp)); HorizontalDivider(color = HairlineSoft); Spacer(Modifier.height(9.dp)) }
        Row(verticalAlignment = Alignment.Top) {
            // Because the row aligns its children to their tops, the six dp of top padding lowers
            // the five dp dot to sit near the first text line.
            Box(Modifier.padding(top = 6.dp).size(5.dp).clip(CircleShape).background(Gold))
            Spacer(Modifier.width(12.dp))
            // Long tips wrap in the width left after the dot and spacer, and the dot stays beside
            // the first line only.
            Text(tip, style = MaterialTheme.typography.bodyMedium, color = Ivory)
        }
    }
  }
}
