/*
 * Models one applicant's registration record, read from and written to JSON through Gson, with the
 * snake_case keys mapped onto camelCase properties. Most fields are nullable strings that default
 * to null, while the has_* document flags and is_verified default to false. The status decides
 * whether the record can still be edited. Both copy helpers reduce height to a plain positive
 * number, and forSave also clears the fields the server manages.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so the class can be built with no arguments and callers set only
 * the fields they know.
 */
data class ApplicationData(
    val id: String?=null,
    @SerializedName("registration_id") val registrationId: String? = null,
    @SerializedName("full_name") val fullName: String? = null,
    val dob: String? = null,
    val mobile: String? = null,
    val whatsapp: String? = null,
    val email: String? = null,
    val address: String? = null,
    val city: String? = null,
    val district: String? = null,
    val state: String? = null,
    val pincode: String? = null,
    val education: String? = null,
    val profession: String? = null,
    val languages: String? = null,
    @SerializedName("height_cm") val height: String? = null,
    val bio: String? = null,
    val talent: String? = null,
    @SerializedName("why_participate") val whyParticipate: String? = null,
    val instagram: String? = null,
    val facebook: String? = null,
    @SerializedName("intro_video_url") val introVideoUrl: String? = null,
    @SerializedName("audition_city") val auditionCity: String? = null,
    @SerializedName("audition_zone") val auditionZone: String? = null,
    @SerializedName("consent_info") val consentInfo: Boolean? = null,
    @SerializedName("consent_terms") val consentTerms: Boolean? = null,
    @SerializedName("consent_privacy") val consentPrivacy: Boolean? = null,
    @SerializedName("consent_media") val consentMedia: Boolean? = null,
    @SerializedName("eligibility_accepted") val eligibilityAccepted: Boolean? = null,
    @SerializedName("terms_accepted") val termsAccepted: Boolean? = null,
    @SerializedName("terms_version") val termsVersion: String? = null,
    @SerializedName("terms_accepted_at") val termsAcceptedAt: String? = null,
    @SerializedName("active_season") val activeSeason: String? = null,
    @SerializedName("has_photo") val hasPhoto: Boolean = false,
    @SerializedName("has_full_length_photo") val hasFullLengthPhoto: Boolean = false,
    @SerializedName("has_id_proof") val hasIdProof: Boolean = false,
    @SerializedName("has_age_proof") val hasAgeProof: Boolean = false,
    @SerializedName("has_intro_video") val hasIntroVideo: Boolean = false,
    val status: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("payment_status") val paymentStatus: String? = null,
    val amount: Int? = null,
    val currency: String? = null,
    @SerializedName("submitted_at") val submittedAt: String? = null,
    val action: String? = null
) {
    // This is true when status is null, empty or only whitespace, or when it exactly equals one of
    // the three listed values. The match is case-sensitive, so "draft" or "Submitted" yields
    // false.
    val isEditable: Boolean
        get() = status.isNullOrBlank() ||
                status in listOf("Draft", "Documents Required", "Documents Pending")

    /** Returns a copy with server-managed fields cleared and the height reduced to its digits. */
    fun forSave() = copy(
        registrationId = null,
        height = height?.filter { it.isDigit() }?.toIntOrNull()?.takeIf { it > 0 }?.toString(),
        auditionZone = null,
        eligibilityAccepted = null,
        termsAccepted = null,
        termsVersion = null,
        termsAcceptedAt = null,
        activeSeason = null,
        status = null,
        paymentStatus = null,
        amount = null,
        currency = null,
        submittedAt = null
    )

    // Unlike forSave, this keeps every other field. Height " 165 cm" becomes "165", while "0",
    // "abc" or a digit string too long for an Int becomes null.
    fun normalised() = copy(
        height = height?.filter { it.isDigit() }?.toIntOrNull()?.takeIf { it > 0 }?.toString()
    )
}
