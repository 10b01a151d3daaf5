/*
 * Renders the contestant's profile page: an identity header, two groups of navigation rows and a
 * theme switch. ProfileScreen reads the stored token and builds a MainViewModel backed by a
 * ContestantRepository. It asks the view model to load the profile once, then lets the view
 * model's profile and isLoading states drive the header. displayName feeds both the initials badge
 * and the name text, so both fall back the same way. ProfileGroup turns each (title, icon, route)
 * triple into a tappable card that navigates, and AppearanceRow reads ThemeMode.isDark and passes
 * switch changes to ThemeMode.set.
 */
package com.evdeza.misskarnataka.ui.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.ContestantProfile
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.SkeletonBlock
import com.evdeza.misskarnataka.ui.components.StatusPill
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.ui.theme.ThemeMode
import com.evdeza.misskarnataka.viewmodel.MainViewModel
import java.util.Locale

@Composable
fun ProfileScreen(nav: NavHostController) {
    val context = LocalContext.current
    // remember keeps one SessionManager for as long as this screen stays in composition, instead
    // of building a new one on every recomposition.
    val sessionManager = remember { SessionManager(context) }
    // The token is read once. A missing token becomes an empty string, which the load step below
    // treats as no session.
    val token = remember { sessionManager.getToken().orEmpty() }
    val repository = remember { ContestantRepository(RetrofitClient.apiService) }
    // A custom factory is needed because MainViewModel takes a repository in its constructor.
    // viewModel() hands back the instance already held by the current owner, so the factory runs
    // only when none exists yet. The unchecked cast holds only because MainViewModel is the only
    // class requested here.
    val vm: MainViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repository) as T
    })

    // Reading these states through delegates means any change to them recomposes this screen.
    val profile by vm.profile
    val isLoading by vm.isLoading

    // Keyed on Unit, this runs once each time the screen enters composition, not on recomposition.
    // A blank token skips the request, so profile stays as the view model left it.
    LaunchedEffect(Unit) {
        if (token.isNotBlank()) vm.loadProfile(token)
    }

    PlumBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Profile",
                style = MaterialTheme.typography.headlineMedium,
                color = Ivory,
            )
            Spacer(Modifier.height(24.dp))

            // Identity block
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Takes the first letter of the first two space-separated words. For "Asha Rao
                // Kumar" that gives A, R and then "AR". Empty pieces from repeated spaces have no
                // first character and are dropped, and an empty name leaves the badge blank.
                // Locale.ROOT keeps the uppercasing the same whatever the device language.
                val initials = displayName(profile).split(" ")
                    .mapNotNull { it.firstOrNull() }
                    .take(2)
                    .joinToString("")
                    .uppercase(Locale.ROOT)
                Box(
                    modifier = Modifier
                        .size(76.dp)
                        .border(1.dp, HairlineSoft, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = initials,
                        style = MaterialTheme.typography.headlineMedium,
                        color = Ivory,
                    )
                }
                Spacer(Modifier.width(16.dp))
                Column {
                    // The skeleton shows only while the first load has no profile yet. During a
                    // reload with a profile already present, the old name stays visible. When not
                    // loading and profile is null, displayName yields an empty string.
                    if (isLoading && profile == null) {
                        SkeletonBlock(Modifier.width(160.dp).height(32.dp))
                    } else {
                        Text(
                            text = displayName(profile),
                            style = MaterialTheme.typography.headlineMedium,
                            color = Ivory,
                        )
                    }
                    // The email line is left out when there is no profile or it has no email.
                    profile?.email?.let {
                        Text(
                            text = it,
                            style = MaterialTheme.typography.bodyMedium,
                            color = LavenderInk,
                        )
                    }
                    // A blank registration id is treated like a missing one, so no empty pill or
                    // its spacer is drawn.
                    profile?.regId?.takeIf { it.isNotBlank() }?.let { regId ->
                        Spacer(Modifier.height(8.dp))
                        StatusPill(text = regId, color = LavenderInk)
                    }
                }
            }

            Spacer(Modifier.height(32.dp))

            // Application group
            ProfileGroup(
                label = "Application",
                items = listOf(
                    Triple("Apply", Icons.Outlined.Description, Screen.Application.route),
                    Triple("Status", Icons.Outlined.Timeline, Screen.Status.route),
                    Triple("Photos", Icons.Outlined.PhotoLibrary, Screen.PhotoUpload.route),
                    Triple("Documents", Icons.Outlined.Folder, Screen.DocumentUpload.route),
                    Triple("Video", Icons.Outlined.Videocam, Screen.VideoUpload.route),
                ),
                nav = nav,
            )

            Spacer(Modifier.height(32.dp))

            // Support group
            ProfileGroup(
                label = "Support",
                items = listOf(
                    Triple("Support chat", Icons.Outlined.Chat, Screen.Messages.route),
                    Triple("Payment", Icons.Outlined.CreditCard, Screen.Payment.route),
                    Triple("Help", Icons.Outlined.SupportAgent, Screen.Help.route),
                ),
                nav = nav,
            )

            Spacer(Modifier.height(32.dp))

            // Appearance (theme)
            AppearanceRow(context)

            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun AppearanceRow(context: Context) {
    SectionLabel(text = "Appearance")
    Spacer(Modifier.height(12.dp))
    SurfaceCard(modifier = Modifier.fillMaxWidth(), contentPadding = 16.dp) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon, subtitle and switch all read the same ThemeMode.isDark flag, so they
            // change together when it changes.
            Icon(
                imageVector = if (ThemeMode.isDark) Icons.Outlined.DarkMode else Icons.Outlined.LightMode,
                contentDescription = null,
                tint = Gold,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Theme", style = MaterialTheme.typography.titleMedium, color = Ivory)
                Text(
                    if (ThemeMode.isDark) "Royal plum — the pageant look" else "Ivory — easier in daylight",
                    style = MaterialTheme.typography.bodySmall,
                    color = LavenderInk,
                )
            }
            // The switch is controlled: its checked state comes from ThemeMode.isDark. It only
            // appears to flip if ThemeMode.set changes that flag.
            Switch(
                checked = ThemeMode.isDark,
                onCheckedChange = { ThemeMode.set(context, it) },
                colors = SwitchDefaults.colors(
                    checkedTrackColor = Gold,
                    checkedThumbColor = PlumBlack,
                    uncheckedTrackColor = PlumSurface,
                    uncheckedThumbColor = Gold,
                ),
            )
        }
    }
}

/**
 * Returns fullName when it is not blank. Otherwise it returns the text before the first "@" of the
 * email; an email without "@" is returned whole, because substringBefore yields the full string
 * when the delimiter is missing. A null profile or null email gives an empty string, never null.
 */
private fun displayName(p: ContestantProfile?): String {
    return p?.fullName?.takeIf { it.isNotBlank() }
        ?: p?.email?.substringBefore("@").orEmpty()
}

/**
 * Draws a section label followed by one full-width card per triple, spaced 8dp apart. The triple
 * holds the title, the icon and the destination route, in that order.
 */
@Composable
private fun ProfileGroup(
    label: String,
    items: List<Triple<String, ImageVector, String>>,
    nav: NavHostController,
) {
    SectionLabel(text = label)
    Spacer(Modifier.height(12.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The whole card is clickable and calls nav.navigate with default options. Each tap
        // therefore adds another destination to the back stack, even when the same row is tapped
        // twice.
        items.forEach { (title, icon, route) ->
            SurfaceCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { nav.navigate(route) },
                contentPadding = 16.dp,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both icons are decorative, with no content description; the title text is
                    // what identifies the row.
                    Icon(imageVector = icon, contentDescription = null, tint = LavenderInk)
                    Spacer(Modifier.width(12.dp))
                    // weight(1f) lets the title take the leftover width, which pushes the chevron
                    // to the card's trailing edge.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        color = Ivory,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(
                        imageVector = Icons.Outlined.ChevronRight,
                        contentDescription = null,
                        tint = MutedInk,
                    )
                }
            }
        }
    }
}
