package com.evdeza.misskarnataka

import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.model.GuestAuthRequest
import com.evdeza.misskarnataka.data.network.ApiErrors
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

/** The real RetrofitClient against the backend stand-in: auth, application, upload, expiry. */
@RunWith(RobolectricTestRunner::class)
class BackendStubSmokeTest {
    @get:Rule val env = TestSupport.rule()

    @Test fun appTalksToTheStandIn() = runBlocking {
        val api = RetrofitClient.apiService
        val token = api.guestAuth(GuestAuthRequest("device-1")).body()!!.data!!.token!!
        val auth = "Bearer $token"

        val created = api.createApplication(auth, ApplicationData(fullName = "Asha Rao", dob = "2004-03-01", auditionCity = "mysuru"))
        assertEquals(201, created.code())
        assertTrue(created.body()!!.data!!.registrationId!!.startsWith("MK-MYS-"))
        assertEquals(409, api.createApplication(auth, ApplicationData(fullName = "Asha Rao", dob = "2004-03-01")).code())

        val bad = api.updateApplication(auth, ApplicationData(pincode = "12"))
        assertEquals(422, bad.code())
        assertEquals("PIN code must be exactly 6 digits", ApiErrors.parse(bad).fields["pincode"])
        api.updateApplication(auth, ApplicationData(city = "Hubballi", status = "Submitted"))
        val got = api.getApplication(auth).body()!!.data!!
        assertEquals("Hubballi" to "Draft", got.city to got.status)
        assertEquals("South", got.auditionZone)

        val jpeg = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        val part = MultipartBody.Part.createFormData("photo", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
        val flags = api.uploadPhotos(auth, part, null).body()!!.data!!
        assertTrue(flags.hasPhoto && !flags.hasFullLengthPhoto)
        assertTrue(BackendStub.uploads()["photo"]!!.bytes.contentEquals(jpeg))

        BackendStub.expireTokens()
        val expired = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(5_000) { AuthEvents.sessionExpired.first() } }
        val me = api.getProfile(auth)
        assertEquals(401, me.code())
        assertEquals("TOKEN_EXPIRED", ApiErrors.parse(me).code)
        expired.await()
        Unit
    }
}
