/*
 * Shows where the signed-in user's application stands, using a stored session token to load their
 * profile once through a MainViewModel that wraps a ContestantRepository. The profile, loading
 * flag and error message are observed as state, and each recomposition derives an application
 * stage from the current profile. That stage drives the header pill, the vertical journey path,
 * the "what happens next" text and, for the two earliest stages, a button to the application
 * route. While no profile is present, loading shows skeleton rows and a failure shows a retry
 * panel instead of the path.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import com.evdeza.misskarnataka.ui.components.ApplicationStage
import com.evdeza.misskarnataka.ui.components.JourneyOrientation
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.StatusPill
import com.evdeza.misskarnataka.ui.components.ErrorPanel
import com.evdeza.misskarnataka.ui.components.JourneyPath
import com.evdeza.misskarnataka.ui.components.SkeletonBlock
import com.evdeza.misskarnataka.ui.components.applicationStage
import com.evdeza.misskarnataka.ui.components.stageDescription
import com.evdeza.misskarnataka.ui.components.stageLabel
import com.evdeza.misskarnataka.ui.components.stageTint
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.viewmodel.MainViewModel

@Composable
fun StatusScreen(nav: NavHostController) {
    val context = LocalContext.current
    // Remembered so the session is read once while the screen stays in composition; a missing
    // token becomes an empty string, which the blank check in the effect below then skips.
    val token = remember { SessionManager(context).getToken().orEmpty() }

    val repo = remember { ContestantRepository(RetrofitClient.apiService) }
    // viewModel returns the existing instance for this owner when there is one, so the factory and
    // the repo it captures are only used for the first creation; the cast holds because this call
    // only ever asks for MainViewModel.
    val vm: MainViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainViewModel(repo) as T
    })

    // Delegated reads of the view model's state, so any change to profile, loading or error
    // recomposes this screen.
    val profile by vm.profile
    val isLoading by vm.isLoading
    val error by vm.errorMessage

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (token.isNotBlank()) vm.loadProfile(token)
    }

    // Derived from whatever profile is current, including before any load completes, so everything
    // below always has a stage to show.
    val stage = applicationStage(profile)

    PlumBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            Spacer(Modifier.height(16.dp))

            // Header row: headline + status pill
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Your journey",
                    style = MaterialTheme.typography.headlineMedium,
                    color = Ivory,
                    modifier = Modifier.weight(1f),
                )
                // The pill waits for a real profile so it does not show a stage derived from no
                // data.
                if (profile != null) {
                    StatusPill(text = stageLabel(stage), color = stageTint(stage))
                }
            }
            Spacer(Modifier.height(24.dp))

            // Content
            when {
                // Loading is checked before error, and both branches need profile to be null, so
                // an already loaded profile stays on screen during a reload or after a later
                // failure.
                isLoading && profile == null -> {
                    // Five placeholder rows, each a small marker and a bar at 70% width, spaced
                    // like the journey steps.
                    repeat(5) {
                        Row(verticalAlignment = Alignment.Top) {
                            SkeletonBlock(modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(16.dp))
                            SkeletonBlock(modifier = Modifier.fillMaxWidth(0.7f).height(22.dp))
                        }
                        Spacer(Modifier.height(24.dp))
                    }
                }
                error != null && profile == null -> {
                    ErrorPanel(
                        message = "We couldn't load your journey.",
                        modifier = Modifier.fillMaxWidth(),
                        actionLabel = "Retry",
                        onAction = { vm.loadProfile(token) },
                    )
                }
                else -> {
                    // Also reached with no profile when nothing is loading and no error is set,
                    // such as when there is no token.
                    JourneyPath(
                        stage = stage,
                        orientation = JourneyOrientation.Vertical,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }

            Spacer(Modifier.height(32.dp))
            SectionLabel("What happens next")
            Spacer(Modifier.height(8.dp))
            Text(
                stageDescription(stage),
                style = MaterialTheme.typography.bodyLarge,
                color = LavenderInk,
            )

            // Only the STARTED and DRAFT stages get a button. STARTED reads "Start now", DRAFT
            // reads "Continue", and both navigate to the same application route.
            if (stage == ApplicationStage.STARTED || stage == ApplicationStage.DRAFT) {
                Spacer(Modifier.height(24.dp))
                val label = if (stage == ApplicationStage.STARTED) "Start now" else "Continue"
                PrimaryButton(
                    text = label,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { nav.navigate(Screen.Application.route) },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
