/*
 * Shows the eligibility screen of the apply flow. It combines an age band and an optional notice,
 * both taken from remotely loaded config, with fixed requirement cards. The screen builds a
 * MainViewModel through a local factory around a ContestantRepository and asks it for config once
 * when first composed. It then recomposes whenever the config state changes. If the config reports
 * registration closed, a warning row appears and the continue button is disabled; otherwise the
 * button opens the Terms screen in apply-flow mode.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.model.ageBandText
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import com.evdeza.misskarnataka.ui.components.PanIndiaHighlight
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumDeep
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.ui.theme.WarnAmber
import com.evdeza.misskarnataka.viewmodel.MainViewModel

@Composable
fun EligibilityScreen(navController: NavHostController) {
    // remember keeps one repository across recompositions. viewModel only calls the factory when
    // no MainViewModel is stored yet for this owner, so later factories and repositories are not
    // used.
    val repo = remember { ContestantRepository(RetrofitClient.apiService) }
    val vm: MainViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds a MainViewModel, so the cast only
            // holds because the requested type is MainViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = MainViewModel(repo) as T
        }
    )
    // Reading the state through the delegate subscribes this composable, so a finished load
    // recomposes the screen; config stays null until a value arrives.
    val config by vm.config
    // Keyed on Unit, the load runs once per entry into composition, not on every recomposition;
    // leaving and returning to the screen loads again.
    LaunchedEffect(Unit) { vm.loadConfig() }
    // Called with config even while it is null, so it must produce text before loading finishes;
    // the same text feeds both the highlight banner and the Age card.
    val ageBand = ageBandText(config)
    // Only an explicit false counts as closed, so a null config (still loading or not loaded) or a
    // null flag leaves the button enabled.
    val closed = config?.registrationOpen == false

    PlumBackground {
        Column(Modifier.fillMaxSize()) {
            PremiumTopBar(title = "Eligibility Check") { navController.popBackStack() }

            // weight(1f) gives the scrolling content only the height left over, which keeps the
            // button bar below pinned to the bottom instead of scrolling away.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                Spacer(Modifier.height(4.dp))
                PanIndiaHighlight(ageBand, Modifier.fillMaxWidth())
                // A null or blank notice shows nothing, and the spacer sits inside the let so no
                // empty gap appears.
                config?.eligibilityNotice?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(12.dp))
                    Text(it, color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(20.dp))

                // The unit is appended here, so a band text of "18–28" is shown as "18–28 Years".
                EligibilityCard(Icons.Outlined.Cake, "Age", "$ageBand Years", "As on the eligibility date announced by the organisers.")
                Spacer(Modifier.height(12.dp))
                EligibilityCard(Icons.Outlined.Groups, "Participation", "Female Participants", "Open to women from every state and union territory of India.")
                Spacer(Modifier.height(12.dp))
                EligibilityCard(Icons.Outlined.FavoriteBorder, "Marital status", "Unmarried as required by the eligibility rules", "This applies at registration and throughout the competition.")
                Spacer(Modifier.height(12.dp))
                EligibilityCard(Icons.Outlined.Badge, "Documents", "Government-issued ID and age proof may be required", "You can upload these later — nothing is needed to start.")

                // Appears only in the closed state, matching the disabled button below, and points
                // users to Alerts instead.
                if (closed) {
                    Spacer(Modifier.height(16.dp))
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                            .background(WarnAmber.copy(alpha = 0.12f)).padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Outlined.WarningAmber, null, Modifier.size(18.dp), tint = WarnAmber)
                        Spacer(Modifier.width(10.dp))
                        Text("Registrations are closed at the moment. Watch Alerts for the next window.",
                            color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(Modifier.height(20.dp))
                Text(
                    "Meeting these requirements lets you register. It does not guarantee selection.",
                    color = MutedInk, style = MaterialTheme.typography.labelMedium
                )
                Spacer(Modifier.height(24.dp))
            }

            // Sits outside the scrolling column with its own background, so the action stays
            // visible over long content.
            Column(
                Modifier.fillMaxWidth().background(PlumDeep).padding(horizontal = 20.dp, vertical = 14.dp)
            ) {
                // Disabled while closed; when enabled it navigates forward without popping this
                // screen, so back returns here.
                PrimaryButton(
                    "Check Eligibility & Continue",
                    Modifier.fillMaxWidth(),
                    enabled = !closed
                ) { navController.navigate(Screen.Terms.inApplyFlow()) }
            }
        }
    }
}

/**
 * Draws one requirement as a 38dp icon tile beside a label upper-cased in gold, the value and a
 * note. The text column takes weight(1f) so long text wraps beside the fixed tile, and icons pass
 * a null description because the label carries the meaning.
 */
@Composable
private fun EligibilityCard(icon: ImageVector, label: String, value: String, note: String) {
    SurfaceCard(Modifier.fillMaxWidth(), radius = 16.dp) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(PlumSurface),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, Modifier.size(19.dp), tint = Gold) }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(label.uppercase(), color = Gold, style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                Text(value, color = Ivory, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(3.dp))
                Text(note, color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
