package com.evdeza.misskarnataka.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.local.ApplyPrefs
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.AuditionZone
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.StatusPill
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumDeep
import com.evdeza.misskarnataka.ui.theme.WarnAmber
import com.evdeza.misskarnataka.viewmodel.MainViewModel

@Composable
fun AuditionZoneScreen(navController: NavHostController, fromApplyFlow: Boolean = false) {
    val context = LocalContext.current
    // Read once; a missing token becomes an empty string and the application is then not loaded.
    val token = remember { SessionManager(context).getToken().orEmpty() }
    val repo = remember { ContestantRepository(RetrofitClient.apiService) }
    val vm: MainViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MainViewModel(repo) as T
    })
    // The official zones show until the server's active zones arrive; loadZones keeps them when
    // the reply is empty or fails.
    val zones by vm.zones
    val application by vm.application

    LaunchedEffect(Unit) {
        vm.loadZones()
        if (token.isNotBlank()) vm.loadApplication(token)
    }

    // The current choice, as the audition screen reads it: the application's city first, else the
    // locally stored one. A tap replaces it on screen only; nothing is stored before confirming.
    val stored = remember { ApplyPrefs.auditionCity(context) }
    val current = application?.auditionCity?.takeIf { it.isNotBlank() } ?: stored
    var picked by rememberSaveable { mutableStateOf<String?>(null) }
    val chosen = picked ?: current

    PlumBackground {
        Column(Modifier.fillMaxSize()) {
            PremiumTopBar("Audition zone", onBack = { navController.popBackStack() })
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Text(
                    "Pick the Karnataka city where you would like to audition — you can live anywhere in India.",
                    color = LavenderInk, style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(20.dp))
                zones.forEach { zone ->
                    ZoneCard(
                        zone = zone,
                        selected = zone.city.equals(chosen, ignoreCase = true),
                        onSelect = { picked = zone.city },
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Spacer(Modifier.height(12.dp))
            }

            Column(
                Modifier
                    .fillMaxWidth()
                    .background(PlumDeep)
                    .padding(horizontal = 20.dp, vertical = 14.dp),
            ) {
                // Confirming stores the city locally only; the application form takes it from there
                // (ApplicationViewModel.applyPending) when its audition city is still empty. In the
                // apply flow the form comes next; otherwise the user goes back to the screen that
                // opened this one.
                PrimaryButton(
                    text = if (fromApplyFlow) "Confirm & Continue" else "Confirm zone",
                    enabled = !chosen.isNullOrBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    val city = chosen ?: return@PrimaryButton
                    ApplyPrefs.setAuditionCity(context, city)
                    if (fromApplyFlow) {
                        navController.navigate(Screen.Application.route)
                    } else {
                        navController.popBackStack()
                    }
                }
            }
        }
    }
}

/**
 * One zone to choose from. A zone closed for registration can't be picked; its details still show.
 */
@Composable
private fun ZoneCard(zone: AuditionZone, selected: Boolean, onSelect: () -> Unit) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(18.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(PlumDeep)
            .border(1.dp, if (selected) Gold else HairlineSoft, shape)
            .clickable(enabled = zone.registrationOpen, onClick = onSelect)
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                if (selected) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (selected) Gold else MutedInk,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(zone.city, color = Ivory, style = MaterialTheme.typography.titleMedium)
                Text(zone.zoneLabel, color = LavenderInk, style = MaterialTheme.typography.bodySmall)
            }
            if (!zone.registrationOpen) StatusPill("Registration closed", WarnAmber)
            else if (selected) StatusPill("Your choice", Gold)
        }
        // Blank details are dropped, so a zone from the official list alone shows only its
        // name and zone.
        if (zone.hasSchedule) {
            Spacer(Modifier.height(10.dp))
            listOfNotNull(
                zone.auditionDate?.takeIf { it.isNotBlank() }?.let { "Date · $it" },
                zone.reportingTime?.takeIf { it.isNotBlank() }?.let { "Reporting time · $it" },
                zone.venue?.takeIf { it.isNotBlank() }?.let { "Venue · $it" },
            ).forEach {
                Text(it, color = LavenderInk, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 1.dp))
            }
        }
        zone.contact?.takeIf { it.isNotBlank() }?.let {
            Text("Contact · $it", color = LavenderInk, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(vertical = 1.dp))
        }
        zone.instructions?.takeIf { it.isNotBlank() }?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = MutedInk, style = MaterialTheme.typography.labelMedium)
        }
        zone.mapsUrl?.takeIf { it.isNotBlank() }?.let { url ->
            Text(
                "Open in Maps",
                modifier = Modifier
                    // As with the privacy link on the terms screen, a device with no app for the
                    // link does nothing instead of crashing.
                    .clickable { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
                    .padding(vertical = 6.dp),
                color = Gold, style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
