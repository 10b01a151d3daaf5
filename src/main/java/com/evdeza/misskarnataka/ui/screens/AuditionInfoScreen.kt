/*
 * Shows an applicant's audition zone and audition schedule, with data loaded through a
 * MainViewModel that is built here with its own factory. A stored session token gates the calls:
 * zones always load, while audition and application load only when the token is not blank. The
 * zone card takes the city from the application first, then from ApplyPrefs, and matches it
 * against the loaded zones to fill in date, time and venue. The schedule card appears only when
 * the audition is marked scheduled and has a batch; otherwise an empty state links to
 * notifications. A fixed preparation checklist ends the scrolling column.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.local.ApplyPrefs
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import com.evdeza.misskarnataka.ui.components.EmptyState
import com.evdeza.misskarnataka.ui.components.InfoRow
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.viewmodel.MainViewModel

@Composable
fun AuditionInfoScreen(nav: NavHostController) {
    val context = LocalContext.current
    // Read once per composition lifetime; a missing token becomes blank, so the authenticated
    // loads in the effect below are skipped rather than sent without a session.
    val token = remember { SessionManager(context).getToken().orEmpty() }
    // Remembered so the factory captures one repository instance; viewModel() calls the factory
    // only when no MainViewModel exists yet in the owner's store, and later compositions reuse
    // that view model.
    val repo = remember { ContestantRepository(RetrofitClient.apiService) }
    val vm: MainViewModel = viewModel(
        factory = object : androidx.lifecycle.ViewModelProvider.Factory {
            // The cast is unchecked because create is generic; it assumes the requested class is
            // MainViewModel.
            @Suppress("UNCHECKED_CAST")
            override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T =
                MainViewModel(repo) as T
        }
    )
    // Delegating to the view model's state makes this composable recompose whenever each load
    // finishes and updates these values.
    val audition by vm.audition
    val zones by vm.zones
    val application by vm.application

    // Keyed on Unit, so the loads start once when the screen enters composition and are not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        vm.loadZones()
        if (token.isNotBlank()) {
            vm.loadAudition(token)
            vm.loadApplication(token)
        }
    }

    // The application's city wins when present and non-blank; for example, a blank auditionCity on
    // the application falls back to the city saved in ApplyPrefs, which may itself be null.
    val city = application?.auditionCity?.takeIf { it.isNotBlank() } ?: ApplyPrefs.auditionCity(context)
    // Matching ignores case, so "mysuru" finds a zone stored as "Mysuru"; a null city matches
    // nothing, and with duplicate cities the first zone in the list is used.
    val zone = zones.find { it.city.equals(city, ignoreCase = true) }

    PlumBackground {
        Column(Modifier.fillMaxSize()) {
            PremiumTopBar("Audition", onBack = { nav.popBackStack() })
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                Spacer(Modifier.height(20.dp))

                // Audition zone (Karnataka-only)
                SurfaceCard(Modifier.fillMaxWidth()) {
                    Text("Your audition zone", color = Gold, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.height(6.dp))
                    // With no city from either source, the card prompts for a choice instead of
                    // showing zone details.
                    if (city.isNullOrBlank()) {
                        Text("Not chosen yet", color = Ivory, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Pick the Karnataka city where you would like to audition — you can live anywhere in India.",
                            color = LavenderInk, style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(14.dp))
                        PrimaryButton("Choose your audition zone", Modifier.fillMaxWidth(), onClick = {
                            nav.navigate(Screen.AuditionZone.open())
                        })
                    } else {
                        Text(city, color = Ivory, style = MaterialTheme.typography.titleLarge)
                        // An application zone such as "North" is shown as "North Zone"; without
                        // one, the matched zone's own label is used unchanged, and if neither
                        // exists no label line is drawn.
                        val zoneLabel = application?.auditionZone?.takeIf { it.isNotBlank() }
                            ?.let { "$it Zone" } ?: zone?.zoneLabel
                        zoneLabel?.let { Text(it, color = LavenderInk, style = MaterialTheme.typography.bodyMedium) }
                        // The participant ID row appears only for a non-blank registration ID.
                        application?.registrationId?.takeIf { it.isNotBlank() }?.let {
                            Spacer(Modifier.height(10.dp)); InfoRow("Participant ID", it)
                        }
                        // Blank or missing fields are dropped; the venue address is listed without
                        // a prefix.
                        val lines = listOfNotNull(
                            zone?.auditionDate?.takeIf { it.isNotBlank() }?.let { "Date · $it" },
                            zone?.reportingTime?.takeIf { it.isNotBlank() }?.let { "Reporting time · $it" },
                            zone?.venue?.takeIf { it.isNotBlank() }?.let { "Venue · $it" },
                            zone?.venueAddress?.takeIf { it.isNotBlank() }
                        )
                        Spacer(Modifier.height(10.dp))
                        // If the matched zone has no usable details, or no zone matched, a
                        // placeholder replaces the list.
                        if (lines.isEmpty()) {
                            Text("Venue details will be announced soon", color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
                        } else lines.forEach {
                            Text(
                                it, color = LavenderInk, style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.padding(vertical = 2.dp)
                            )
                        }
                    }
                }
                Spacer(Modifier.height(20.dp))

                // Copied into a local so the null check allows a smart cast, which the delegated
                // audition property does not permit.
                val batch = audition?.batch
                if (audition?.scheduled == true && batch != null) {
                    SurfaceCard(Modifier.fillMaxWidth()) {
                        Text(batch.name ?: "Audition schedule", color = Ivory, style = MaterialTheme.typography.headlineSmall)
                        Spacer(Modifier.height(12.dp))
                        // Only nulls are dropped here; the seat line comes from the audition
                        // result rather than the batch.
                        val lines = listOfNotNull(
                            batch.date?.let { "Date · $it" },
                            batch.time?.let { "Reporting time · $it" },
                            batch.venue?.let { "Venue · $it" },
                            batch.venueAddress,
                            audition?.seat?.let { "Seat / slot · $it" }
                        )
                        lines.forEach {
                            Text(
                                it, color = LavenderInk, style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                        }
                    }
                } else {
                    // A server-supplied message is preferred over the default text explaining when
                    // details will appear.
                    EmptyState(
                        icon = Icons.Outlined.EventAvailable,
                        title = "No audition scheduled",
                        message = audition?.message
                            ?: "Audition information will appear after your application is reviewed.",
                        modifier = Modifier.fillMaxWidth(),
                        action = "View alerts",
                        onAction = { nav.navigate(Screen.Notifications.route) }
                    )
                }

                Spacer(Modifier.height(32.dp))
                SectionLabel("General preparation")
                Spacer(Modifier.height(12.dp))
                // A static checklist, each item prefixed with a bullet and spaced like the
                // schedule lines.
                listOf(
                    "Carry a valid photo ID and your registration details.",
                    "Dress elegantly and arrive ahead of the scheduled time.",
                    "Keep your grooming natural and confident.",
                    "Watch Alerts for the official schedule."
                ).forEach {
                    Text(
                        "•  $it", color = LavenderInk,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
