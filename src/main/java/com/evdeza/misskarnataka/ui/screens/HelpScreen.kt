/*
 * Renders the help and support page: a scrolling list of question-and-answer entries, an email
 * contact card and a WhatsApp button, under a top bar whose back action pops the navigation stack.
 * HelpScreen builds its own repository and MainViewModel, reads the view model's config and
 * profile state, and starts loading both once when the screen first appears. The answers and
 * contact details recompose as that state arrives, and until then they use fallback wording and
 * the constant email. Faq draws one question-answer pair followed by a divider.
 */
package com.evdeza.misskarnataka.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material3.HorizontalDivider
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
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PoweredByEvdeza
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.components.WhatsAppSupportButton
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.viewmodel.MainViewModel

/**
 * Used whenever config is null or its supportEmail is blank.
 */
private const val SUPPORT_EMAIL = "support@helpdesk.example"

@Composable
fun HelpScreen(navController: NavHostController) {
    val context = LocalContext.current
    // remember keeps one repository across recompositions; viewModel() returns the instance
    // already held by the current ViewModelStoreOwner, so the factory's create runs only when none
    // exists yet.
    val repository = remember { ContestantRepository(RetrofitClient.apiService) }
    val mainViewModel: MainViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MainViewModel(repository) as T
        }
    )
    // Read through State delegates, so this composable recomposes when the view model replaces
    // either value; both are nullable, and every use below has a fallback for null.
    val config by mainViewModel.config
    val profile by mainViewModel.profile
    // Read once for the life of this composition; a missing token becomes an empty string, which
    // makes the effect below skip loadProfile.
    val token = remember { SessionManager(context).getToken() ?: "" }

    // Keyed on Unit, so it runs when the screen enters composition and not again on recomposition.
    LaunchedEffect(Unit) {
        mainViewModel.loadConfig()
        if (token.isNotBlank()) mainViewModel.loadProfile(token)
    }
    // With minAge 18 and maxAge 25 this gives "18 to 25 years"; with no config the whole phrase is
    // replaced by the fallback.
    val ageRange = config?.let { "${it.minAge} to ${it.maxAge} years" }
        ?: "as per the official eligibility criteria"
    val supportEmail = config?.supportEmail?.takeIf { it.isNotBlank() } ?: SUPPORT_EMAIL
    // A null, zero or negative fee falls back to the Payment screen wording; 1500 becomes "₹
    // 1,500", with the grouping separator taken from the device's default locale.
    val fee = config?.registrationFee?.takeIf { it > 0 }
        ?.let { "₹ ${"%,d".format(it)}" } ?: "the amount shown on the Payment screen"

    PlumBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            PremiumTopBar(title = "Help & Support", onBack = { navController.popBackStack() })

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp)
            ) {
                SectionLabel("Frequently asked")
                Spacer(modifier = Modifier.height(14.dp))
                // Empty when config has not loaded, which is the case the trim below handles.
                val season = config?.season ?: ""
                // trim() drops the space before the season when it is empty, so the sentence ends
                // "Miss Karnataka." with no gap before the period.
                Faq("Who can participate?", "Women aged $ageRange who meet the eligibility criteria for Miss Karnataka $season".trim() + ".")
                Faq("Do I have to live in Karnataka?", "No. Registration is open to eligible women from every state and union territory of India. Only the audition centres are in Karnataka — you choose the one you would like to attend.")
                Faq("Where are the auditions held?", "At six centres in Karnataka: Bengaluru, Mysuru, Mangaluru, Davanagere, Hubballi and Kalaburagi. Venue, date and reporting time are announced by the organisers closer to the auditions.")
                Faq("Is there a registration fee?", "Yes. The registration fee is $fee and confirms your participation.")
                Faq("How do I sign in?", "Sign in with your email address. We send a one-time verification code — there is no password.")
                Faq("Can I edit my application?", "You can update and save your application as a draft until it is submitted for review.")

                Spacer(modifier = Modifier.height(24.dp))
                SectionLabel("Contact us")
                Spacer(modifier = Modifier.height(14.dp))
                // The whole card is the tap target, not just the address text.
                SurfaceCard(
                    Modifier.fillMaxWidth().clickable {
                        // runCatching swallows the exception startActivity throws when no
                        // installed app can handle a mailto link, so the tap does nothing instead
                        // of crashing.
                        runCatching {
                            // ACTION_SENDTO with a mailto URI offers only email apps; the subject
                            // is pre-filled and the body is left empty.
                            val mail = Intent(
                                Intent.ACTION_SENDTO,
                                Uri.parse("mailto:$supportEmail")
                            ).apply { putExtra(Intent.EXTRA_SUBJECT, "Miss Karnataka — Support") }
                            context.startActivity(mail)
                        }
                    },
                    16.dp
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.MailOutline, contentDescription = null, tint = LavenderInk)
                        Spacer(modifier = Modifier.width(16.dp))
                        Column {
                            Text("Email support", color = LavenderInk, style = MaterialTheme.typography.labelSmall)
                            // Shows the same address the tap sends to, so the displayed and used
                            // contact never differ.
                            Text(supportEmail, color = Ivory, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Both values may be null; a blank regId is turned into null here, so the button
                // never receives an empty registration id.
                WhatsAppSupportButton(
                    context = context,
                    number = config?.supportWhatsapp,
                    registrationId = profile?.regId?.takeIf { it.isNotBlank() },
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(modifier = Modifier.height(24.dp))
                PoweredByEvdeza(modifier = Modifier.fillMaxWidth())
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Question above answer, with 8dp vertical padding and a divider after each entry, so consecutive
 * entries are separated by a hairline.
 */
@Composable
private fun Faq(q: String, a: String) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Text(q, color = Ivory, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(4.dp))
        Text(a, color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(color = HairlineSoft)
    }
}
