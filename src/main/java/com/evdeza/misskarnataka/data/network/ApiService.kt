/*
 * Declares the backend's HTTP calls for Retrofit: each suspend method makes one request and
 * returns the raw Response without throwing on error status. Callers therefore check isSuccessful
 * themselves and, on failure, can hand the response to ApiErrors.parse or ApiErrors.isAuthExpired.
 * Most calls take the Authorization header as an explicit argument, while guestAuth, requestOtp,
 * verifyOtp and the zones, config and banners reads send none. GuestSession calls guestAuth to
 * mint a device token when none is stored, then saves it for the header-bearing calls.
 */
package com.evdeza.misskarnataka.data.network

import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.model.ApplicationResponse
import com.evdeza.misskarnataka.data.model.AuditionResponse
import com.evdeza.misskarnataka.data.model.BannersResponse
import com.evdeza.misskarnataka.data.model.ConfigResponse
import com.evdeza.misskarnataka.data.model.GuestAuthRequest
import com.evdeza.misskarnataka.data.model.NotificationsResponse
import com.evdeza.misskarnataka.data.model.OtpRequest
import com.evdeza.misskarnataka.data.model.OtpVerifyRequest
import com.evdeza.misskarnataka.data.model.PaymentLinkResponse
import com.evdeza.misskarnataka.data.model.PaymentStatusResponse
import com.evdeza.misskarnataka.data.model.ProfileResponse
import com.evdeza.misskarnataka.data.model.ReceiptLinkResponse
import com.evdeza.misskarnataka.data.model.RefreshResponse
import com.evdeza.misskarnataka.data.model.RequestOtpResponse
import com.evdeza.misskarnataka.data.model.SendSupportMessageRequest
import com.evdeza.misskarnataka.data.model.SendSupportMessageResponse
import com.evdeza.misskarnataka.data.model.SupportMessagesResponse
import com.evdeza.misskarnataka.data.model.UploadResponse
import com.evdeza.misskarnataka.data.model.VerifyOtpResponse
import com.evdeza.misskarnataka.data.model.ZonesResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths have no leading slash, so Retrofit appends them to the base URL's own path. A leading
 * slash would replace that path, dropping segments such as the /mk/ prefix seen in AppConfig.
 */
interface ApiService {

    // ==================== DEVICE AUTH (OTP-free) ====================

    @POST("auth/guest")
    suspend fun guestAuth(@Body request: GuestAuthRequest): Response<VerifyOtpResponse>

    /**
     * Every Authorization parameter here is sent exactly as passed, so any scheme prefix the
     * server expects must already be part of the string the caller builds.
     */
    @POST("auth/refresh")
    suspend fun refreshToken(@Header("Authorization") token: String): Response<RefreshResponse>

    // ==================== AUTH ====================

    @POST("auth/logout")
    suspend fun logout(@Header("Authorization") token: String): Response<Unit>

    /**
     * The OTP flow runs in two steps: this request first, then verifyOtp with the code the user
     * received.
     */
    @POST("auth/request-otp")
    suspend fun requestOtp(@Body request: OtpRequest): Response<RequestOtpResponse>

    /**
     * This call shares VerifyOtpResponse with guestAuth, so both sign-in routes return the same
     * body shape, with the token at data.token where GuestSession reads it.
     */
    @POST("auth/verify-otp")
    suspend fun verifyOtp(@Body request: OtpVerifyRequest): Response<VerifyOtpResponse>

    // ==================== PROFILE ====================

    @GET("me")
    suspend fun getProfile(
        @Header("Authorization") token: String
    ): Response<ProfileResponse>

    // ==================== APPLICATION ====================

    @POST("application")
    suspend fun createApplication(
        @Header("Authorization") token: String,
        @Body data: ApplicationData
    ): Response<ApplicationResponse>

    /**
     * The same path serves create, read and update, and only the HTTP method chooses between them.
     */
    @GET("application")
    suspend fun getApplication(
        @Header("Authorization") token: String
    ): Response<ApplicationResponse>

    /**
     * PATCH sends a whole ApplicationData, the same type used for creation.
     */
    @PATCH("application")
    suspend fun updateApplication(
        @Header("Authorization") token: String,
        @Body data: ApplicationData
    ): Response<ApplicationResponse>

    // ==================== MEDIA UPLOADS ====================

    @Multipart
    @POST("application/photos")
    suspend fun uploadPhotos(
        @Header("Authorization") token: String,
        @Part photo: MultipartBody.Part?,
        @Part fullLengthPhoto: MultipartBody.Part?
    ): Response<UploadResponse>

    /**
     * Unlike the photo and document uploads, the single part here is non-null, so every video
     * request carries a file.
     */
    @Multipart
    @POST("application/video")
    suspend fun uploadVideo(
        @Header("Authorization") token: String,
        @Part introVideo: MultipartBody.Part
    ): Response<UploadResponse>

    /**
     * Either part may be null: a single-slot upload sends one document alone.
     */
    @Multipart
    @POST("application/documents")
    suspend fun uploadDocuments(
        @Header("Authorization") token: String,
        @Part idProof: MultipartBody.Part?,
        @Part ageProof: MultipartBody.Part?
    ): Response<UploadResponse>

    // ==================== PAYMENT ====================

    @GET("payment")
    suspend fun getPayment(
        @Header("Authorization") token: String
    ): Response<PaymentStatusResponse>

    /**
     * This call has no request body, so the server derives the payment link from the token alone;
     * createReceiptLink works the same way.
     */
    @POST("payment/link")
    suspend fun createPaymentLink(
        @Header("Authorization") token: String
    ): Response<PaymentLinkResponse>

    /**
     * Returns a ReceiptLinkResponse, a different type from the payment link response above.
     */
    @POST("payment/receipt-link")
    suspend fun createReceiptLink(
        @Header("Authorization") token: String
    ): Response<ReceiptLinkResponse>

    // ==================== SUPPORT MESSAGES ====================

    @GET("support/messages")
    suspend fun getSupportMessages(
        @Header("Authorization") token: String,
        @Query("limit") limit: Int = 50,
        @Query("before") before: String? = null
    ): Response<SupportMessagesResponse>

    /**
     * Shares its path with sendSupportMessageWithAttachment, and the server tells the two apart by
     * content type. This one sends a JSON body, while the attachment variant sends multipart form
     * parts.
     */
    @POST("support/messages")
    suspend fun sendSupportMessage(
        @Header("Authorization") token: String,
        @Body request: SendSupportMessageRequest
    ): Response<SendSupportMessageResponse>

    /** Send a message with an attachment as multipart/form-data. */
    @Multipart
    @POST("support/messages")
    suspend fun sendSupportMessageWithAttachment(
        @Header("Authorization") token: String,
        @Part("body") body: RequestBody,
        @Part attachment: MultipartBody.Part
    ): Response<SendSupportMessageResponse>

    /**
     * A Response of Unit discards any success body, so callers can act only on the status code;
     * markNotificationRead and logout behave the same way.
     */
    @PATCH("support/messages/read")
    suspend fun markSupportMessagesRead(
        @Header("Authorization") token: String
    ): Response<Unit>

    // ==================== DATA / CONFIG ====================

    @GET("zones")
    suspend fun getZones(): Response<ZonesResponse>

    /**
     * Like getZones and getBanners, this call needs no token, so it works before any guest or OTP
     * session exists.
     */
    @GET("config")
    suspend fun getAppConfig(): Response<ConfigResponse>

    @GET("banners")
    suspend fun getBanners(): Response<BannersResponse>

    // ==================== NOTIFICATIONS ====================

    @GET("notifications")
    suspend fun getNotifications(
        @Header("Authorization") token: String
    ): Response<NotificationsResponse>

    /**
     * Retrofit URL-encodes the id by default before substituting it into the path, so a slash
     * inside an id cannot split the route.
     */
    @PATCH("notifications/{id}/read")
    suspend fun markNotificationRead(
        @Header("Authorization") token: String,
        @Path("id") id: String
    ): Response<Unit>

    // ==================== AUDITION ====================

    @GET("audition")
    suspend fun getAudition(
        @Header("Authorization") token: String
    ): Response<AuditionResponse>
}
