/*
 * Shows the participation rules as one scrolling Compose screen, followed by a fixed bar that
 * holds the agree button. The scrolling part has a header card, a short summary, the twenty
 * numbered clauses from a fixed list, two declaration checkboxes and an optional privacy link.
 * MainViewModel loads the remote config once, when the screen enters composition. The config
 * supplies the age band for the summary, plus the version, effective-date and privacy-link fields,
 * each shown only when present. The declaration ticks and a saving flag live in saveable state,
 * and they gate the button. Pressing it marks saving, records acceptance in ApplyPrefs with the
 * config's terms version, and then hands off to submitTerms in a coroutine.
 */
package com.evdeza.misskarnataka.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.evdeza.misskarnataka.data.model.ageBandText
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.PlumDeep
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.ui.theme.WarnAmber
import com.evdeza.misskarnataka.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/** Event and organiser names shown on the screen. */
const val TERMS_EVENT = "Miss Karnataka 2027"
/**
 * Shared by the header card and clause 10's sub-list, so the name stays the same in both places.
 */
const val TERMS_ORGANISER = "Kestrel Pageant Works"

/**
 * One numbered clause of the participation rules: an optional intro, bullet items,
 * an optional boxed sub-list with its lead line, and trailing bullets. The text is
 * kept in source; only the eligible age band in the summary is taken from `config`.
 */
private data class Clause(
    val n: String, val title: String,
    val intro: String? = null, val items: List<String> = emptyList(),
    val subLead: String? = null, val subItems: List<String> = emptyList(),
    val after: List<String> = emptyList(),
)

/**
 * Clauses render in list order, and each `n` string is printed exactly as written: numbers are
 * never computed from position, so inserting a clause means renumbering the later ones by hand. A
 * clause's subItems appear only when its subLead is set, because the screen draws them inside the
 * subLead box. The source text is therefore checked so that clauses 5, 10 and 14 all set both.
 * Clause 10 uses the two shared constants so that its list matches the header card.
 */
private val CLAUSES = listOf(
    Clause(
        "1", "Eligibility",
        items = listOf(
            "Registration is open to eligible women from every State and Union Territory of India. Residence in Karnataka is not required; only the audition centres are located in Karnataka.",
            "Participant must be 18 to 24 years of age as on the eligibility date announced by the Organiser.",
            "Participant must be unmarried at the time of registration and throughout the competition.",
            "Participant must satisfy all other eligibility requirements announced by the Organiser.",
            "Valid government-issued age proof and identity proof must be submitted when requested.",
            "The Organiser reserves the right to verify the information and documents submitted.",
            "False, incomplete or misleading information may result in disqualification.",
        ),
    ),
    Clause(
        "2", "Registration",
        items = listOf(
            "Registration is subject to verification and acceptance by the Organiser.",
            "Registration does not guarantee selection as a finalist or winner.",
            "Registration/participation fees, if applicable, shall be as displayed on the official registration platform.",
            "Fees once paid shall be governed by the Organiser's stated refund/cancellation policy.",
            "The participant must provide accurate and genuine information during registration.",
        ),
    ),
    Clause(
        "3", "Travel, stay & food",
        items = listOf(
            "All travel, local transportation, accommodation, food and personal expenses shall be borne by the participant.",
            "Participants must make their own arrangements to attend auditions, selection rounds, rehearsals, workshops, promotional activities and official events.",
            "The Organiser will not reimburse such expenses unless specifically agreed in writing.",
            "If the Organiser provides or arranges any accommodation, food or transportation, the applicable terms will be communicated separately.",
        ),
    ),
    Clause(
        "4", "Makeup, grooming & costume",
        items = listOf(
            "Makeup, hair styling, grooming, costumes, footwear, accessories and other personal preparation expenses shall be borne by the participant unless specifically provided by the Organiser.",
            "Any makeup, costume, styling or grooming arrangements provided by the Organiser will be communicated separately.",
            "Participants are responsible for carrying the personal items required for their participation.",
        ),
    ),
    Clause(
        "5", "Top 30 finalists — mandatory training & rehearsal",
        items = listOf(
            "The Top 30 Finalists selected for Miss Karnataka 2027 must attend a mandatory one-week training, grooming and rehearsal programme in Bengaluru.",
            "The programme may be conducted at a fashion/training institute or other venue selected by the Organiser.",
        ),
        subLead = "The programme may include:",
        subItems = listOf(
            "Ramp walk and stage presentation", "Personality development", "Grooming and etiquette",
            "Fashion and styling", "Communication and public speaking", "Fitness and wellness",
            "Photography and camera-facing sessions", "Media interaction", "Choreography",
            "Grand Finale rehearsals", "Sponsor and promotional activities",
            "Other activities connected with the competition",
        ),
        after = listOf(
            "Attendance throughout the scheduled programme is mandatory.",
            "Finalists must attend all sessions on time and follow the official schedule.",
            "Unauthorised absence, repeated late attendance or refusal to participate in mandatory activities may result in disqualification.",
            "Exact dates, venue, timings and programme details will be communicated separately to the Top 30 Finalists.",
            "Selection as a Top 30 Finalist does not guarantee selection for the Grand Finale or winning the title.",
        ),
    ),
    Clause(
        "6", "Top 30 training expenses",
        items = listOf(
            "Unless specifically stated otherwise, travel to and from Bengaluru, local transportation, food, accommodation, makeup, grooming, costumes, footwear, accessories and other personal expenses relating to the training programme shall be borne by the finalist.",
            "Any accommodation, food, transportation or facilities specifically provided by the Organiser at its cost will be communicated separately.",
            "Personal expenses will not be reimbursed unless expressly agreed in writing.",
        ),
    ),
    Clause(
        "7", "Rehearsals & official activities",
        items = listOf(
            "Participants and finalists must attend scheduled rehearsals, workshops, shoots, media interactions, promotional activities and official events as instructed.",
            "Participants must follow the official schedule and reporting times.",
            "Unauthorised absence may result in disqualification.",
            "Participants must follow reasonable instructions given by authorised Organiser representatives, trainers, choreographers and event coordinators.",
        ),
    ),
    Clause(
        "8", "Participant conduct",
        intro = "Participants must maintain professional and respectful behaviour throughout the competition. The following may result in disqualification:",
        items = listOf(
            "Misconduct or abusive behaviour", "Harassment, bullying or intimidation", "Violence or threats",
            "Cheating or manipulation", "Submission of false documents or information",
            "Serious violation of competition rules",
            "Disrespectful or disruptive behaviour towards organisers, trainers, judges, staff, sponsors, fellow participants or venue personnel",
            "Conduct creating a serious safety or security concern",
            "Conduct that materially harms the reputation or proper functioning of the event",
        ),
    ),
    Clause(
        "9", "Judging & selection",
        items = listOf(
            "Selection and judging will follow the criteria announced by the Organiser.",
            "Different rounds may have different judging criteria.",
            "The Organiser/Judging Panel's decision shall be final, subject to applicable law.",
            "Selection in one round does not guarantee advancement to the next round.",
            "The Organiser may disqualify a participant who does not meet the eligibility or competition requirements.",
        ),
    ),
    Clause(
        "10", "Photography, video & publicity",
        items = listOf("Participants may be photographed, filmed, recorded or interviewed during official Miss Karnataka 2027 activities."),
        subLead = "Subject to applicable law and required consent, event-related photographs, videos, interviews and recordings may be used for:",
        subItems = listOf(
            TERMS_EVENT, TERMS_ORGANISER, "Kestrel Journal", "Official websites and digital platforms",
            "Social media", "Television", "Advertising", "Publicity and promotional activities",
        ),
        after = listOf(
            "Participants will not be entitled to additional payment solely for the above event-related promotional use unless separately agreed in writing.",
            "Any separate commercial endorsement or professional engagement may be governed by a separate agreement.",
        ),
    ),
    Clause(
        "11", "Semi-final public voting",
        items = listOf(
            "Public voting will be conducted only during the Semi-Final stage.",
            "Voting will be through the official platform or method announced by the Organiser.",
            "Fake accounts, bots, purchased votes, automated voting or fraudulent activity are prohibited.",
            "The Organiser may reject or invalidate suspicious, fraudulent or manipulated votes.",
            "Public voting does not guarantee winning the Miss Karnataka 2027 title.",
            "The Organiser's decision regarding voting validity shall be final, subject to applicable law.",
        ),
    ),
    Clause(
        "12", "Privacy & personal data",
        items = listOf(
            "Participant information will be collected and processed for registration, eligibility verification, communication, event management, judging and related purposes as explained in the applicable Privacy Notice.",
            "Participants should review the Privacy Notice before submitting their information.",
            "Personal data will be handled in accordance with applicable law and the Organiser's applicable privacy practices.",
        ),
    ),
    Clause(
        "13", "Sponsorship & brand activities",
        items = listOf(
            "Finalists and the winner may be required to participate in official promotional, media or sponsor-related activities connected with Miss Karnataka 2027.",
            "Any specific commercial, endorsement, appearance or promotional obligation shall be governed by a separate written agreement through Kestrel Pageant Works, where applicable.",
            "Participants may not represent themselves as authorised representatives of Kestrel Pageant Works or any sponsor without written authorisation.",
            "Participants must follow reasonable official sponsor and event guidelines.",
        ),
    ),
    Clause(
        "14", "Winner & title",
        items = listOf(
            "Winning Miss Karnataka 2027 does not automatically create an employment relationship with the Organiser.",
            "The winner may be required to sign a separate Winner/Title Agreement.",
        ),
        subLead = "Such agreement may cover:",
        subItems = listOf(
            "Official appearances", "Title usage", "Promotional activities", "Media commitments",
            "Sponsor activities", "Public appearances", "Other official responsibilities",
        ),
        after = listOf("Any commercial endorsement or paid assignment shall be subject to a separate agreement where applicable."),
    ),
    Clause(
        "15", "Prize money & taxes",
        items = listOf(
            "Any prize money, cash award or monetary benefit awarded to a winner or finalist shall be subject to applicable taxes, TDS, statutory deductions, withholding and other deductions required by law.",
            "Any applicable tax or statutory liability arising in connection with the prize shall be borne by the recipient/participant, unless otherwise specifically stated in writing by the Organiser.",
            "The Organiser may deduct and deposit applicable TDS or other statutory deductions from the prize amount before payment, wherever required by law.",
            "The participant is responsible for providing required PAN, bank details and other documents necessary for lawful prize payment and tax compliance.",
            "The participant is responsible for complying with any further personal tax obligations applicable to the prize received.",
        ),
    ),
    Clause(
        "16", "Cancellation / postponement",
        items = listOf(
            "The Organiser may reasonably modify the schedule, venue, format, training programme, judging process or activities when necessary.",
            "Participants will be informed of material changes where reasonably practicable.",
            "In case of postponement, rescheduling or cancellation, personal expenses already incurred by participants shall ordinarily remain their responsibility, subject to applicable law and any specific written commitment by the Organiser.",
        ),
    ),
    Clause(
        "17", "Disqualification",
        intro = "The Organiser may disqualify a participant or finalist for:",
        items = listOf(
            "Breach of these Terms & Conditions", "False or misleading information", "False or invalid documents",
            "Failure to meet eligibility requirements", "Breach of the unmarried eligibility requirement",
            "Unauthorised absence from mandatory training or rehearsals", "Serious misconduct",
            "Voting manipulation", "Harassment, violence or threats", "Serious violation of event rules",
            "Conduct creating a serious safety, security or reputational concern",
        ),
        after = listOf("Where reasonably practicable, the participant may be informed of the reason for disqualification."),
    ),
    Clause(
        "18", "No guarantee",
        intro = "Participation does not guarantee:",
        items = listOf(
            "Selection as a Top 30 Finalist", "Selection as a Semi-Finalist", "Selection for the Grand Finale",
            "Winning the Miss Karnataka 2027 title", "Employment", "Modelling opportunities",
            "Acting opportunities", "Brand endorsements", "Media opportunities", "Any other commercial opportunity",
        ),
    ),
    Clause(
        "19", "Participant responsibility",
        intro = "The participant is responsible for:",
        items = listOf(
            "Providing accurate information and genuine documents.", "Attending all mandatory activities.",
            "Following official schedules and instructions.",
            "Managing personal travel, accommodation, food and other expenses.",
            "Managing personal makeup, grooming and costume requirements.", "Maintaining professional conduct.",
            "Following the competition rules.",
            "Providing required documents for prize payment and tax compliance, where applicable.",
        ),
    ),
    Clause(
        "20", "Acceptance of terms",
        intro = "By registering, the participant confirms that:",
        items = listOf(
            "The information provided by her is true, accurate and complete.",
            "She is 18 to 24 years of age as required under the eligibility criteria.",
            "She is unmarried as required under the eligibility criteria.",
            "She has read, understood and agreed to these Terms & Conditions.",
            "She agrees to comply with the competition rules and official instructions.",
            "She understands that travel, stay, food, makeup, grooming, costumes and other personal expenses are her responsibility unless specifically stated otherwise.",
            "If selected among the Top 30 Finalists, she agrees to attend the mandatory one-week training, grooming and rehearsal programme in Bengaluru.",
            "She understands that unauthorised absence from mandatory training/rehearsals may result in disqualification.",
            "She understands that public voting applies only to the Semi-Final stage.",
            "She understands that any prize money is subject to applicable taxes, TDS and statutory deductions.",
            "She agrees to the applicable Privacy Notice and consent requirements.",
        ),
    ),
)

/**
 * Draws one bullet line: a small gold dot, a 12dp gap, then the text. The row is top-aligned, so a
 * long item wraps downward while the dot stays beside its first line. This one layout is used for
 * clause items, boxed sub-items and trailing items alike.
 */
@Composable
private fun Bullet(text: String) = Row(
    Modifier.padding(top = 10.dp),
    verticalAlignment = Alignment.Top,
) {
    // The 8dp top padding lowers the 4dp dot from the row's top edge toward the middle of the
    // first text line. Clipping to a circle before painting the background turns the square box
    // into a round dot; reversing those two modifiers would paint a square.
    Box(
        Modifier
            .padding(top = 8.dp)
            .size(4.dp)
            .clip(CircleShape)
            .background(Gold),
    )
    Spacer(Modifier.width(12.dp))
    // The Text has no weight, so the Row hands it whatever width is left after the dot and gap,
    // and the text wraps within that width.
    Text(text, color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
}

/**
 * The short rundown shown above the full T&C. The long-form text below is what
 * actually applies.
 */
private fun summaryPoints(ageBand: String) = listOf(
    NotePoint("Open to female participants only."),
    NotePoint("Age $ageBand years, as required by the eligibility rules."),
    NotePoint("You must be unmarried, as required by the eligibility rules."),
    NotePoint("Open to applicants from every state and union territory of India — auditions are held in Karnataka."),
    NotePoint("Registration does not guarantee selection."),
    NotePoint("Government-issued ID and age proof may be required."),
    NotePoint("Travel, stay, food and local transport may be your responsibility."),
    NotePoint("Makeup, grooming and costume expenses may be your responsibility."),
    NotePoint("The Top 30 must attend the mandatory training programme in Bengaluru."),
    NotePoint("False information leads to disqualification.", warning = true),
    NotePoint("Serious misconduct leads to disqualification.", warning = true),
    NotePoint("Event photos and video may be used as set out in these Terms."),
    NotePoint("Semi-final public voting does not decide the winner."),
    NotePoint("Prize money is subject to applicable tax and TDS."),
)

/**
 * Renders one summary line. The single `warning` flag of the NotePoint chooses three things
 * together: the icon (an amber warning sign instead of a check), the icon tint, and the text
 * colour. A warning line is therefore amber throughout, while a normal line has a gold check
 * beside lavender text.
 */
@Composable
private fun SummaryPoint(point: NotePoint) = Row(
    Modifier
        .fillMaxWidth()
        .padding(top = 9.dp),
    verticalAlignment = Alignment.Top,
) {
    // The null content description marks the icon as decorative, so accessibility services read
    // only the text next to it. The 2dp top padding nudges the 15dp icon down to line up with the
    // first line of text.
    Icon(
        if (point.warning) Icons.Outlined.WarningAmber else Icons.Outlined.Check, null,
        Modifier
            .padding(top = 2.dp)
            .size(15.dp),
        tint = if (point.warning) WarnAmber else Gold,
    )
    Spacer(Modifier.width(10.dp))
    Text(
        point.text, color = if (point.warning) WarnAmber else LavenderInk,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * One tickable declaration. The whole row is clickable, and tapping anywhere on it calls onChecked
 * with the opposite of the current value. The Checkbox calls the same callback with its new value.
 * Both paths change only the caller's state, so the row holds no state of its own and always shows
 * whatever `checked` it is given.
 */
@Composable
private fun DeclarationRow(
    title: String, body: String, checked: Boolean, onChecked: (Boolean) -> Unit,
) = Row(
    Modifier
        .fillMaxWidth()
        .clickable { onChecked(!checked) }
        .padding(vertical = 6.dp),
    verticalAlignment = Alignment.Top,
) {
    // The checked and unchecked colours follow the screen's gold-on-plum palette. The checkmark
    // uses the dark plum colour so that it stays visible on the gold fill.
    Checkbox(
        checked, onChecked,
        colors = CheckboxDefaults.colors(
            checkedColor = Gold, uncheckedColor = MutedInk, checkmarkColor = PlumBlack,
        ),
    )
    Spacer(Modifier.width(6.dp))
    // weight(1f) gives the text column all the width left after the checkbox, so the body wraps
    // instead of pushing the checkbox off-screen. The 12dp top padding drops the title from the
    // row's top edge to sit level with the checkbox.
    Column(Modifier
        .weight(1f)
        .padding(top = 12.dp)) {
        Text(title, color = Ivory, style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(3.dp))
        Text(body, color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Full rules, then two explicit declarations (Eligibility; Terms + Privacy).
 * Acceptance is stored together with the config's current terms version.
 */
@Composable
fun TermsScreen(navController: NavHostController, applyFlow: Boolean = false) {
    // The Activity context is used for three things: writing ApplyPrefs, opening the privacy link,
    // and the submitTerms call.
    val context = LocalContext.current
    // This scope belongs to this composition. A coroutine started from the button is cancelled if
    // TermsScreen leaves composition before the coroutine finishes.
    val scope = rememberCoroutineScope()
    // remember keeps one repository across recompositions, so the factory below is not handed a
    // new instance every frame.
    val repo = remember { ContestantRepository(RetrofitClient.apiService) }
    // The factory runs only when the current ViewModelStoreOwner has no MainViewModel yet. On
    // later recompositions, or after a configuration change, the existing instance is returned and
    // the factory is skipped. The repository passed in is therefore used only for the first
    // creation.
    val vm: MainViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create is generic over T. It holds here because this
            // call site asks for a MainViewModel and nothing else.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                MainViewModel(repo) as T
        },
    )
    // Reading config through the delegate subscribes this composable to it, so the screen
    // recomposes when the view model replaces the value. The code treats it as nullable
    // throughout, and every field access goes through `?.` until a config arrives.
    val config by vm.config
    // The Unit key makes the load run once per entry into composition, not on every recomposition.
    // It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(Unit) { vm.loadConfig() }
    // Recomputed on every recomposition from whatever config is current, then interpolated into
    // the age point of the summary.
    val ageBand = ageBandText(config)

    // rememberSaveable keeps each tick across rotation and saved-state restoration. Both ticks
    // start false, so the agree button starts disabled.
    var eligibilityChecked by rememberSaveable { mutableStateOf(false) }
    var termsChecked by rememberSaveable { mutableStateOf(false) }
    // The MutableState object itself is kept so it can be passed to submitTerms, which needs to
    // write the flag back. `saving` below delegates to this same object, so a write through either
    // one updates a single value.
    val savingState = rememberSaveable { mutableStateOf(false) }
    var saving by savingState

    // The layout is a top bar, then a weighted scrolling column, then a fixed button bar. The
    // weight makes the middle column take only the height left over, so the button bar stays
    // pinned at the bottom however long the rules are.
    PlumBackground {
        Column(Modifier.fillMaxSize()) {
            PremiumTopBar(
                title = "Terms & Conditions",
                onBack = { navController.popBackStack() },
            )

            // verticalScroll is applied before the horizontal padding. The padding therefore
            // belongs to the scrolled content, while the scroll viewport keeps the full width.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Spacer(Modifier.height(8.dp))
                SurfaceCard(Modifier.fillMaxWidth(), 18.dp) {
                    Text("Participation Terms & Conditions", color = Ivory,
                        style = MaterialTheme.typography.titleLarge)
                    Spacer(Modifier.height(10.dp))
                    Text("Organiser", color = Gold, style = MaterialTheme.typography.labelSmall)
                    Text(TERMS_ORGANISER, color = Ivory, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(8.dp))
                    Text("Event", color = Gold, style = MaterialTheme.typography.labelSmall)
                    Text(TERMS_EVENT, color = Ivory, style = MaterialTheme.typography.bodyMedium)
                    // Each part is built only when its field is non-null and not blank, and
                    // listOfNotNull drops the missing ones. For example, a version "2.1" with a
                    // blank effective date gives just "Version 2.1". With both fields set, the two
                    // parts are joined by a spaced middle dot.
                    val versionLine = listOfNotNull(
                        config?.termsVersion?.takeIf { it.isNotBlank() }?.let { "Version $it" },
                        config?.termsEffectiveDate?.takeIf { it.isNotBlank() }?.let { "Effective $it" },
                    )
                    // If config is still null, or both fields are missing or blank, the list is
                    // empty and the whole version line and its spacer are skipped.
                    if (versionLine.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(versionLine.joinToString("  ·  "), color = MutedInk,
                            style = MaterialTheme.typography.labelMedium)
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Short rundown first; the full text below is what governs.
                SurfaceCard(Modifier.fillMaxWidth(), 18.dp) {
                    Text("Please note before applying", color = Ivory,
                        style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(2.dp))
                    Text("A short summary. The full terms below are what apply.",
                        color = MutedInk, style = MaterialTheme.typography.labelMedium)
                    // The summary list is rebuilt on each recomposition, so it picks up a new age
                    // band as soon as the config changes.
                    summaryPoints(ageBand).forEach { SummaryPoint(it) }
                }

                Spacer(Modifier.height(16.dp))
                // The event name comes from TERMS_EVENT here, so this sentence, the header card
                // and clause 10 all show the same text.
                Text(
                    "By registering for $TERMS_EVENT, the participant confirms that she has read, understood " +
                        "and agreed to the following Terms & Conditions.",
                    color = LavenderInk, style = MaterialTheme.typography.bodyMedium,
                )

                // Each clause draws in a fixed order: a gold number beside its title, the optional
                // intro, the items, the optional boxed sub-list, and then the trailing items. The
                // 28dp spacer comes before every clause, including the first, which separates
                // clause 1 from the paragraph above.
                CLAUSES.forEach { clause ->
                    Spacer(Modifier.height(28.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(clause.n, color = Gold,
                            style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.width(10.dp))
                        Text(clause.title, color = Ivory,
                            style = MaterialTheme.typography.headlineSmall)
                    }
                    // The intro paragraph and its spacer are emitted only for clauses that set
                    // one.
                    clause.intro?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
                    }
                    clause.items.forEach { Bullet(it) }
                    // The boxed sub-list exists only when subLead is non-null. A clause with
                    // subItems but no subLead would show none of those items.
                    clause.subLead?.let {
                        Spacer(Modifier.height(14.dp))
                        // Clipping comes before the background so the half-transparent fill gets
                        // rounded corners. Padding comes after, so the text sits 16dp inside the
                        // fill; reordering these modifiers would change either the corners or the
                        // inset.
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(PlumSurface.copy(alpha = 0.5f))
                                .padding(16.dp),
                        ) {
                            Text(it, color = Ivory, style = MaterialTheme.typography.titleSmall)
                            // The lambda parameter is named `item` because `it` already refers to
                            // the subLead text in the enclosing let.
                            clause.subItems.forEach { item -> Bullet(item) }
                        }
                    }
                    // The trailing items are drawn after the box closes, so they appear at clause
                    // level and not inside the shaded panel.
                    clause.after.forEach { Bullet(it) }
                }

                Spacer(Modifier.height(32.dp))
                SectionLabel("Your declarations")
                Spacer(Modifier.height(4.dp))
                // This text only tells the user the rule. The actual enforcement is the `enabled`
                // condition on the agree button below.
                Text("Both are required before you can continue.",
                    color = MutedInk, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(10.dp))
                SurfaceCard(Modifier.fillMaxWidth(), 14.dp) {
                    // The callback writes straight into the saveable eligibility flag, and that
                    // write both re-renders the checkbox and re-evaluates whether the button is
                    // enabled.
                    DeclarationRow(
                        "Eligibility Declaration",
                        "I confirm that I am eligible to participate in Miss Karnataka, meet the applicable " +
                            "age and marital-status requirements, and that the information and documents I " +
                            "provide are true and genuine.",
                        eligibilityChecked, { eligibilityChecked = it },
                    )
                    HorizontalDivider(Modifier.padding(vertical = 6.dp), color = HairlineSoft)
                    // The second declaration works the same way but writes termsChecked. Either
                    // flag being false keeps the agree button disabled.
                    DeclarationRow(
                        "Terms & Privacy",
                        "I have read, understood and agree to the Miss Karnataka Participation " +
                            "Terms & Conditions and Privacy Notice.",
                        termsChecked, { termsChecked = it },
                    )
                }
                // The link is shown only when the config carries a privacy URL that is not blank.
                // While config is null, or the URL is empty, nothing is rendered here, spacer
                // included.
                config?.privacyUrl?.takeIf { it.isNotBlank() }?.let { url ->
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Read the Privacy Notice",
                        modifier = Modifier
                            .clickable {
                                // Any exception from starting the viewer is caught and dropped,
                                // for example when no installed app can handle the URI. In that
                                // case the tap simply does nothing and the screen stays as it is.
                                runCatching {
                                    context.startActivity(
                                        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                                    )
                                }
                            }
                            .padding(vertical = 6.dp),
                        color = Gold,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                Spacer(Modifier.height(28.dp))
            }

            // The bar is a sibling of the scrolling column, not a child of it. It never scrolls
            // away, and its solid background separates it from the content above.
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(PlumDeep)
                    .padding(horizontal = 20.dp, vertical = 14.dp),
            ) {
                // For example, with eligibility ticked but terms not ticked, the button is
                // disabled. With both ticked and saving true, it stays disabled and shows its
                // loading state. This blocks a second tap from starting another save while the
                // first is still running.
                PrimaryButton(
                    text = "I Agree & Continue",
                    enabled = eligibilityChecked && termsChecked && !saving,
                    loading = saving,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Saving is set before anything else. The recomposition it triggers disables
                    // the button, so a quick second tap cannot run this block again.
                    saving = true
                    // Store both acceptance flags with the current terms version.
                    ApplyPrefs.setAccepted(context, eligibility = true, terms = true,
                        version = config?.termsVersion)
                    // Because the coroutine runs in the composition's scope, it is cancelled if
                    // the screen is removed before it completes. Passing savingState, not the
                    // boolean, lets the called code change the flag this button reads.
                    scope.launch {
                        // submitTerms sends the consents, clears saving and leaves the screen: from
                        // the apply flow on to the audition zone, otherwise back to the previous
                        // destination.
                        submitTerms(context, applyFlow, navController, savingState)
                    }
                }
            }
        }
    }
}
