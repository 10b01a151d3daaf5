/*
 * Calls ApiService through RetrofitClient against BackendStub with no UI involved. The sequence is
 * a guest token, then create, update and read of an application, a photo upload, and finally token
 * expiry. The expiry step starts listening on AuthEvents.sessionExpired before the failing call,
 * so the emission cannot be missed.
 */
package com.evdeza.misskarnataka

import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.model.GuestAuthRequest
import com.evdeza.misskarnataka.data.network.AuthEvents
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.stubs.BackendStub
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's ApiService through RetrofitClient (root from mk.api.root): auth, application, upload, expiry. */
@RunWith(RobolectricTestRunner::class)
class NetworkLayerTest {
    @get:Rule val env = TestSupport.rule()

    @Test fun apiServiceReachesTheBackendAndExpirySignalsAuthEvents() = runBlocking {
        val api = RetrofitClient.apiService
        // Each !! fails the test if a layer of the response wrapper is missing.
        val token = api.guestAuth(GuestAuthRequest("device-1")).body()!!.data!!.token!!
        val auth = "Bearer $token"

        val created = api.createApplication(auth, ApplicationData(fullName = "Asha Rao", dob = "2004-03-01", auditionCity = "Mysuru"))
        assertTrue(created.isSuccessful && !created.body()!!.data!!.registrationId.isNullOrBlank())
        // Only the city is sent. The read-back shows the name and the audition city from creation
        // are still there.
        api.updateApplication(auth, ApplicationData(city = "Hubballi"))
        val got = api.getApplication(auth).body()!!.data!!
        assertEquals(listOf("Asha Rao", "Hubballi", "Mysuru"), listOf(got.fullName, got.city, got.auditionCity))

        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        val part = MultipartBody.Part.createFormData("photo", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        // The full-length part is null, so only has_photo turns on.
        val flags = api.uploadPhotos(auth, part, null).body()!!.data!!
        assertTrue(flags.hasPhoto && !flags.hasFullLengthPhoto)
        assertTrue(BackendStub.uploads()["photo"]!!.bytes.contentEquals(jpeg))

        BackendStub.expireTokens()
        // UNDISPATCHED runs the coroutine until it suspends in first(), so it is already
        // collecting when getProfile gets its 401. withTimeout fails the test if no event arrives
        // within 5 seconds.
        val expired = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AuthEvents.sessionExpired.first() } }
        val me = api.getProfile(auth)
        assertEquals(401, me.code())
        expired.await()
        // Gives runBlocking a Unit result, so the test method returns void as JUnit needs.
        Unit
    }
}
