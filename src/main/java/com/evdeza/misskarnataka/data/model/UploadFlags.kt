/*
 * Gson model of five booleans reporting which uploads are present, read from snake_case JSON keys.
 */
package com.evdeza.misskarnataka.data.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a missing JSON key leaves that flag false.
 */
data class UploadFlags(
    @SerializedName("has_photo")            val hasPhoto: Boolean = false,
    @SerializedName("has_full_length_photo") val hasFullLengthPhoto: Boolean = false,
    @SerializedName("has_id_proof")         val hasIdProof: Boolean = false,
    @SerializedName("has_age_proof")        val hasAgeProof: Boolean = false,
    @SerializedName("has_intro_video")      val hasIntroVideo: Boolean = false
)
