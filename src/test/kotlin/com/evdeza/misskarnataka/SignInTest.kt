package com.evdeza.misskarnataka

import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.AuthRepository
import com.evdeza.misskarnataka.stubs.BackendStub
import com.evdeza.misskarnataka.viewmodel.LoginViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J22 the email one-time-code sign-in calls. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val env = TestSupport.rule()

    // Built in the test, after the rule has pointed RetrofitClient at the stand-in.
    private fun login() = LoginViewModel(AuthRepository(RetrofitClient.apiService))

    @Test fun mailedCodeSignsInAndAWrongCodeGivesTheError() {
        val vm = login()
        vm.requestOtp("asha@example.com")
        TestSupport.waitUntil(what = "code requested") { vm.otpRequested.value }
        val otpId = vm.otpId.value!!
        val code = BackendStub.lastMailedCode("asha@example.com")!!

        // The wrong code is picked to differ from the mailed one. Codes are six digits from
        // "%06d", so "000000" can be the real one. If the callback runs, a wrong code signed in
        // and the test fails.
        vm.verifyOtp(otpId, if (code == "000000") "111111" else "000000") { fail("a wrong code signed in") }
        // The test waits for loading to end as well, so the failed verify has fully finished
        // before the retry.
        TestSupport.waitUntil(what = "error") { vm.errorMessage.value != null && !vm.isLoading.value }
        assertEquals("That code is not correct. Please try again.", vm.errorMessage.value)

        var token: String? = null
        vm.verifyOtp(otpId, code) { token = it }
        TestSupport.waitUntil(what = "token") { token != null }
        // Verifying creates the contestant with this email, and tokenOf picks the last token
        // issued to them.
        assertEquals(BackendStub.tokenOf("asha@example.com"), token)
        assertNull(vm.errorMessage.value)
    }

    @Test fun anInvalidEmailGetsNoCode() {
        val vm = login()
        vm.requestOtp("asha@example")
        TestSupport.waitUntil(what = "error") { vm.errorMessage.value != null }
        assertEquals("Please enter a valid email address.", vm.errorMessage.value)
        assertFalse(vm.otpRequested.value)
        assertEquals(0, BackendStub.contestantCount())
    }
}
