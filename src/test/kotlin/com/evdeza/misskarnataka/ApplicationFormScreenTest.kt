/*
 * Drives the application form in MainActivity against BackendStub. The first test checks that step
 * 1 blocks an underage date of birth without saving, and that each accepted Next stores the draft
 * on the server. The second test prepares a full draft, uploads, consents and zone outside the UI,
 * then submits from Review. The helpers wait up to 10 seconds for text or an enabled clickable
 * node before acting.
 */
package com.evdeza.misskarnataka

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.evdeza.misskarnataka.data.local.ApplyPrefs
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** J9: step 1 validates, each Next saves the draft, Submit sends a complete application. */
@RunWith(RobolectricTestRunner::class)
class ApplicationFormScreenTest {
    /**
     * Order 0 makes TestSupport's rule the outer one, so its setup is in place before the compose
     * rule starts the activity.
     */
    @get:Rule(order = 0) val env = TestSupport.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A date twenty years back lies inside the accepted age band on whatever day the test runs.
     */
    private val dob = LocalDate.now().minusYears(20).toString()

    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Targets the editable node carrying the label and replaces its text, so a second call
     * overwrites the earlier date.
     */
    private fun type(label: String, text: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(text)
    private fun tap(text: String) { // the first enabled clickable node showing [text], once there is one
        val m = hasText(text) and hasClickAction() and isEnabled()
        rule.waitUntil(10_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        // When several enabled nodes match, the first one is clicked.
        rule.onAllNodes(m).onFirst().performClick()
    }

    @Test fun wrongDobShowsItsErrorAndEachNextSavesTheDraft() {
        tap("Begin your journey"); tap("Apply"); see("Step 1 of 7")
        type("Full name", "Asha Rao")
        // This makes the applicant twelve years old, so Next must fail validation.
        type("Date of birth", LocalDate.now().minusYears(12).toString())
        tap("Next")
        see("You must be at least 18 years old")
        // A refused step sends nothing, so no application exists on the server yet.
        assertNull(BackendStub.application())

        type("Date of birth", dob); tap("Next"); see("Step 2 of 7")
        // The first accepted Next created the draft with the step-1 fields.
        assertEquals("Asha Rao", BackendStub.application()!!["full_name"].asString)
        listOf("Mobile" to "9876543210", "Email" to "a@b.in", "Address" to "MG Road", "City" to "Mysuru", "District" to "Mysuru",
            "State" to "Karnataka", "PIN code" to "570001").forEach { (l, v) -> type(l, v) }
        tap("Next"); see("Step 3 of 7")
        assertEquals("9876543210", BackendStub.application()!!["mobile"].asString)
    }

    @Test fun submitWithUploadsConsentsAndZoneOpensSuccess() {
        tap("Begin your journey")
        see("Apply")
        // A draft filled earlier, the four files sent through the app's repository, and what the
        // eligibility, terms and zone screens store.
        val repo = ApplicationRepository(RetrofitClient.apiService)
        val t = SessionManager(rule.activity).getToken()!!
        // A small image/jpeg form part, named after its field.
        fun part(n: String) = MultipartBody.Part.createFormData(n, "$n.jpg", byteArrayOf(-1, -40, 1).toRequestBody("image/jpeg".toMediaType()))
        runBlocking {
            // The last argument is the isNew flag, so the repository creates the application.
            assertTrue(repo.saveApplication(t, ApplicationData(fullName = "Asha", dob = dob, mobile = "9876543210", email = "a@b.in",
                address = "MG Road", city = "Mysuru", district = "Mysuru", state = "Karnataka", pincode = "570001", height = "165",
                languages = "Kannada", education = "B.Com", bio = "Dancer", whyParticipate = "To grow"), true).isSuccessful)
            repo.uploadPhotos(t, part("photo"), part("full_length_photo"))
            repo.uploadDocuments(t, part("id_proof"), part("age_proof"))
        }
        // The submitted record must take its consents and audition city from these stored answers,
        // as the last assertions check.
        ApplyPrefs.setAccepted(rule.activity, eligibility = true, terms = true, version = "2025.1")
        ApplyPrefs.setAuditionCity(rule.activity, "Mysuru")

        tap("Apply"); see("Step 1 of 7")
        // Scrolls the step control into view before clicking it, unlike tap, which clicks the
        // first matching node.
        rule.onNode(hasText("Review") and hasClickAction()).performScrollTo().performClick() // the stepper
        // The review step shows the stored audition city.
        see("Mysuru")
        tap("Submit application")
        see("Application submitted")
        val app = BackendStub.application()!!
        // Both values are compared as one pair, so a failure shows both.
        assertEquals("Submitted" to "Mysuru", app["status"].asString to app["audition_city"].asString)
        assertTrue(app["consent_info"].asBoolean && app["consent_terms"].asBoolean)
    }
}
