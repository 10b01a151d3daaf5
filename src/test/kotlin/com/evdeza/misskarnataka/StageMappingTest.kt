/*
 * A table test of applicationStage over the status and payment words from the server. With no
 * profile, or a profile without an application, the stage is STARTED. Editable statuses, including
 * a null status, give DRAFT. A submitted application moves to PAID only when payment reads "paid"
 * or "SUCCESS". Review and shortlist statuses win over payment, and refusal words never count as a
 * shortlist.
 */
package com.evdeza.misskarnataka

import com.evdeza.misskarnataka.data.model.ApplicationSummary
import com.evdeza.misskarnataka.data.model.ContestantProfile
import com.evdeza.misskarnataka.ui.components.ApplicationStage
import com.evdeza.misskarnataka.ui.components.ApplicationStage.DRAFT
import com.evdeza.misskarnataka.ui.components.ApplicationStage.PAID
import com.evdeza.misskarnataka.ui.components.ApplicationStage.REVIEW
import com.evdeza.misskarnataka.ui.components.ApplicationStage.SHORTLISTED
import com.evdeza.misskarnataka.ui.components.ApplicationStage.STARTED
import com.evdeza.misskarnataka.ui.components.ApplicationStage.SUBMITTED
import com.evdeza.misskarnataka.ui.components.applicationStage
import org.junit.Assert.assertEquals
import org.junit.Test

/** applicationStage: the journey's node from the profile's status and payment, as the server words them. */
class StageMappingTest {

    /**
     * The profile carries only the application summary. The payment status defaults to null, as if
     * the server sent none.
     */
    private fun stage(status: String?, payment: String? = null): ApplicationStage =
        applicationStage(ContestantProfile(application = ApplicationSummary(status = status, paymentStatus = payment)))

    @Test
    fun statusAndPaymentGiveTheJourneyStage() {
        assertEquals(STARTED, applicationStage(null))
        // A profile whose application is null is STARTED, the same as no profile at all.
        assertEquals(STARTED, applicationStage(ContestantProfile(email = "a@b.in")))
        assertEquals(DRAFT, stage("Draft"))
        // An application with no status is already DRAFT, not STARTED.
        assertEquals(DRAFT, stage(null))
        assertEquals(DRAFT, stage("Documents Required"))
        assertEquals(SUBMITTED, stage("Submitted", "unpaid"))
        // A screenshot awaiting confirmation is not a paid fee.
        assertEquals(SUBMITTED, stage("Submitted", "pending_verification"))
        // With no payment status, "Pending Payment" still counts as SUBMITTED.
        assertEquals(SUBMITTED, stage("Pending Payment"))
        assertEquals(PAID, stage("Submitted", "paid"))
        assertEquals(PAID, stage("Submitted", "SUCCESS"))
        // The review and shortlist words outrank the payment.
        assertEquals(REVIEW, stage("Under Review", "paid"))
        assertEquals(SHORTLISTED, stage("Shortlisted", "paid"))
        // "Selected" is SHORTLISTED even with no payment recorded.
        assertEquals(SHORTLISTED, stage("Selected"))
        // A negative outcome is no shortlist.
        assertEquals(PAID, stage("Not approved", "paid"))
        assertEquals(PAID, stage("Not selected", "paid"))
        assertEquals(PAID, stage("Disapproved", "paid"))
    }
}
