package com.evdeza.misskarnataka.data.network

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** Maps a Retrofit error [Response]'s JSON body to its `error` message, if any. */
internal fun Response<*>.serverError(): String? = runCatching {
    // The body stream can be read only once, so this consumes it; any read or parse failure yields
    // null instead of throwing.
    errorBody()?.string()
        ?.let { Gson().fromJson(it, PayApplicationEnvelope::class.java)?.error }
}.getOrNull()?.takeIf { it.isNotBlank() }

/** Public UPI payment API on [AppConfig.MK_BASE_URL]: the payee details and the screenshot submit. */
interface UpiPayApi {
    @GET("public-config")
    suspend fun getConfig(): Response<MkPublicConfig>

    /** Sends the payment screenshot for the contestant's application. */
    @Multipart
    @POST("pay/application")
    suspend fun submitPayment(
        @Header("Authorization") token: String,
        @Part("registration_id") registrationId: RequestBody,
        @Part screenshot: MultipartBody.Part
    ): Response<PayApplicationEnvelope>
}

/** UPI payee details shown on the payment screen. */
data class MkPublicConfig(
    @SerializedName("upi_id") val upiId: String? = null,
    @SerializedName("payee_name") val payeeName: String? = null,
    @SerializedName("qr_url") val qrUrl: String? = null,
    val fee: Int? = null,
    val currency: String? = null
)

/** Answer of the screenshot submit; [error] carries the user-facing reason of a refusal. */
data class PayApplicationEnvelope(
    val success: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
