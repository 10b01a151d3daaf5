package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evdeza.misskarnataka.ui.components.SkeletonBlock
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk

internal object ComposableSingletonsDashboardScreen {

  /**
   * Declared once at object level, so every composition reuses the same lambda instance instead of
   * allocating a new one, and callers taking it as a parameter see an unchanged value.
   */
  internal val `lambda$360492885`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Notifications,
      contentDescription = "Alerts",
      tint = LavenderInk,
    )
  }

  /**
   * Loading placeholder: a 70%-width bar over a full-width block, roughly the shape of the loaded
   * title and body.
   */
  internal val `lambda$-523233272`: @Composable ColumnScope.() -> Unit = {
    SkeletonBlock(
      modifier = Modifier
        .fillMaxWidth(fraction = 0.7f)
        .height(22.dp),
    )
    Spacer(modifier = Modifier.height(12.dp))
    SkeletonBlock(
      modifier = Modifier
        .fillMaxWidth()
        .height(56.dp),
    )
  }

  internal val `lambda$1746433517`: @Composable ColumnScope.() -> Unit = {
    Row(
      modifier = Modifier,
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Fixed 40dp box keeps the text column at the same offset whatever the icon's intrinsic
      // size.
      Box(
        modifier = Modifier.size(40.dp),
        contentAlignment = Alignment.Center,
      ) {
        // Null description because the heading beside it already says what this row means, so
        // screen readers skip the icon.
        Icon(
          imageVector = Icons.Outlined.Campaign,
          contentDescription = null,
          tint = LavenderInk,
        )
      }
      Spacer(modifier = Modifier.width(12.dp))
      Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = "You're all caught up",
          color = Ivory,
          style = MaterialTheme.typography.titleMedium,
        )
        // Only 2dp, so title and body read as one unit.
        Spacer(modifier = Modifier.height(2.dp))
        Text(
          text = "Audition dates, verification updates and results from the organisers land here first.",
          color = LavenderInk,
          style = MaterialTheme.typography.bodyMedium,
        )
      }
    }
  }

  /**
   * RowScope receiver: this is meant as content for a row-based slot, such as a button.
   */
  internal val `lambda$-794677046`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Need help? Contact support",
      color = LavenderInk,
    )
  }
}
