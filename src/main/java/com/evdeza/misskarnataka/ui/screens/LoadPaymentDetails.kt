package com.evdeza.misskarnataka.ui.screens

import androidx.compose.runtime.MutableState
import com.evdeza.misskarnataka.data.model.PaymentStatus
import com.evdeza.misskarnataka.data.network.ApiService
import com.evdeza.misskarnataka.data.network.MkPublicConfig
import com.evdeza.misskarnataka.data.network.UpiPayApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun CoroutineScope.loadPaymentDetails(
    api: ApiService,
    token: String,
    upi: UpiPayApi,
    mobileState: MutableState<PaymentStatus?>,
    configState: MutableState<MkPublicConfig?>,
    registrationIdState: MutableState<String?>,
    loadErrorState: MutableState<String?>
) {
    // All three requests start together; each failure becomes null so one error never cancels the
    // others.
    val m = async { runCatching { api.getPayment("Bearer $token") }.getOrNull() }
    val c = async { runCatching { upi.getConfig() }.getOrNull() }
    val p = async { runCatching { api.getProfile("Bearer $token") }.getOrNull() }
    val mRes = m.await()
    val cRes = c.await()
    if (mRes != null && mRes.isSuccessful) mobileState.value = mRes.body()?.data
    if (cRes != null && cRes.isSuccessful) configState.value = cRes.body()
    // A blank or missing registration id leaves the previous value in place.
    p.await()?.body()?.data?.regId?.takeIf { it.isNotBlank() }?.let { registrationIdState.value = it }
    // The connection message shows only when both payment and config calls threw; profile failures
    // never set an error.
    if (mRes == null && cRes == null) loadErrorState.value = "No connection. Check your internet and try again."
    else if (mobileState.value == null && configState.value == null) loadErrorState.value = "We couldn't load your payment details."
}
