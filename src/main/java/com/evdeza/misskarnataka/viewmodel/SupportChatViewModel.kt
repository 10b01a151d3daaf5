/*
 * Keeps a contestant's support chat thread as Compose state and syncs it with the support API.
 * load fetches the newest page, and loadOlder adds earlier pages in front of it, using the oldest
 * sent message's createdAt as the cursor. send adds a SENDING entry at once, then deliver posts it
 * and swaps in the server's copy or marks it FAILED. Every entry, whether loaded or local, gets a
 * localId from one counter, and update, retry and discard all find entries by that id.
 */
package com.evdeza.misskarnataka.viewmodel

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdeza.misskarnataka.data.model.ChatEntry
import com.evdeza.misskarnataka.data.model.SendState
import com.evdeza.misskarnataka.data.model.SendSupportMessageRequest
import com.evdeza.misskarnataka.data.model.SupportMessage
import com.evdeza.misskarnataka.data.network.ApiErrors
import com.evdeza.misskarnataka.data.network.ApiService
import com.evdeza.misskarnataka.util.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class SupportChatViewModel(
    private val api: ApiService,
    private val token: String
) : ViewModel() {

    private val bearer = "Bearer $token"
    /**
     * Incremented for server-loaded and local entries alike, so ids are unique within this
     * instance; a reload gives server messages new ids.
     */
    private var localSeq = 0L

    private val _entries = mutableStateOf<List<ChatEntry>>(emptyList())
    val entries: State<List<ChatEntry>> = _entries

    private val _loading = mutableStateOf(false)
    val loading: State<Boolean> = _loading

    private val _loadingOlder = mutableStateOf(false)
    val loadingOlder: State<Boolean> = _loadingOlder

    private val _hasMore = mutableStateOf(false)
    val hasMore: State<Boolean> = _hasMore

    private val _error = mutableStateOf<String?>(null)
    val error: State<String?> = _error

    /** Unread = admin replies we haven't read. */
    val unreadFromSupport: Int
        get() = _entries.value.count { !it.message.fromContestant && !it.message.isRead }

    /** Loads (or refreshes) the newest page of the thread and optionally marks support replies as read. */
    fun load(markRead: Boolean = true) {
        // With a blank token the call returns without touching any state.
        if (token.isBlank()) return
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                val res = api.getSupportMessages(bearer)
                if (res.isSuccessful && res.body()?.success == true) {
                    val data = res.body()?.data
                    val serverEntries = (data?.messages ?: emptyList()).map { it.asEntry() }
                    // Keep any messages that are still sending/failed locally.
                    val pending = _entries.value.filter { it.state != SendState.SENT }
                    // Every SENT entry is replaced, so older pages loaded earlier are dropped,
                    // while unsent entries stay at the bottom. Example: 3 sent plus 1 failed
                    // locally, server returns 20, giving 21 entries.
                    _entries.value = serverEntries + pending
                    _hasMore.value = data?.hasMore == true
                    // Only the server is told; local isRead flags stay false, so unreadFromSupport
                    // keeps counting those replies until the next load.
                    if (markRead && serverEntries.any { !it.message.fromContestant && !it.message.isRead }) {
                        // Best-effort.
                        runCatching { api.markSupportMessagesRead(bearer) }
                    }
                } else {
                    _error.value = ApiErrors.parse(res).message
                }
            } catch (e: Exception) {
                // Any exception, including one thrown while parsing the response, ends up with
                // this message.
                _error.value = "Couldn't reach support. Check your connection."
            } finally {
                _loading.value = false
            }
        }
    }

    /** Loads the page immediately older than the current oldest sent message. */
    fun loadOlder() {
        // The first SENT entry is the oldest one loaded, because older pages are prepended and
        // pending entries sit at the end. With no sent entry or a null createdAt, nothing is
        // loaded.
        val anchor = _entries.value.firstOrNull { it.state == SendState.SENT }
            ?.message?.createdAt ?: return
        // Checked before launching, so repeated calls while a page is in flight, or after the end,
        // are ignored.
        if (_loadingOlder.value || !_hasMore.value) return
        viewModelScope.launch {
            _loadingOlder.value = true
            try {
                // Asks for up to 50 messages older than the anchor.
                val res = api.getSupportMessages(bearer, 50, anchor)
                if (res.isSuccessful && res.body()?.success == true) {
                    val older = (res.body()?.data?.messages ?: emptyList()).map { it.asEntry() }
                    if (older.isNotEmpty()) _entries.value = older + _entries.value
                    // An empty page stops paging even if the server reports more.
                    _hasMore.value = res.body()?.data?.hasMore == true && older.isNotEmpty()
                }
            } catch (_: Exception) {
                // Silent failure.
            } finally {
                // On failure hasMore is left unchanged, so a later call can try again.
                _loadingOlder.value = false
            }
        }
    }

    /** Optimistically appends the message, then confirms with the server. */
    fun send(context: Context, body: String, attachment: Uri?, attachmentName: String?) {
        // A blank body is allowed when there is an attachment.
        if (body.isBlank() && attachment == null) return
        // kindOf maps "scan.PDF" to "pdf" and anything else, including a null name, to "image".
        val local = ChatEntry(
            localId = ++localSeq,
            message = SupportMessage(
                body = body,
                senderType = "contestant",
                attachmentName = attachmentName,
                attachmentKind = attachment?.let { kindOf(attachmentName) }
            ),
            state = SendState.SENDING,
            pendingAttachment = attachment?.toString(),
            pendingAttachmentName = attachmentName
        )
        _entries.value = _entries.value + local
        deliver(context, local)
    }

    /** Retries a failed message in place. */
    fun retry(context: Context, localId: Long) {
        // The entry is read before its state is reset; deliver only uses its body, attachment and
        // localId, which that reset leaves unchanged.
        val entry = _entries.value.firstOrNull { it.localId == localId } ?: return
        update(localId) { it.copy(state = SendState.SENDING, error = null) }
        deliver(context, entry)
    }

    fun discard(localId: Long) {
        // Only FAILED entries are removed; a SENDING or SENT entry with that id stays.
        _entries.value = _entries.value.filterNot { it.localId == localId && it.state == SendState.FAILED }
    }

    private fun deliver(context: Context, entry: ChatEntry) {
        viewModelScope.launch {
            try {
                // Without an attachment, the text goes in a plain request body.
                val res = if (entry.pendingAttachment == null) {
                    api.sendSupportMessage(bearer, SendSupportMessageRequest(entry.message.body))
                } else {
                    val uri = Uri.parse(entry.pendingAttachment)
                    // The file is read off the main thread.
                    when (val part = withContext(Dispatchers.IO) { FileUtils.prepareAttachmentPart(context, uri) }) {
                        is FileUtils.Result.Error -> {
                            update(entry.localId) { it.copy(state = SendState.FAILED, error = part.message) }
                            // The server is never called; pendingAttachment is kept, so a retry
                            // reads the Uri again.
                            return@launch
                        }
                        is FileUtils.Result.Ok -> {
                            val bodyPart = entry.message.body
                                .toRequestBody("text/plain".toMediaTypeOrNull())
                            api.sendSupportMessageWithAttachment(bearer, bodyPart, part.part)
                        }
                    }
                }
                val saved = res.body()?.data
                // Success also needs the saved message; its copy replaces the local one while the
                // localId is kept, so the entry stays in place.
                if (res.isSuccessful && res.body()?.success == true && saved != null) {
                    update(entry.localId) {
                        it.copy(state = SendState.SENT, message = saved,
                            pendingAttachment = null, error = null)
                    }
                } else {
                    update(entry.localId) {
                        it.copy(state = SendState.FAILED,
                            error = ApiErrors.parse(res).message)
                    }
                }
            } catch (e: Exception) {
                // Failures such as a lost connection leave the entry FAILED, so it can be retried
                // or discarded.
                update(entry.localId) {
                    it.copy(state = SendState.FAILED, error = "No connection. Tap to retry.")
                }
            }
        }
    }

    private fun update(localId: Long, transform: (ChatEntry) -> ChatEntry) {
        // Order is kept, and an id that is not present leaves the list unchanged.
        _entries.value = _entries.value.map { if (it.localId == localId) transform(it) else it }
    }

    private fun SupportMessage.asEntry() = ChatEntry(++localSeq, this, SendState.SENT)

    private fun kindOf(name: String?): String =
        if (name?.endsWith(".pdf", ignoreCase = true) == true) "pdf" else "image"
}
