/*
 * Passes contestant reads through to ApiService. Token-taking methods prefix the raw token with
 * "Bearer ", so a blank token becomes "Bearer ". Each method returns the Retrofit Response
 * unchanged and leaves success checks, error bodies and exceptions to the caller.
 */
package com.evdeza.misskarnataka.data.repository

import com.evdeza.misskarnataka.data.model.ApplicationResponse
import com.evdeza.misskarnataka.data.model.AuditionResponse
import com.evdeza.misskarnataka.data.model.ConfigResponse
import com.evdeza.misskarnataka.data.model.NotificationsResponse
import com.evdeza.misskarnataka.data.model.ProfileResponse
import com.evdeza.misskarnataka.data.model.SupportMessagesResponse
import com.evdeza.misskarnataka.data.model.ZonesResponse
import com.evdeza.misskarnataka.data.network.ApiService
import retrofit2.Response

class ContestantRepository(private val apiService: ApiService) {

    suspend fun getProfile(token: String): Response<ProfileResponse> =
        apiService.getProfile("Bearer $token")

    /**
     * Calls the same getApplication endpoint as ApplicationRepository.getApplication, so both give
     * the same ApplicationResponse.
     */
    suspend fun getApplicationDetails(token: String): Response<ApplicationResponse> =
        apiService.getApplication("Bearer $token")

    suspend fun getNotifications(token: String): Response<NotificationsResponse> =
        apiService.getNotifications("Bearer $token")

    /**
     * The id goes to ApiService unchecked, and Response<Unit> has no body to read, so callers
     * check only the status.
     */
    suspend fun markNotificationRead(token: String, id: String): Response<Unit> =
        apiService.markNotificationRead("Bearer $token", id)

    suspend fun getAudition(token: String): Response<AuditionResponse> =
        apiService.getAudition("Bearer $token")

    suspend fun getSupportMessages(token: String): Response<SupportMessagesResponse> =
        apiService.getSupportMessages("Bearer $token")

    /**
     * Takes no token, so no Bearer header is built here, unlike the methods above; getZones works
     * the same way.
     */
    suspend fun getAppConfig(): Response<ConfigResponse> =
        apiService.getAppConfig()

    suspend fun getZones(): Response<ZonesResponse> =
        apiService.getZones()
}
