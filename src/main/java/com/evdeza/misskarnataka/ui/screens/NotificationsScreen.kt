/*
 * Shows the signed-in user's alerts as loading placeholders, an empty message or a list of rows.
 * NotificationsScreen reads the saved token, builds a repository and a MainViewModel through a
 * custom factory, and asks it to load notifications once when the screen enters composition. It
 * then redraws from the view model's notifications and isLoading state. Each AlertRow draws one
 * item, gold for unread and muted for read, and tapping an unread row asks the view model to mark
 * it read.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.NotificationItem
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import com.evdeza.misskarnataka.ui.components.EmptyState
import com.evdeza.misskarnataka.ui.components.SkeletonCard
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.util.Dates
import com.evdeza.misskarnataka.viewmodel.MainViewModel

@Composable
fun NotificationsScreen(nav: NavHostController) {
    val context = LocalContext.current
    // With no saved token this falls back to "", and the blank check on the load below then skips
    // the network call, so the screen shows whatever the view model already holds.
    val token = remember { SessionManager(context).getToken() ?: "" }
    // Kept in remember so recompositions reuse one repository instead of building a new one on
    // each pass.
    val repo = remember { ContestantRepository(RetrofitClient.apiService) }
    // The factory only runs when the current ViewModelStoreOwner has no MainViewModel yet.
    // Otherwise the existing instance, and the repository it was built with, is returned.
    val vm: MainViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repo) as T
    })
    // These delegated reads subscribe the composable to the view model's state, so a change to
    // either value recomposes this screen.
    val data by vm.notifications
    val loading by vm.isLoading

    // Keyed on Unit, the effect runs once each time the screen enters composition and not on
    // recomposition, so a token saved later is not picked up until the screen is shown again.
    LaunchedEffect(Unit) { if (token.isNotBlank()) vm.loadNotifications(token) }

    PlumBackground {
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
            PremiumTopBar("Alerts")
            // Loading is checked first, so placeholders replace the list during a load even when
            // earlier data is present.
            if (loading) {
                LazyColumn(Modifier.padding(20.dp)) {
                    // Four fixed-height placeholder cards stand in for rows while the load is in
                    // progress.
                    items(4) { SkeletonCard(Modifier.padding(bottom = 12.dp).height(72.dp)) }
                }
            } else if (data.isEmpty()) {
                // This branch is only reached when loading is false and the list is empty.
                EmptyState(
                    icon = Icons.Outlined.NotificationsNone,
                    title = "No alerts yet",
                    message = "Updates from the Miss Karnataka team will appear here.",
                    modifier = Modifier.fillMaxSize().padding(32.dp)
                )
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The click handler reads the row's own item, so marking read only happens for
                    // unread rows; tapping a read row does nothing. markNotificationRead sets the
                    // local copy read itself, so no reload follows that could bring back a stale row.
                    items(data) { item ->
                        AlertRow(item) {
                            if (!item.isRead) {
                                vm.markNotificationRead(token, item)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun AlertRow(item: NotificationItem, onClick: () -> Unit) {
    // The whole card is the tap target, so a tap anywhere on it runs onClick.
    SurfaceCard(Modifier.fillMaxWidth().clickable(onClick = onClick), 16.dp) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // The circle's background and the icon tint both switch on isRead, so read rows lose
            // their gold accent.
            Box(
                Modifier.size(36.dp).background(
                    if (item.isRead) PlumSurface else Gold.copy(alpha = 0.16f), CircleShape),
                Alignment.Center
            ) {
                Icon(Icons.Outlined.Campaign, null, Modifier.size(19.dp),
                    tint = if (item.isRead) LavenderInk else Gold)
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column the width left beside the icon, so long text wraps
            // instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                // The title and its spacer are drawn only for a non-null, non-blank title, so
                // untitled alerts leave no gap above the body.
                item.title?.takeIf { t -> t.isNotBlank() }?.let { t ->
                    Text(t, style = MaterialTheme.typography.titleMedium,
                        color = if (item.isRead) LavenderInk else Ivory)
                    Spacer(Modifier.height(3.dp))
                }
                Text(item.text, style = MaterialTheme.typography.bodyMedium, color = LavenderInk)
                // The timestamp line and its spacing appear only when chatStamp returns non-blank
                // text for createdAt.
                Dates.chatStamp(item.createdAt).takeIf { s -> s.isNotBlank() }?.let { stamp ->
                    Spacer(Modifier.height(6.dp))
                    Text(stamp, style = MaterialTheme.typography.labelSmall, color = MutedInk)
                }
            }
        }
    }
}
