package com.evdeza.misskarnataka.data.network

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * One OkHttp client and Gson for every API of the app.
 *
 * The API root comes from the JVM system property `mk.api.root` (same shape as
 * [AppConfig.API_ROOT]) when it is set, otherwise from [AppConfig]. A response that
 * [ApiErrors.isAuthExpired] signals [AuthEvents].
 */
object RetrofitClient {

    /**
     * The trailing slash is dropped so that appending "/mk/mobile/" never doubles it. A malformed
     * property makes toHttpUrl throw, and the object then fails to initialise.
     */
    private val apiRoot: String = System.getProperty("mk.api.root")?.trimEnd('/') ?: AppConfig.API_ROOT
    private val host: String = apiRoot.toHttpUrl().let { url ->
        if (apiRoot == AppConfig.API_ROOT) AppConfig.HOST
        else url.newBuilder().encodedPath("/").build().toString().trimEnd('/')
    }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val response = chain.proceed(chain.request())
            // peekBody copies at most 64 KiB without consuming the body, so the caller still reads
            // all of it.
            if (response.code == 401 &&
                ApiErrors.isAuthExpired(Response.error<Any>(response.peekBody(64 * 1024), response))
            ) AuthEvents.notifySessionExpired()
            response
        }
        .build()

    private fun retrofit(baseUrl: String): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * Retrofit requires a base URL that ends in "/". Each service is built on its first use.
     */
    val apiService: ApiService by lazy { retrofit("$apiRoot/mk/mobile/").create(ApiService::class.java) }

    val upiPayApi: UpiPayApi by lazy { retrofit("$apiRoot/mk/").create(UpiPayApi::class.java) }

    /** Downloads [url] (a relative path resolves against the host); null when it can't be had. */
    fun downloadBytes(url: String): ByteArray? {
        // "http" also matches "https". execute blocks the calling thread until the response
        // arrives.
        val absolute = if (url.startsWith("http")) url else host + "/" + url.trimStart('/')
        return client.newCall(Request.Builder().url(absolute).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.bytes() else null
        }
    }
}
