package com.evdeza.misskarnataka.viewmodel

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdeza.misskarnataka.data.model.AppConfig
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.model.ApplicationUiState
import com.evdeza.misskarnataka.data.model.UploadResponse
import com.evdeza.misskarnataka.data.network.ApiErrors
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import retrofit2.Response
import java.util.Calendar

// Wizard step numbers
const val STEP_PERSONAL = 1
const val STEP_CONTACT = 2
const val STEP_PROFILE = 3
const val STEP_EDUCATION = 4
const val STEP_ABOUT = 5
const val STEP_MEDIA = 6
const val STEP_REVIEW = 7
const val TOTAL_STEPS = 7

/**
 * Titles are indexed by step number minus one, so STEP_PERSONAL maps to index 0.
 */
val StepTitles = listOf("Personal", "Contact", "Profile", "Education", "About you", "Media", "Review")

/**
 * ApplicationViewModel — single owner of the application form.
 *
 * The form is saved to the backend whenever [nextStep] advances. Server-side
 * [ApplicationData] is the source of truth.
 */
class ApplicationViewModel(
    private val repository: ApplicationRepository,
    private val token: String,
    /** Eligibility answers captured on the screens before the form was created. */
    private var pending: PendingApplyAnswers = PendingApplyAnswers(),
) : ViewModel() {

    private val _uiState = mutableStateOf(ApplicationUiState())
    val uiState: State<ApplicationUiState> = _uiState

    /** Configuration pulled from the backend — drives the age check. */
    private val _config = mutableStateOf<AppConfig?>(null)
    val config: State<AppConfig?> = _config

    /**
     * The defaults of 18 and 24 apply until loadConfig succeeds. A DOB checked before then uses
     * these bounds, and validation is not re-run when the config arrives.
     */
    private val minAge: Int get() = _config.value?.minAge ?: 18
    private val maxAge: Int get() = _config.value?.maxAge ?: 24

    init {
        fetchApplication()
        loadConfig()
    }

    private val mobileRe = Regex("^[6-9]\\d{9}\$")
    private val emailRe = Regex("^[^\\s@]+@[^\\s@]+\\.[a-zA-Z]{2,}\$")

    /** Eligibility answers from the screens before this form existed. They
     *  fill any consent or audition city the form has no value for yet. */
    fun applyPending(answers: PendingApplyAnswers) {
        pending = answers
        _uiState.value =
            _uiState.value.copy(applicationData = withPending(_uiState.value.applicationData))
    }

    /** Re-fetch the application and replace local state. Skipped while a
     *  save is in flight. */
    fun refresh() {
        // Skipped during a save so a fetch cannot replace the form with data older than the save
        // that is still in flight.
        if (!_uiState.value.isSaving) fetchApplication()
    }

    private fun loadConfig() {
        viewModelScope.launch {
            // Config is optional; the defaults apply when it cannot be loaded.
            try {
                // Only a body carrying data replaces the config. HTTP errors and exceptions leave
                // it null, so the defaults stay in effect.
                RetrofitClient.apiService.getAppConfig().body()?.data?.let { _config.value = it }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Each pending consent fills a gap only when it is true. takeIf turns false into null, so a
     * declined answer never overwrites the server's null with false. termsAccepted feeds three
     * separate consents.
     */
    private fun withPending(data: ApplicationData) = data.copy(
        consentInfo = data.consentInfo ?: pending.eligibilityAccepted.takeIf { it },
        consentTerms = data.consentTerms ?: pending.termsAccepted.takeIf { it },
        consentPrivacy = data.consentPrivacy ?: pending.termsAccepted.takeIf { it },
        consentMedia = data.consentMedia ?: pending.termsAccepted.takeIf { it },
        auditionCity = data.auditionCity?.takeIf { it.isNotBlank() } ?: pending.auditionCity,
    )

    // ── Load ────────────────────────────────────────────────────────────────

    private fun fetchApplication() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                val response = repository.getApplication(token)
                if (response.isSuccessful) {
                    // Without data from the server the local form is kept.
                    val server = response.body()?.data?.normalised()
                    // A successful response with no data keeps the in-memory form rather than
                    // clearing it.
                    val data = server ?: _uiState.value.applicationData
                    _uiState.value = _uiState.value.copy(applicationData = withPending(data))
                } else {
                    _uiState.value =
                        _uiState.value.copy(errorMessage = ApiErrors.parse(response).message)
                }
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(errorMessage = networkMsg(e))
            } finally {
                _uiState.value = _uiState.value.copy(isLoading = false)
            }
        }
    }

    /** Replace the local form state. Does not persist until [nextStep]. */
    fun updateField(update: (ApplicationData) -> ApplicationData) {
        _uiState.value = _uiState.value.copy(applicationData = update(_uiState.value.applicationData))
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    // ── Navigation & persistence ───────────────────────────────────────────

    fun nextStep() {
        if (!validateStep(_uiState.value.currentStep)) return
        // The step advances only inside the save callback, so a failed save keeps the user on the
        // current step with the error shown.
        saveDraft {
            _uiState.value = _uiState.value.copy(currentStep = _uiState.value.currentStep + 1)
        }
    }

    /**
     * Jump to any step from the stepper. The current step is not saved here.
     */
    fun goToStep(step: Int) {
        _uiState.value = _uiState.value.copy(
            currentStep = step.coerceIn(STEP_PERSONAL, TOTAL_STEPS),
            validationErrors = emptyMap(),
            errorMessage = null
        )
    }

    fun previousStep() {
        if (_uiState.value.currentStep > STEP_PERSONAL) {
            _uiState.value = _uiState.value.copy(currentStep = _uiState.value.currentStep - 1,
                    validationErrors = emptyMap(), errorMessage = null)
        }
    }

    /**
     * Validation rules of the form steps. Field keys are the ones
     * [stepForField] maps to steps.
     */
    private fun errorsFor(step: Int, d: ApplicationData): Map<String, String> {
        val e = mutableMapOf<String, String>()
        when (step) {
            STEP_PERSONAL -> {
                if (d.fullName.isNullOrBlank()) e["fullName"] = "Full name is required"
                validateDob(d.dob)?.let { e["dob"] = it }
            }
            STEP_CONTACT -> {
                if (!mobileRe.matches(d.mobile.orEmpty())) e["mobile"] = "Enter a valid 10-digit mobile number"
                // WhatsApp is optional. It is checked only when it is non-blank, against the same
                // rule as mobile: 10 digits starting with 6–9.
                if (!d.whatsapp.isNullOrBlank() && !mobileRe.matches(d.whatsapp)) e["whatsapp"] = "Enter a valid 10-digit number"
                if (!emailRe.matches(d.email.orEmpty())) e["email"] = "Enter a valid email address"
                if (d.address.isNullOrBlank()) e["address"] = "Address is required"
                if (d.city.isNullOrBlank()) e["city"] = "City is required"
                if (d.district.isNullOrBlank()) e["district"] = "District is required"
                if (d.state.isNullOrBlank()) e["state"] = "State is required"
                if (!Regex("^\\d{6}\$").matches(d.pincode.orEmpty())) e["pincode"] = "Enter a valid 6-digit PIN code"
            }
            STEP_PROFILE -> {
                // Non-digits are stripped first, so "165 cm" reads as 165. Likewise "5.6" becomes
                // 56 and fails the 120..220 range.
                val h = d.height?.filter { it.isDigit() }?.toIntOrNull()
                if (h == null || h !in 120..220) e["height"] = "Enter height in cm (120–220)"
                if (d.languages.isNullOrBlank()) e["languages"] = "Languages are required"
            }
            STEP_EDUCATION -> {
                if (d.education.isNullOrBlank()) e["education"] = "Education is required"
            }
            STEP_ABOUT -> {
                if (d.bio.isNullOrBlank()) e["bio"] = "A short biography is required"
                if (d.whyParticipate.isNullOrBlank()) e["whyParticipate"] = "This answer is required"
            }
            // Uploads and consents are checked in [submitApplication].
        }
        return e
    }

    /** Validates a step against the current form and records the result. */
    private fun validateStep(step: Int): Boolean {
        val e = errorsFor(step, _uiState.value.applicationData)
        _uiState.value = _uiState.value.copy(validationErrors = e, errorMessage = null)
        return e.isEmpty()
    }

    /** Form steps (1–5) that still fail their rules. */
    fun incompleteSteps(): List<Int> {
        val d = _uiState.value.applicationData
        return (STEP_PERSONAL..STEP_ABOUT).filter { errorsFor(it, d).isNotEmpty() }
    }

    private fun validateDob(dob: String?): String? {
        if (dob.isNullOrBlank()) return "Date of birth is required"
        // The regex is not end-anchored, so "2001-05-07T00:00" still parses. The month and day are
        // not range-checked here. A lenient Calendar rolls 2001-13-40 forward to a later valid
        // date instead of throwing.
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})").find(dob) ?: return "Use format YYYY-MM-DD"
        val (y, mo, d) = m.destructured
        val cal = Calendar.getInstance()
        val now = Calendar.getInstance()
        return try {
            cal.set(y.toInt(), mo.toInt() - 1, d.toInt())
            // Example: with today 2024-03-10 and birth 2001-05-07, age starts at 23. The birthday
            // month (4, since Calendar months are 0-based) is still ahead, so age becomes 22.
            var age = now.get(Calendar.YEAR) - cal.get(Calendar.YEAR)
            // Birthday not reached yet this year
            if (now.get(Calendar.MONTH) < cal.get(Calendar.MONTH) ||
                (now.get(Calendar.MONTH) == cal.get(Calendar.MONTH) &&
                    now.get(Calendar.DAY_OF_MONTH) < cal.get(Calendar.DAY_OF_MONTH))) age--
            when {
                age < minAge -> "You must be at least $minAge years old"
                age > maxAge -> "You must be $maxAge years or younger"
                else -> null
            }
        } catch (e: Exception) {
            "Enter a valid date of birth"
        }
    }

    // ── Persist ─────────────────────────────────────────────────────────────

    /**
     * @param onComplete run only after the draft is persisted. Persisting can
     * fail and the error then surfaces in [ApplicationUiState.errorMessage];
     * callers must not navigate in that case.
     */
    fun saveDraft(onComplete: (() -> Unit)? = null) {
        viewModelScope.launch {
            if (persistDraft()) onComplete?.invoke()
        }
    }

    /**
     * Persist the current draft to the server. A draft without a server id
     * is created, otherwise updated. Returns true when the server accepted it.
     */
    private suspend fun persistDraft(): Boolean {
        _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
        return try {
            val data = _uiState.value.applicationData
            val isNew = data.id.isNullOrBlank()
            val response = repository.saveApplication(token, data.forSave(), isNew)
            when {
                response.isSuccessful && response.body()?.success == true -> {
                    response.body()?.data?.let { merge(it) }
                    true
                }
                // A create rejected with 409 means the application already
                // exists: fetch it and retry as an update.
                response.code() == 409 && isNew -> retryAsUpdate(response)
                else -> {
                    applyError(response); false
                }
            }
        } catch (e: Exception) {
            _uiState.value = _uiState.value.copy(errorMessage = networkMsg(e))
            false
        } finally {
            _uiState.value = _uiState.value.copy(isSaving = false)
        }
    }

    /** Take the existing application's id, then save the form as an update. */
    private suspend fun retryAsUpdate(conflict: Response<*>): Boolean {
        // Only the server's id is taken, so the update carries the fields the user typed. With no
        // application on the server the 409 was another conflict (ZONE_FULL), shown as it is.
        val id = repository.getApplication(token).body()?.data?.id
        if (id.isNullOrBlank()) { applyError(conflict); return false }
        val response = repository.saveApplication(token, _uiState.value.applicationData.copy(id = id).forSave(), false)
        return if (response.isSuccessful && response.body()?.success == true) {
            response.body()?.data?.let { merge(it) }
            true
        } else {
            applyError(response); false
        }
    }

    /**
     * Submit the completed application.
     *
     * Checks every required step first and jumps to the first step that is
     * still incomplete instead of sending the request.
     */
    fun submitApplication(onSuccess: () -> Unit) {
        val firstIncomplete = incompleteSteps().firstOrNull()
        if (firstIncomplete != null) {
            // validateStep fills validationErrors for the step being shown, so its fields are
            // highlighted on arrival.
            validateStep(firstIncomplete)
            _uiState.value = _uiState.value.copy(currentStep = firstIncomplete)
            return
        }
        val d = _uiState.value.applicationData
        if (!d.hasPhoto || !d.hasFullLengthPhoto) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please upload both photographs before submitting.")
            return
        }
        if (!d.hasIdProof || !d.hasAgeProof) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please upload both documents before submitting.")
            return
        }
        if (d.auditionCity.isNullOrBlank()) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please choose your audition zone before submitting.")
            return
        }
        // All four consents must be ticked.
        if (d.consentInfo != true || d.consentTerms != true || d.consentPrivacy != true || d.consentMedia != true) {
            _uiState.value = _uiState.value.copy(errorMessage = "Please accept the eligibility declaration and the terms before submitting.")
            return
        }
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            try {
                val data = _uiState.value.applicationData.forSave()
                val r = repository.submitApplication(token, data)
                if (r.isSuccessful && r.body()?.success == true) {
                    r.body()?.data?.let { merge(it) }
                    onSuccess()
                } else applyError(r)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(errorMessage = networkMsg(e))
            } finally {
                _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }

    /** Which document slot is uploading right now (null = none). */
    private val _slotBusy = mutableStateOf<String?>(null)
    val slotBusy: State<String?> = _slotBusy

    /** Per-slot upload failures, keyed by slot. */
    private val _slotError = mutableStateOf<Map<String, String>>(emptyMap())
    val slotError: State<Map<String, String>> = _slotError

    fun clearSlotError(slot: String) { _slotError.value = _slotError.value - slot }

    /**
     * Upload a single document into its own slot.
     *
     * Unlike the batch uploads below, a failure here is contained to one slot:
     * `slotError` records it against the slot, the flags for other slots are
     * untouched, and [onDone] reports the outcome. The file part is built on IO.
     */
    fun uploadSlot(context: Context, slot: String, uri: Uri, onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            _slotBusy.value = slot
            _slotError.value = _slotError.value - slot
            try {
                if (_uiState.value.applicationData.id.isNullOrBlank()) {
                    // An upload needs a server id to attach to. With no id yet, the draft is
                    // created first. If the server rejects it (for example, name or DOB missing),
                    // only this slot shows an error and nothing is sent.
                    val saved = persistDraft()
                    if (!saved) {
                        _slotError.value = _slotError.value + (
                            slot to "Fill in your name and date of birth first — we need a draft to attach files to.")
                        onDone(false); return@launch
                    }
                }
                // The file part is built on Dispatchers.IO because reading the picked Uri through
                // the content resolver is blocking I/O. Back on the main dispatcher, the slot
                // string then picks the endpoint and its argument position.
                val part = when (val built = withContext(Dispatchers.IO) {
                    buildUploadSlot(context, slot, uri)
                }) {
                    is FileUtils.Result.Error -> {
                        _slotError.value = _slotError.value + (slot to built.message)
                        onDone(false); return@launch
                    }
                    is FileUtils.Result.Ok -> built.part
                }
                // Any slot other than "photo", "full_length_photo" or "id_proof" falls through to
                // the second argument of uploadDocuments. Callers must pass only the four known
                // slot names.
                val response = when (slot) {
                    "photo"           -> repository.uploadPhotos(token, part, null)
                    "full_length_photo" -> repository.uploadPhotos(token, null, part)
                    "id_proof"        -> repository.uploadDocuments(token, part, null)
                    else              -> repository.uploadDocuments(token, null, part)
                }
                if (response.isSuccessful && response.body()?.success == true) {
                    // Only OR the upload flags into local state so concurrent
                    // uploads don't clobber one another.
                    response.body()?.data?.let { d ->
                        with(_uiState.value.applicationData) {
                            _uiState.value = _uiState.value.copy(applicationData = copy(
                                hasPhoto = hasPhoto || d.hasPhoto,
                                hasFullLengthPhoto = hasFullLengthPhoto || d.hasFullLengthPhoto,
                                hasIdProof = hasIdProof || d.hasIdProof,
                                hasAgeProof = hasAgeProof || d.hasAgeProof,
                            ))
                        }
                    }
                    onDone(true)
                } else {
                    _slotError.value = _slotError.value + (
                        slot to ApiErrors.parse(response).message)
                    onDone(false)
                }
            } catch (e: Exception) {
                _slotError.value = _slotError.value + (slot to networkMsg(e))
                onDone(false)
            } finally {
                // The busy slot is a single value, so with overlapping slot uploads the first one
                // to finish clears it while the others are still running.
                _slotBusy.value = null
            }
        }
    }

    fun uploadPhotos(context: Context, profileUri: Uri?, fullUri: Uri?) = uploadFiles(
        context,
        listOf(profileUri to "photo", fullUri to "full_length_photo")
    ) { p, f -> repository.uploadPhotos(token, p, f) }

    fun uploadDocuments(context: Context, idUri: Uri?, ageUri: Uri?) = uploadFiles(
        context,
        listOf(idUri to "id_proof", ageUri to "age_proof")
    ) { a, b -> repository.uploadDocuments(token, a, b) }

    fun uploadVideo(context: Context, videoUri: Uri) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            try {
                // Video and batch uploads do not create a draft; they refuse when there is no id.
                // uploadSlot is the only path that creates one.
                if (_uiState.value.applicationData.id.isNullOrBlank()) {
                    _uiState.value = _uiState.value.copy(
                            errorMessage = "Please fill and save the application form before uploading your video.")
                    return@launch
                }
                // Build the multipart part off the main thread.
                val part = when (val built = withContext(Dispatchers.IO) {
                    buildUploadVideo(context, videoUri)
                }) {
                    is FileUtils.Result.Error -> {
                        _uiState.value = _uiState.value.copy(errorMessage = built.message); return@launch
                    }
                    is FileUtils.Result.Ok -> built.part
                }
                val r = repository.uploadVideo(token, part)
                if (r.isSuccessful && r.body()?.success == true) {
                    val d = r.body()?.data
                    // A missing body or missing data counts as false, which leaves the existing
                    // flag unchanged.
                    val flag = d?.hasIntroVideo == true
                    // Merge just the flag so other uploads cannot undo it.
                    _uiState.value = _uiState.value.copy(applicationData =
                        _uiState.value.applicationData.copy(
                            hasIntroVideo = _uiState.value.applicationData.hasIntroVideo || flag))
                } else applyError(r)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(errorMessage = networkMsg(e))
            } finally {
                _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }

    /**
     * Shared upload path for the photo and document endpoints, which differ
     * only in which multipart parts they take.
     */
    private fun uploadFiles(context: Context, parts: List<Pair<Uri?, String>>,
            call: suspend (MultipartBody.Part?, MultipartBody.Part?) -> Response<UploadResponse>) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isSaving = true, errorMessage = null)
            try {
                if (_uiState.value.applicationData.id.isNullOrBlank()) {
                    _uiState.value = _uiState.value.copy(errorMessage = "Please fill and save the application form before uploading files.")
                    return@launch
                }
                // Build the multipart parts off the main thread.
                val built = withContext(Dispatchers.IO) {
                    buildUploadFiles(parts, context)
                }
                val firstError = built.filterIsInstance<FileUtils.Result.Error>().firstOrNull()
                if (firstError != null) {
                    _uiState.value = _uiState.value.copy(errorMessage = firstError.message); return@launch
                }
                // Results stay positional: a null Uri keeps a null entry, so index 0 and index 1
                // still line up with the two endpoint arguments.
                val first = (built.getOrNull(0) as? FileUtils.Result.Ok)?.part
                val second = (built.getOrNull(1) as? FileUtils.Result.Ok)?.part
                if (first == null && second == null) {
                    _uiState.value = _uiState.value.copy(errorMessage = "Please choose a file to upload.")
                    return@launch
                }
                val r = call(first, second)
                if (r.isSuccessful && r.body()?.success == true) {
                    // Apply only the returned upload flags onto the local
                    // state instead of overwriting the whole form.
                    r.body()?.data?.let { d ->
                        _uiState.value = _uiState.value.copy(applicationData = _uiState.value.applicationData.copy(
                            hasPhoto = _uiState.value.applicationData.hasPhoto || d.hasPhoto,
                            hasFullLengthPhoto = _uiState.value.applicationData.hasFullLengthPhoto || d.hasFullLengthPhoto,
                            hasIdProof = _uiState.value.applicationData.hasIdProof || d.hasIdProof,
                            hasAgeProof = _uiState.value.applicationData.hasAgeProof || d.hasAgeProof))
                    }
                } else applyError(r)
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(errorMessage = networkMsg(e))
            } finally {
                _uiState.value = _uiState.value.copy(isSaving = false)
            }
        }
    }

    // ── Merging & error mapping ─────────────────────────────────────────────

    /**
     * Adopt the server's application without discarding the local WhatsApp
     * number, consents or audition city when the server returns none.
     */
    private fun merge(server: ApplicationData) {
        val local = _uiState.value.applicationData
        val normalisedServer = server.normalised()
        // The copy starts from normalisedServer, but the kept-local fallbacks read the raw server fields.
        // withPending then fills any consent or audition city still missing from the eligibility
        // answers.
        _uiState.value = _uiState.value.copy(applicationData = withPending(normalisedServer.copy(
            whatsapp     = server.whatsapp ?: local.whatsapp,
            consentInfo  = server.consentInfo ?: local.consentInfo,
            consentTerms = server.consentTerms ?: local.consentTerms,
            consentPrivacy = server.consentPrivacy ?: local.consentPrivacy,
            consentMedia = server.consentMedia ?: local.consentMedia,
            auditionCity = server.auditionCity?.takeIf { it.isNotBlank() } ?: local.auditionCity,
        )))
    }

    private fun stepForField(key: String): Int? = when (key) {
        "fullName", "dob" -> STEP_PERSONAL
        "mobile", "email", "state", "address", "city", "district", "pincode", "whatsapp" -> STEP_CONTACT
        "height", "languages", "profession", "talent" -> STEP_PROFILE
        "education" -> STEP_EDUCATION
        "bio", "whyParticipate" -> STEP_ABOUT
        "photo", "full_length_photo", "id_proof", "age_proof" -> STEP_MEDIA
        "consentInfo", "consentTerms", "consentPrivacy", "consentMedia", "auditionCity" -> STEP_REVIEW
        else -> null
    }

    /**
     * Backend field names mapped to the form's camelCase keys, so a rejected
     * field can be raised on the step that owns it.
     */
    private val fieldKeyMap = mapOf(
        "full_name" to "fullName", "pincode" to "pincode", "height_cm" to "height",
        "why_participate" to "whyParticipate", "consent_info" to "consentInfo",
        "consent_terms" to "consentTerms", "consent_privacy" to "consentPrivacy",
        "consent_media" to "consentMedia", "audition_city" to "auditionCity")

    private fun applyError(r: Response<*>) {
        val err = ApiErrors.parse(r)
        // Backend names missing from fieldKeyMap pass through unchanged. They match stepForField
        // only when the backend already uses the form's key.
        val remapped = err.fields.mapKeys { fieldKeyMap[it.key] ?: it.key }
        // ZONE_FULL is checked before field mapping, so a full zone never moves the stepper or
        // replaces validationErrors. Other 409s go through the normal path.
        if (r.code() == 409 && err.code.equals("ZONE_FULL", ignoreCase = true)) {
            // The candidate just picks another zone.
            _uiState.value = _uiState.value.copy(
                errorMessage = "Registrations for this audition zone are full. Please choose another zone."
            )
            return
        }
        // The first remapped key that belongs to a known step decides the step to show. Keys with
        // no step still end up in validationErrors, but they never move navigation.
        val offendingField = remapped.keys.firstOrNull { stepForField(it) != null }
        val step = offendingField?.let { stepForField(it) }
        // Append the field's remark only when it lives on another step.
        val message = when {
            remapped.isEmpty() -> err.message
            // When the failing field is on the current step, its inline error already shows the
            // remark. Appending the remark here is needed only when the user is moved to another
            // step. For example, "Invalid request — Enter a valid PIN" when a pincode error
            // arrives while the user is on step 5.
            step != null && step != _uiState.value.currentStep ->
                err.message + " — " + (remapped[offendingField] ?: "")
            else -> err.message
        }
        _uiState.value = _uiState.value.copy(
            currentStep = step ?: _uiState.value.currentStep,
            validationErrors = if (remapped.isNotEmpty()) remapped else _uiState.value.validationErrors,
            errorMessage = message,
        )
    }

    private fun networkMsg(e: Exception): String =
        "Network problem — check your connection and try again."
}
