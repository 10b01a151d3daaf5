/*
 * Exercises ApplicationViewModel directly against BackendStub with a guest token. It covers local
 * validation per step, a stale create retried as an update, server field errors routed to their
 * step, and a full audition zone. Each form comes from form(), which waits until loading ends and
 * the config is present. Tests then drive it with next(), which edits, presses Next and returns
 * the state once saving has ended.
 */
package com.evdeza.misskarnataka

import androidx.test.core.app.ApplicationProvider
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.network.GuestSession
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.viewmodel.ApplicationViewModel
import com.evdeza.misskarnataka.viewmodel.PendingApplyAnswers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** ApplicationViewModel's rules on the stand-in: per-step validation, the 409 retry, server field errors, ZONE_FULL. */
@RunWith(RobolectricTestRunner::class)
class ApplicationRulesTest {
    @get:Rule val env = TestSupport.rule()
    /**
     * Fetched on first use inside the test, after the env rule has started, and reused for every
     * form the test builds.
     */
    private val token by lazy { runBlocking { GuestSession.ensureToken(ApplicationProvider.getApplicationContext())!! } }
    private val today = LocalDate.now()
    /**
     * The non-GET requests to the application endpoint, as BackendStub logs them with the method
     * first, e.g. "POST …".
     */
    private fun saves() = BackendStub.requests().filter { it.endsWith("/mk/mobile/application") && !it.startsWith("GET") }
    /**
     * A valid step-1 answer: the given name and a date of birth 20 years back.
     */
    private fun personal(d: ApplicationData, name: String = "Asha Rao") = d.copy(fullName = name, dob = "${today.minusYears(20)}")

    /** The form's ViewModel as the screens build it, loaded with the application and the config. */
    private fun form(pending: PendingApplyAnswers = PendingApplyAnswers()) =
        ApplicationViewModel(ApplicationRepository(RetrofitClient.apiService), token, pending).also { vm ->
            TestSupport.waitUntil { !vm.uiState.value.isLoading && vm.config.value != null }
        }

    /** Edits the form on [step] and presses Next; the state once any save has ended. */
    private fun ApplicationViewModel.next(step: Int? = null, edit: (ApplicationData) -> ApplicationData = { it }) = run {
        // Jumping to a step lets a test check that step alone; null keeps the current step.
        step?.let { goToStep(it) }
        updateField(edit)
        nextStep()
        TestSupport.waitUntil { !uiState.value.isSaving }
        uiState.value
    }

    @Test
    fun eachStepRefusesBadValuesBeforeSaving() {
        val vm = form()
        fun errors(step: Int, edit: (ApplicationData) -> ApplicationData) =
            vm.next(step, edit).also { assertEquals(step, it.currentStep) }.validationErrors
        // personal(it) fills the name, so the date format is the only error.
        assertEquals(mapOf("dob" to "Use format YYYY-MM-DD"), errors(1) { personal(it).copy(dob = "07/05/2004") })
        // One day short of 18 is refused.
        assertEquals("You must be at least 18 years old", errors(1) { it.copy(dob = "${today.minusYears(18).plusDays(1)}") }["dob"])
        // Turning 25 today is refused.
        assertEquals("You must be 24 years or younger", errors(1) { it.copy(dob = "${today.minusYears(25)}") }["dob"])
        // A mobile starting with 5 and a five-digit PIN are both refused, while the other fields
        // pass.
        assertEquals(setOf("mobile", "pincode"), errors(2) { it.copy(mobile = "5876543210", email = "asha@example.in",
            address = "12 MG Road", city = "Mysuru", district = "Mysuru", state = "Karnataka", pincode = "57000") }.keys)
        assertEquals(mapOf("height" to "Enter height in cm (120–220)"), errors(3) { it.copy(height = "5.6", languages = "Kannada") })
        // None of the refusals above reached the server.
        assertEquals(emptyList<String>(), saves())
        // The band's edges are inside it: 18 today, 24 until the day before the 25th birthday.
        assertEquals(2, vm.next(1) { it.copy(dob = "${today.minusYears(18)}") }.currentStep)
        assertEquals(2, vm.next(1) { it.copy(dob = "${today.minusYears(25).plusDays(1)}") }.currentStep)
        // With no step given, next continues from the step already reached, here 2.
        assertEquals(3, vm.next { it.copy(mobile = "9876543210", pincode = "570001") }.currentStep)
        assertEquals(4, vm.next { it.copy(height = "165 cm") }.currentStep)
        // "165 cm" reaches the server as the number alone.
        assertEquals("165", BackendStub.application()!!["height_cm"].asString)
    }

    @Test
    fun aCreateRefusedAsExistingIsRetriedAsAnUpdateOfTheForm() {
        val stale = form()   // opened before the application existed: it has no id
        // A second form creates the application, so the server now has one.
        form().next { personal(it) }
        val id = BackendStub.application()!!["id"].asString
        // The stale form's create is refused as existing. It must retry as an update and end on
        // step 2 with no error and the server's id.
        val s = stale.next { personal(it, "Asha Rani Rao") }
        assertEquals(listOf(2, null, id), listOf(s.currentStep, s.errorMessage, s.applicationData.id))
        assertEquals("Asha Rani Rao", BackendStub.application()!!["full_name"].asString)
        // The first form's create, then the stale create, then the stale form's PATCH retry.
        assertEquals(listOf("POST", "POST", "PATCH"), saves().map { it.substringBefore(' ') })
    }

    @Test
    fun serverFieldErrorsAreRaisedOnTheirStepWithTheirRemark() {
        val vm = form()
        listOf(
            Triple(ApplicationData(pincode = "5700"), 2, "pincode" to "PIN code must be exactly 6 digits"),
            Triple(ApplicationData(height = "300"), 3, "height" to "Height must be 120–220 cm"),
            Triple(ApplicationData(auditionCity = "Ooty"), 7, "auditionCity" to "Choose one of the listed audition zones"),
        ).forEach { (sent, step, field) ->
            val s = vm.next(1) { personal(sent) }
            // The state moves to the step that owns the field and holds only that field's remark.
            assertEquals(listOf(step, mapOf(field)), listOf(s.currentStep, s.validationErrors))
            // The banner joins the server's general message and the field's remark with an em
            // dash.
            assertEquals("Please correct the highlighted fields. — ${field.second}", s.errorMessage)
        }
        // Every attempt was refused, so nothing was created.
        assertNull(BackendStub.application())
    }

    @Test
    fun aZoneThatFilledUpAsksForAnotherZone() {
        // From now on BackendStub refuses registrations for Mysuru.
        BackendStub.setZoneFull("Mysuru")
        // The pending answers carry two true flags and Mysuru, so the first save sends the full
        // zone.
        val s = form(PendingApplyAnswers(true, true, "Mysuru")).next { personal(it) }
        assertEquals("Registrations for this audition zone are full. Please choose another zone.", s.errorMessage)
        // The form stays on step 1 with no field errors, because the zone problem appears only as
        // the message.
        assertEquals(listOf(1, emptyMap<String, String>()), listOf(s.currentStep, s.validationErrors))
        assertNull(BackendStub.application())
    }
}
