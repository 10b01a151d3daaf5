package com.evdeza.misskarnataka.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.ui.navigation.Screen

internal suspend fun submitTerms(
    context: Context,
    applyFlow: Boolean,
    navController: NavHostController,
    saving: MutableState<Boolean>,
) {
    // A missing token becomes an empty string, for which patchPreFormAnswers sends nothing.
    val token = SessionManager(context).getToken().orEmpty()
    val repo = ApplicationRepository(RetrofitClient.apiService)
    // Only the four consent flags are sent; every other field keeps its default.
    repo.patchPreFormAnswers(
        token,
        ApplicationData(
            consentInfo = true,
            consentTerms = true,
            consentPrivacy = true,
            consentMedia = true,
        ),
    )
    // Cleared only once the patch call has returned, and before navigating.
    saving.value = false
    // In the apply flow the user moves on to the audition step; otherwise they go back to the
    // screen that opened the terms.
    if (applyFlow) {
        navController.navigate(Screen.AuditionZone.inApplyFlow())
    } else {
        navController.popBackStack()
    }
}
