/*
 * Fetches contestant data through ContestantRepository and exposes each result to Compose as a
 * read-only State backed by a private mutable state. Each load method launches a coroutine in
 * viewModelScope, calls one repository method and writes the reply into its state only when the
 * response is successful. Failures mostly leave the previous value in place. Only loadProfile
 * updates isLoading and errorMessage. markNotificationRead works on the list that
 * loadNotifications filled.
 */
package com.evdeza.misskarnataka.viewmodel

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdeza.misskarnataka.data.model.AppConfig
import com.evdeza.misskarnataka.data.model.ApplicationData
import com.evdeza.misskarnataka.data.model.AuditionData
import com.evdeza.misskarnataka.data.model.AuditionZone
import com.evdeza.misskarnataka.data.model.ContestantProfile
import com.evdeza.misskarnataka.data.model.NotificationItem
import com.evdeza.misskarnataka.data.model.OfficialAuditionZones
import com.evdeza.misskarnataka.data.repository.ContestantRepository
import kotlinx.coroutines.launch

class MainViewModel(private val repository: ContestantRepository) : ViewModel() {

    private val _profile = mutableStateOf<ContestantProfile?>(null)
    val profile: State<ContestantProfile?> = _profile

    private val _config = mutableStateOf<AppConfig?>(null)
    val config: State<AppConfig?> = _config

    private val _notifications = mutableStateOf<List<NotificationItem>>(emptyList())
    val notifications: State<List<NotificationItem>> = _notifications

    private val _audition = mutableStateOf<AuditionData?>(null)
    val audition: State<AuditionData?> = _audition

    /**
     * Zones start from OfficialAuditionZones, so screens have a list before loadZones replies; the
     * state's type is inferred from that value.
     */
    private val _zones = mutableStateOf(OfficialAuditionZones)
    val zones: State<List<AuditionZone>> = _zones

    private val _application = mutableStateOf<ApplicationData?>(null)
    val application: State<ApplicationData?> = _application

    /**
     * Holds the unread support count; it stays 0 until loadSupportUnread gets a usable reply.
     */
    private val _supportUnread = mutableStateOf(0)
    val supportUnread: State<Int> = _supportUnread

    private val _isLoading = mutableStateOf(false)
    val isLoading: State<Boolean> = _isLoading

    private val _errorMessage = mutableStateOf<String?>(null)
    val errorMessage: State<String?> = _errorMessage

    fun loadProfile(token: String) {
        viewModelScope.launch {
            // Loading is set before the request and cleared in finally, so it resets whether the
            // call succeeds, fails or throws.
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val response = repository.getProfile(token)
                // Both the HTTP status and the body's success flag must hold; a 200 reply with
                // success false still sets the error message.
                if (response.isSuccessful && response.body()?.success == true) {
                    // A successful reply whose data is null sets the profile to null.
                    _profile.value = response.body()?.data
                } else {
                    _errorMessage.value = "Failed to load profile"
                }
            } catch (e: Exception) {
                _errorMessage.value = "Network error: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadConfig() {
        viewModelScope.launch {
            try {
                val response = repository.getAppConfig()
                if (response.isSuccessful && response.body()?.success == true) {
                    // Replies that are unsuccessful or flagged as failed also keep the current
                    // config.
                    _config.value = response.body()?.data
                }
            } catch (_: Exception) {
                // The current config is kept when the request fails.
            }
        }
    }

    fun loadApplication(token: String) {
        // A blank token returns at once without starting a request.
        if (token.isBlank()) return
        viewModelScope.launch {
            // runCatching turns a thrown exception into a null response, so nothing is written. No
            // success flag is checked here, and null data keeps the current application.
            val response = runCatching { repository.getApplicationDetails(token) }.getOrNull()
            if (response?.isSuccessful == true) {
                response.body()?.data?.let { _application.value = it }
            }
        }
    }

    fun loadZones() {
        viewModelScope.launch {
            val response = runCatching { repository.getZones() }.getOrNull()
            if (response?.isSuccessful == true) {
                val zones = response.body()?.data?.zones
                    ?.filter { it.city.isNotBlank() && it.active }
                    .orEmpty()
                // An empty or unusable reply keeps the current zones, which start as
                // OfficialAuditionZones, so the list is never emptied by the server.
                if (zones.isNotEmpty()) _zones.value = zones
            }
        }
    }

    fun loadNotifications(token: String) {
        viewModelScope.launch {
            try {
                val response = repository.getNotifications(token)
                if (response.isSuccessful && response.body()?.success == true) {
                    // A notification is kept if it has non-blank text or a non-blank title. Blank
                    // text with title "Hi" is kept, and blank text with a null title is dropped.
                    _notifications.value = response.body()?.data.orEmpty()
                        .filter { it.text.isNotBlank() || !it.title.isNullOrBlank() }
                }
            } catch (_: Exception) {}
        }
    }

    fun markNotificationRead(token: String, item: NotificationItem) {
        // Items without an id cannot be marked, so the call returns before launching.
        val id = item.id ?: return
        viewModelScope.launch {
            // The server result is ignored, so the local list shows the item as read even if this
            // call fails or throws.
            runCatching { repository.markNotificationRead(token, id) }
            _notifications.value = _notifications.value.map {
                if (it.id == id) it.copy(isReadSnake = true) else it
            }
        }
    }

    fun loadAudition(token: String) {
        viewModelScope.launch {
            val response = runCatching { repository.getAudition(token) }.getOrNull()
            // Unlike loadApplication, a body with null data clears the audition.
            if (response?.isSuccessful == true) response.body()?.let { _audition.value = it.data }
        }
    }

    fun loadSupportUnread(token: String) {
        viewModelScope.launch {
            val response = runCatching { repository.getSupportMessages(token) }.getOrNull()
            if (response?.isSuccessful == true) {
                // Counts messages not sent by the contestant and not yet read. Three such
                // messages, one of them read, give 2. Null messages leave the count unchanged.
                response.body()?.data?.messages?.let { messages ->
                    _supportUnread.value = messages.count { !it.fromContestant && !it.isRead }
                }
            }
        }
    }
}
