/*
 * Shows the seven-step application form over an ApplicationViewModel and sends the user to the
 * upload, eligibility, terms and audition zone screens. The view model is made once per back stack
 * entry from a repository on the shared ApiService, the stored session token and the answers saved
 * in ApplyPrefs; each ON_RESUME passes those answers in again and fetches the application, so work
 * done on the other screens shows up here. Field edits reach the view model as copy functions on
 * ApplicationData, and the stepper, Back, Next and the review rows all change step through it,
 * since it holds the current step, the validation errors and the loading and saving flags. The
 * scroll position is reset on every step change and again when a new set of validation errors
 * arrives.
 */
package com.evdeza.misskarnataka.ui.screens

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.local.ApplyPrefs
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.model.ApplicationUiState
import com.evdeza.misskarnataka.data.model.ageBandText
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.ui.components.ErrorPanel
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.SecondaryButton
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.StatusPill
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.DangerRose
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.ui.theme.SuccessGreen
import com.evdeza.misskarnataka.ui.theme.WarnAmber
import com.evdeza.misskarnataka.viewmodel.ApplicationViewModel
import com.evdeza.misskarnataka.viewmodel.PendingApplyAnswers
import com.evdeza.misskarnataka.viewmodel.STEP_ABOUT
import com.evdeza.misskarnataka.viewmodel.STEP_CONTACT
import com.evdeza.misskarnataka.viewmodel.STEP_EDUCATION
import com.evdeza.misskarnataka.viewmodel.STEP_MEDIA
import com.evdeza.misskarnataka.viewmodel.STEP_PERSONAL
import com.evdeza.misskarnataka.viewmodel.STEP_PROFILE
import com.evdeza.misskarnataka.viewmodel.STEP_REVIEW
import com.evdeza.misskarnataka.viewmodel.StepTitles
import com.evdeza.misskarnataka.viewmodel.TOTAL_STEPS

/**
 * Removes the lifecycle observer when the composable leaves the
 * screen.
 */
private class ApplicationObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its key, the lifecycle owner, changes; removing
     * the observer here stops resume events from reaching a view model whose screen is gone.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Animates back to the top of the screen when there are validation
 * errors.
 */
private suspend fun scrollToFirstError(
    state: ScrollState,
    uiState: State<ApplicationUiState>,
) {
    // Reads the latest state through the State object rather than the map that started the effect;
    // an empty map, as after errors are cleared, leaves the scroll where it is.
    if (uiState.value.validationErrors.isNotEmpty()) {
        state.animateScrollTo(0)
    }
}

/** Scrolls back to the top of the screen. */
private suspend fun scrollToStart(state: ScrollState) {
    // Jumps without animation, so a new step opens at its top at once.
    state.scrollTo(0)
}

/** The eligibility answers stored on the screens before the form. */
private fun pendingAnswers(context: Context) = PendingApplyAnswers(
    eligibilityAccepted = ApplyPrefs.eligibilityAccepted(context),
    termsAccepted = ApplyPrefs.termsAccepted(context),
    auditionCity = ApplyPrefs.auditionCity(context),
)

/**
 * The seven-step application form. Steps 1–5 hold the fields, step 6 leads to the uploads and
 * step 7 reviews what is missing before submitting.
 */
@Composable
fun ApplicationFormScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Remembered, so the session is read once while the screen stays composed; orEmpty hands the
    // view model a non-null String.
    val token = remember { SessionManager(context).getToken().orEmpty() }
    // Only the factory below uses the repository, so it matters just when a new view model is
    // made.
    val repository = remember { ApplicationRepository(RetrofitClient.apiService) }
    // The factory runs only when no ApplicationViewModel is stored for this back stack entry; the
    // answers read here fill the consents and the audition city the server has no value for.
    val viewModel: ApplicationViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The factory ignores modelClass and always builds an ApplicationViewModel; the cast
            // holds because viewModel is asked for exactly that type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ApplicationViewModel(repository, token, pendingAnswers(context)) as T
        },
    )
    // Reading these delegated States here subscribes the screen, so any new uiState or config
    // recomposes it.
    val state by viewModel.uiState
    val config by viewModel.config
    val data = state.applicationData
    val step = state.currentStep
    // Drives everything that changes after submission: fields turn read-only, Next stops saving,
    // Submit disappears and the review and media rows lose their links.
    val editable = data.isEditable
    val errors = state.validationErrors
    val scrollState = rememberScrollState()

    // The upload, terms and zone screens keep their own state: on each return the stored answers
    // are read again and the application is fetched for their flags.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.applyPending(pendingAnswers(context))
                viewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ApplicationObserverDisposable(lifecycleOwner, observer)
    }
    // Keyed on step, so every change of step, by any route, restarts it and the new step opens at
    // the top.
    LaunchedEffect(step) { scrollToStart(scrollState) }
    // LaunchedEffect compares keys with equals, so it restarts only when the error map differs;
    // the same errors a second time don't scroll again.
    LaunchedEffect(errors) { scrollToFirstError(scrollState, viewModel.uiState) }

    // Typing A into Full name calls updateField with { it.copy(fullName = "A") }, so each field
    // passes a copy function and never builds ApplicationData itself.
    fun edit(update: (ApplicationData) -> ApplicationData) = viewModel.updateField(update)

    PlumBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            // No onBack is passed, so the bar shows no arrow; moving back through the steps is
            // left to the Back button.
            PremiumTopBar("Application")
            Stepper(step) { viewModel.goToStep(it) }

            // weight(1f) gives this column whatever height the stepper and button row leave, so
            // the buttons stay pinned at the bottom while the fields scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 20.dp),
            ) {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Steps count from 1 and StepTitles from 0, so step must stay within
                    // 1..StepTitles.size.
                    Text(
                        StepTitles[step - 1], modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.headlineSmall, color = Ivory,
                    )
                    Text("Step $step of $TOTAL_STEPS", style = MaterialTheme.typography.labelMedium, color = MutedInk)
                }
                // A submitted application can be read but no longer changed.
                if (!editable) {
                    Spacer(Modifier.height(10.dp))
                    // A null status shows as an empty pill.
                    StatusPill(data.status.orEmpty(), Gold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Your application has been submitted and can no longer be edited.",
                        style = MaterialTheme.typography.bodySmall, color = LavenderInk,
                    )
                }
                state.errorMessage?.let {
                    Spacer(Modifier.height(12.dp))
                    ErrorPanel(it, Modifier.fillMaxWidth(), "Dismiss") { viewModel.clearError() }
                }
                Spacer(Modifier.height(16.dp))

                // A step number matching none of the STEP_ constants draws no body, only the title
                // row and buttons.
                when (step) {
                    STEP_PERSONAL -> {
                        // Errors are looked up by field name, so each key here must match the one
                        // the view model writes for that field.
                        FormField("Full name", data.fullName, errors["fullName"], editable) { v -> edit { it.copy(fullName = v) } }
                        // The hint shows the expected format and the age band from config until an
                        // error replaces it.
                        FormField("Date of birth", data.dob, errors["dob"], editable,
                            hint = "YYYY-MM-DD · age ${ageBandText(config)}") { v -> edit { it.copy(dob = v) } }
                    }
                    STEP_CONTACT -> {
                        FormField("Mobile", data.mobile, errors["mobile"], editable, KeyboardType.Phone) { v -> edit { it.copy(mobile = v) } }
                        FormField("WhatsApp (optional)", data.whatsapp, errors["whatsapp"], editable, KeyboardType.Phone) { v -> edit { it.copy(whatsapp = v) } }
                        FormField("Email", data.email, errors["email"], editable, KeyboardType.Email) { v -> edit { it.copy(email = v) } }
                        // minLines = 2 also turns off singleLine in FormField, so the address can
                        // run over several lines.
                        FormField("Address", data.address, errors["address"], editable, minLines = 2) { v -> edit { it.copy(address = v) } }
                        FormField("City", data.city, errors["city"], editable) { v -> edit { it.copy(city = v) } }
                        FormField("District", data.district, errors["district"], editable) { v -> edit { it.copy(district = v) } }
                        FormField("State", data.state, errors["state"], editable) { v -> edit { it.copy(state = v) } }
                        FormField("PIN code", data.pincode, errors["pincode"], editable, KeyboardType.Number) { v -> edit { it.copy(pincode = v) } }
                    }
                    STEP_PROFILE -> {
                        // Height uses the number keyboard but stays a String; nothing here parses
                        // it.
                        FormField("Height (cm)", data.height, errors["height"], editable, KeyboardType.Number) { v -> edit { it.copy(height = v) } }
                        FormField("Languages", data.languages, errors["languages"], editable) { v -> edit { it.copy(languages = v) } }
                        FormField("Profession (optional)", data.profession, errors["profession"], editable) { v -> edit { it.copy(profession = v) } }
                        FormField("Talent (optional)", data.talent, errors["talent"], editable) { v -> edit { it.copy(talent = v) } }
                    }
                    STEP_EDUCATION -> {
                        FormField("Education", data.education, errors["education"], editable) { v -> edit { it.copy(education = v) } }
                    }
                    STEP_ABOUT -> {
                        FormField("Short biography", data.bio, errors["bio"], editable, minLines = 4) { v -> edit { it.copy(bio = v) } }
                        FormField("Why do you want to participate?", data.whyParticipate, errors["whyParticipate"], editable,
                            minLines = 4) { v -> edit { it.copy(whyParticipate = v) } }
                    }
                    // The media step only links out; each upload screen is reached by route, and
                    // its flags come back through the fetch on resume.
                    STEP_MEDIA -> MediaStep(data, editable) { navController.navigate(it) }
                    // incompleteSteps() is evaluated again on each recomposition of this step
                    // rather than stored.
                    STEP_REVIEW -> ReviewStep(data, viewModel.incompleteSteps(), editable,
                        onStep = { viewModel.goToStep(it) }, onOpen = { navController.navigate(it) })
                }
                Spacer(Modifier.height(24.dp))
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Back is hidden on the first step and disabled while a save is running, so the
                // step can't change under a pending save.
                if (step > STEP_PERSONAL) {
                    SecondaryButton("Back", Modifier.weight(1f).height(52.dp), enabled = !state.isSaving) {
                        viewModel.previousStep()
                    }
                }
                when {
                    // Next saves the draft and moves on only once the server accepted it; a
                    // submitted application just moves between its steps.
                    step < STEP_REVIEW -> PrimaryButton(
                        "Next", Modifier.weight(1f), enabled = !state.isLoading, loading = state.isSaving,
                    ) { if (editable) viewModel.nextStep() else viewModel.goToStep(step + 1) }
                    // Submit shows only on the review step of an editable application; a submitted
                    // one there gets just Back.
                    editable -> PrimaryButton(
                        "Submit application", Modifier.weight(1f), enabled = !state.isLoading, loading = state.isSaving,
                    ) {
                        viewModel.submitApplication {
                            // popUpTo(Home) without inclusive clears the form and anything above
                            // Home, so Back from the success screen lands on Home.
                            navController.navigate(Screen.Success.route) {
                                popUpTo(Screen.Home.route)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The step titles in a scrolling row; a tap jumps to that step without saving. */
@Composable
private fun Stepper(current: Int, onStep: (Int) -> Unit) {
    val scroll = rememberScrollState()
    // Keeps the current step in view: the row scrolls in proportion to the step number.
    LaunchedEffect(current, scroll.maxValue) {
        // Integer math spreads the steps over the scroll range: with maxValue 700 px, step 4 of 7
        // scrolls to 700 * 3 / 6 = 350 px. It is keyed on maxValue too, so it runs again once
        // layout knows the row's real width.
        scroll.animateScrollTo(scroll.maxValue * (current - 1) / (TOTAL_STEPS - 1))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(scroll)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // n is the 1-based step number, the same numbering that current and goToStep use.
        StepTitles.forEachIndexed { index, title ->
            val n = index + 1
            // Only the current step is gold; the circle, its number and the title all switch
            // together.
            val tint = if (n == current) Gold else MutedInk
            Row(
                modifier = Modifier
                    .clip(CircleShape)
                    .clickable { onStep(n) }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(if (n == current) Gold else PlumSurface),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("$n", style = MaterialTheme.typography.labelSmall, color = if (n == current) PlumBlack else MutedInk)
                }
                Spacer(Modifier.width(6.dp))
                Text(title, style = MaterialTheme.typography.labelMedium, color = tint)
            }
        }
    }
}

/** One text field with its inline validation error below it. */
@Composable
private fun FormField(
    label: String,
    value: String?,
    error: String?,
    enabled: Boolean,
    keyboardType: KeyboardType = KeyboardType.Text,
    hint: String? = null,
    minLines: Int = 1,
    onChange: (String) -> Unit,
) {
    // readOnly instead of disabled keeps the normal colours on a submitted application and still
    // lets the text be selected; singleLine is on only when minLines is 1, so minLines 4 gives a
    // field four lines tall that can grow.
    OutlinedTextField(
        value = value.orEmpty(),
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        readOnly = !enabled,
        isError = error != null,
        singleLine = minLines == 1,
        minLines = minLines,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        // The error replaces the hint, so a field shows one line below it at most.
        supportingText = (error ?: hint)?.let { { Text(it) } },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Ivory, unfocusedTextColor = Ivory,
            focusedBorderColor = Gold, unfocusedBorderColor = HairlineSoft,
            focusedLabelColor = Gold, unfocusedLabelColor = MutedInk, cursorColor = Gold,
            focusedSupportingTextColor = MutedInk, unfocusedSupportingTextColor = MutedInk,
            errorBorderColor = DangerRose, errorLabelColor = DangerRose,
            errorSupportingTextColor = DangerRose, errorTextColor = Ivory, errorCursorColor = Gold,
        ),
    )
    // Each field brings its own 10 dp gap below, so callers stack fields without spacers.
    Spacer(Modifier.height(10.dp))
}

/** A row with a done/missing mark, a title and an optional way to where it is completed. */
@Composable
private fun CheckRow(title: String, subtitle: String, done: Boolean, onClick: (() -> Unit)?) {
    // The row is clickable and shows the arrow only when onClick is non-null, so one row serves as
    // either a plain status line or a link.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            if (done) Icons.Outlined.CheckCircle else Icons.Outlined.RadioButtonUnchecked, null,
            tint = if (done) SuccessGreen else WarnAmber, modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, color = Ivory)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = LavenderInk)
        }
        if (onClick != null) {
            Icon(Icons.AutoMirrored.Outlined.ArrowForward, null, tint = Gold, modifier = Modifier.size(18.dp))
        }
    }
}

/** Photos, documents and the video live on their own screens; this step shows their flags. */
@Composable
private fun MediaStep(data: ApplicationData, editable: Boolean, onOpen: (String) -> Unit) {
    Text(
        "Both photographs and both documents are required. The introduction video is optional.",
        style = MaterialTheme.typography.bodyMedium, color = LavenderInk,
    )
    Spacer(Modifier.height(12.dp))
    SurfaceCard(Modifier.fillMaxWidth(), contentPadding = 14.dp) {
        // Counts the true flags: with only the profile photo, photos is 1, the row reads 1 of 2
        // uploaded and stays unchecked.
        val photos = listOf(data.hasPhoto, data.hasFullLengthPhoto).count { it }
        val docs = listOf(data.hasIdProof, data.hasAgeProof).count { it }
        CheckRow("Photographs", "$photos of 2 uploaded", photos == 2,
            { onOpen(Screen.PhotoUpload.route) }.takeIf { editable })
        CheckRow("Documents", "$docs of 2 uploaded · ID proof and age proof", docs == 2,
            { onOpen(Screen.DocumentUpload.route) }.takeIf { editable })
        // The video row is checked only once uploaded; otherwise it reads Optional beside the
        // amber mark.
        CheckRow("Introduction video", if (data.hasIntroVideo) "Uploaded" else "Optional", data.hasIntroVideo,
            { onOpen(Screen.VideoUpload.route) }.takeIf { editable })
    }
}

/** What is still missing before submitting, with the way to each. */
@Composable
private fun ReviewStep(
    data: ApplicationData,
    incomplete: List<Int>,
    editable: Boolean,
    onStep: (Int) -> Unit,
    onOpen: (String) -> Unit,
) {
    SectionLabel("Form")
    Spacer(Modifier.height(6.dp))
    SurfaceCard(Modifier.fillMaxWidth(), contentPadding = 14.dp) {
        // The all-done row appears only for an empty list; otherwise there is one row per
        // incomplete step number.
        if (incomplete.isEmpty()) CheckRow("All details filled in", "Steps 1–5 are complete", true, null)
        incomplete.forEach { n ->
            CheckRow(StepTitles[n - 1], "Some details are missing", false, { onStep(n) }.takeIf { editable })
        }
    }
    Spacer(Modifier.height(16.dp))
    SectionLabel("Uploads")
    Spacer(Modifier.height(6.dp))
    SurfaceCard(Modifier.fillMaxWidth(), contentPadding = 14.dp) {
        CheckRow("Photographs", "Profile and full-length", data.hasPhoto && data.hasFullLengthPhoto,
            { onOpen(Screen.PhotoUpload.route) }.takeIf { editable })
        CheckRow("Documents", "ID proof and age proof", data.hasIdProof && data.hasAgeProof,
            { onOpen(Screen.DocumentUpload.route) }.takeIf { editable })
    }
    Spacer(Modifier.height(16.dp))
    SectionLabel("Consents & audition")
    Spacer(Modifier.height(6.dp))
    SurfaceCard(Modifier.fillMaxWidth(), contentPadding = 14.dp) {
        // == true counts a null consent as not accepted; terms needs all three of terms, privacy
        // and media.
        val eligibility = data.consentInfo == true
        val terms = data.consentTerms == true && data.consentPrivacy == true && data.consentMedia == true
        CheckRow("Eligibility declaration", if (eligibility) "Accepted" else "Not yet accepted", eligibility,
            { onOpen(Screen.Eligibility.route) }.takeIf { editable && !eligibility })
        CheckRow("Terms & privacy", if (terms) "Accepted" else "Not yet accepted", terms,
            { onOpen(Screen.Terms.inApplyFlow()) }.takeIf { editable && !terms })
        // A blank city counts as not chosen: "  " shows Not chosen yet and keeps the link.
        val city = data.auditionCity?.takeIf { it.isNotBlank() }
        CheckRow("Audition zone", city ?: "Not chosen yet", city != null,
            { onOpen(Screen.AuditionZone.inApplyFlow()) }.takeIf { editable && city == null })
    }
}
