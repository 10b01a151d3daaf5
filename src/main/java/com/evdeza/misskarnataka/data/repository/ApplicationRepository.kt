package com.evdeza.misskarnataka.data.repository

import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.model.ApplicationResponse
import com.evdeza.misskarnataka.data.model.UploadResponse
import com.evdeza.misskarnataka.data.network.ApiService
import okhttp3.MultipartBody
import retrofit2.Response

/**
 * Every authenticated call sends the raw token prefixed with "Bearer "; callers pass the token
 * without that prefix.
 */
class ApplicationRepository(private val apiService: ApiService) {

    // ── Application ──────────────────────────────────────────────────────────

    suspend fun getApplication(token: String): Response<ApplicationResponse> =
        apiService.getApplication("Bearer $token")

    /**
     * Creates a new application, or updates an existing one.
     * isNew = true when no application existed before.
     */
    suspend fun saveApplication(
        token: String,
        data: ApplicationData,
        isNew: Boolean
    ): Response<ApplicationResponse> =
        if (isNew) apiService.createApplication("Bearer $token", data)
        else apiService.updateApplication("Bearer $token", data)

    /**
     * Sends the given pre-form answers as an update to the existing application.
     * Returns false rather than throwing if the token is blank, there is no
     * application yet (or it has no id), or any request fails.
     */
    suspend fun patchPreFormAnswers(token: String, patch: ApplicationData): Boolean {
        if (token.isBlank()) return false
        // Network or parse exceptions from either call become false via getOrDefault.
        return runCatching {
            // Only ever update an existing application, never create one.
            val response = getApplication(token)
            // A null body, null data or blank id all count as no application.
            val exists = response.body()?.data?.id?.isNotBlank() == true
            // This returns from patchPreFormAnswers itself, not just the runCatching block, so a
            // missing or blank id skips the update entirely.
            if (!exists) return false
            val updated = apiService.updateApplication("Bearer $token", patch)
            // Both an HTTP success code and success == true in the body are required; a 2xx with a
            // false or missing flag still counts as failure.
            updated.isSuccessful && updated.body()?.success == true
        }.getOrDefault(false)
    }

    /**
     * Submit application: updates with action=submit.
     */
    suspend fun submitApplication(
        token: String,
        data: ApplicationData
    ): Response<ApplicationResponse> =
        apiService.updateApplication(
            "Bearer $token",
            data.copy(action = "submit")
        )

    // ── Uploads ──────────────────────────────────────────────────────────────

    suspend fun uploadPhotos(
        token: String,
        photo: MultipartBody.Part?,
        fullLengthPhoto: MultipartBody.Part?
    ): Response<UploadResponse> =
        apiService.uploadPhotos("Bearer $token", photo, fullLengthPhoto)

    /**
     * Either proof may be null, so a single slot can be uploaded alone.
     */
    suspend fun uploadDocuments(
        token: String,
        idProof: MultipartBody.Part?,
        ageProof: MultipartBody.Part?
    ): Response<UploadResponse> =
        apiService.uploadDocuments("Bearer $token", idProof, ageProof)

    /**
     * The video goes in a separate request from the photos and documents.
     */
    suspend fun uploadVideo(
        token: String,
        introVideo: MultipartBody.Part
    ): Response<UploadResponse> =
        apiService.uploadVideo("Bearer $token", introVideo)
}
