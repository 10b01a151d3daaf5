/*
 * Shows the registration fee and lets the user pay for it, either through a server-made payment
 * link or by a manual UPI transfer backed by an uploaded screenshot. PaymentScreen keeps all of
 * its state in remembered values. reload() launches loadPaymentDetails, which fetches the payment
 * status, the public UPI config and the profile's registration id in parallel and writes them into
 * that state. Each recomposition then derives the paid and awaiting flags from that state and
 * picks one of three cards: paid, awaiting confirmation, or the pay options. The screenshot
 * submit, the payment link and the receipt link each run in the screen's coroutine scope and
 * report failures as messages shown under their buttons.
 */
package com.evdeza.misskarnataka.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalance
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.model.PaymentStatus
import com.evdeza.misskarnataka.data.network.ApiErrors
import com.evdeza.misskarnataka.data.network.ApiService
import com.evdeza.misskarnataka.data.network.MkPublicConfig
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.network.UpiPayApi
import com.evdeza.misskarnataka.data.network.serverError
import com.evdeza.misskarnataka.ui.components.ErrorPanel
import com.evdeza.misskarnataka.ui.components.InfoRow
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.SecondaryButton
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.SkeletonBlock
import com.evdeza.misskarnataka.ui.components.StatusPill
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.components.WhatsAppSupportButton
import com.evdeza.misskarnataka.ui.theme.DangerRose
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.SuccessGreen
import com.evdeza.misskarnataka.ui.theme.WarnAmber
import com.evdeza.misskarnataka.util.Dates
import com.evdeza.misskarnataka.util.FileUtils
import com.evdeza.misskarnataka.util.saveImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * The whole payment screen; navController is used only to pop back from the top bar.
 */
@Composable
fun PaymentScreen(navController: NavHostController) {
    val context = LocalContext.current
    // Read once and remembered; a missing token becomes an empty string, and the server then
    // answers the payment calls with 401.
    val token = remember { SessionManager(context).getToken().orEmpty() }
    // ApiService handles getPayment, getProfile, createPaymentLink and createReceiptLink in this
    // screen.
    val api = remember { RetrofitClient.apiService }
    // UpiPayApi handles getConfig and the multipart submitPayment.
    val upi = remember { RetrofitClient.upiPayApi }
    // Tied to the composition, so the click and reload coroutines are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // The screen's own state, in the MutableState form that loadPaymentDetails fills.
    val paymentState = remember { mutableStateOf<PaymentStatus?>(null) }
    val configState = remember { mutableStateOf<MkPublicConfig?>(null) }
    val registrationIdState = remember { mutableStateOf<String?>(null) }
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState so screenshotPart can read it as the upload's filename.
    val shotName = remember { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows skeletons rather than an empty content branch.
    var loading by remember { mutableStateOf(true) }
    // The picked screenshot; it is cleared after a successful send, which disables the send button
    // again.
    var shot by remember { mutableStateOf<Uri?>(null) }
    var sending by remember { mutableStateOf(false) }
    var sendError by remember { mutableStateOf<String?>(null) }
    // Set only by a successful submit and never reset here, so once set it keeps the screen in the
    // awaiting state even if a reload still reports unpaid.
    var sentMessage by remember { mutableStateOf<String?>(null) }
    var savingQr by remember { mutableStateOf(false) }
    var qrNote by remember { mutableStateOf<String?>(null) }
    // Shared by the pay-online and receipt buttons; only one of them is on screen at a time, since
    // they sit in different branches.
    var linkBusy by remember { mutableStateOf(false) }
    var linkError by remember { mutableStateOf<String?>(null) }

    // Clears the previous error first, so a retry that succeeds leaves no stale message behind.
    fun reload() {
        // loading wraps the whole load, so "Check again" stays disabled until all three calls have
        // returned.
        scope.launch {
            loading = true
            loadErrorState.value = null
            // Called inside launch, whose receiver is a CoroutineScope, so the extension's async
            // calls run as children of this coroutine.
            loadPaymentDetails(api, token, upi, paymentState, configState, registrationIdState, loadErrorState)
            loading = false
        }
    }

    // Keyed on Unit, so the details load once per entry into composition.
    LaunchedEffect(Unit) { reload() }

    // A null uri means the user backed out; the earlier pick, if any, stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            shot = uri
            // The first element of FileUtils.describe's result is shown under the preview and also
            // becomes the multipart filename.
            shotName.value = FileUtils.describe(context, uri).first
            // A new file makes the previous send error stale.
            sendError = null
        }
    }

    // Read during composition, so a write from loadPaymentDetails triggers recomposition with the
    // new values.
    val status = paymentState.value
    val config = configState.value
    val registrationId = registrationIdState.value
    // The same words applicationStage reads as paid; a screenshot under verification reads
    // "pending_verification".
    val raw = status?.paymentStatus.orEmpty()
    // The match ignores case: "Completed" or "PAYMENT_SUCCESS" count as paid, while "unpaid" fails
    // all three tests. An empty raw (no status) is never paid.
    val paid = raw.equals("paid", true) || raw.contains("success", true) || raw.contains("complete", true)
    // Paid wins over awaiting. Right after a successful send, sentMessage alone switches the
    // screen to the awaiting card, before the reload answers.
    val awaiting = !paid && (raw.contains("verif", true) || sentMessage != null)
    // The payment status's amount wins over the public config's fee; INR shows as "₹ 999".
    val amount = status?.amount ?: config?.fee
    // Falls back to "INR" when neither the status nor the config names a currency.
    val currency = status?.currency ?: config?.currency ?: "INR"
    // "%,d" groups digits by the default locale, so 25000 shows as "₹ 25,000" under an English
    // locale, or "USD 25,000" for another currency. A null amount leaves fee null, and the card
    // shows "—".
    val fee = amount?.let { if (currency.equals("INR", true)) "₹ ${"%,d".format(it)}" else "$currency ${"%,d".format(it)}" }
    // Online payment is offered only when payments are enabled and either a link already exists or
    // the mode is something other than the manual UPI transfer.
    val offersLink = status != null && status.paymentsEnabled &&
        (!status.paymentUrl.isNullOrBlank() || (status.mode != null && !status.mode.equals("upi", true)))

    PlumBackground {
        Column(Modifier.fillMaxSize()) {
            PremiumTopBar("Payment", onBack = { navController.popBackStack() })
            // Only this inner column scrolls; the top bar above it stays fixed.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp)
            ) {
                Spacer(Modifier.height(8.dp))
                // Branches are tried in order. Once either status or config holds a value, the
                // content branch is always used, and missing pieces fall back within it: "—" for
                // the fee, or the UPI retry prompt.
                when {
                    // Skeletons only on a first load; a reload keeps what is already shown.
                    loading && status == null && config == null -> {
                        SkeletonBlock(Modifier.fillMaxWidth().height(120.dp))
                        Spacer(Modifier.height(16.dp))
                        SkeletonBlock(Modifier.fillMaxWidth().height(220.dp))
                    }
                    // The error replaces the content only when neither call gave anything to show.
                    loadErrorState.value != null && status == null && config == null -> ErrorPanel(
                        message = loadErrorState.value!!,
                        modifier = Modifier.fillMaxWidth(),
                        actionLabel = "Retry",
                        onAction = { reload() },
                    )
                    else -> {
                        // Fee and status
                        SurfaceCard(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                SectionLabel("Registration fee", Modifier.weight(1f))
                                // No pill is shown when only the config loaded and the status is
                                // still null.
                                when {
                                    paid -> StatusPill("Paid", SuccessGreen)
                                    awaiting -> StatusPill("Awaiting confirmation", WarnAmber)
                                    status != null -> StatusPill("Unpaid", DangerRose)
                                }
                            }
                            Spacer(Modifier.height(8.dp))
                            Text(fee ?: "—", style = MaterialTheme.typography.headlineMedium, color = Ivory)
                            // The row appears only after loadPaymentDetails found a non-blank
                            // regId in the profile.
                            registrationId?.let {
                                Spacer(Modifier.height(12.dp))
                                InfoRow("Registration ID", it, icon = Icons.Outlined.Badge)
                            }
                        }
                        Spacer(Modifier.height(20.dp))

                        when {
                            // paid can only be true when status is non-null, because raw is
                            // otherwise empty and matches none of the paid words, so the !! holds
                            // here.
                            paid -> PaidCard(status!!, onReceipt = {
                                scope.launch {
                                    linkBusy = true
                                    linkError = null
                                    // A thrown network error becomes null, which linkFailure
                                    // reports as no connection.
                                    val res = runCatching { api.createReceiptLink("Bearer $token") }.getOrNull()
                                    // Retrofit gives a body only for 2xx responses, so url can be
                                    // non-null only on success.
                                    val url = res?.body()?.data?.receiptUrl
                                    if (url != null) openUrl(context, url)
                                    else linkError = linkFailure(res, res?.body()?.message, "We couldn't open your receipt. Please try again.")
                                    // Reset on both the success and failure paths; openUrl returns
                                    // as soon as it has started the other app.
                                    linkBusy = false
                                }
                            }, busy = linkBusy, error = linkError)
                            awaiting -> SurfaceCard(Modifier.fillMaxWidth()) {
                                InfoRow("Screenshot received", "We are checking your payment.",
                                    icon = Icons.Outlined.HourglassTop, tint = WarnAmber)
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    sentMessage ?: "We will confirm your payment once it has been checked.",
                                    style = MaterialTheme.typography.bodyMedium, color = LavenderInk,
                                )
                                Spacer(Modifier.height(14.dp))
                                // Runs the same reload as on entry; the awaiting card stays up
                                // while sentMessage is set or the status still reads as under
                                // verification.
                                SecondaryButton("Check again", Modifier.fillMaxWidth(), enabled = !loading) { reload() }
                            }
                            else -> {
                                // Online payment link, where the status offers one
                                if (offersLink) {
                                    // The button shows its loading state from linkBusy, the same
                                    // flag the receipt button uses.
                                    PrimaryButton("Pay online", Modifier.fillMaxWidth(), loading = linkBusy, onClick = {
                                        scope.launch {
                                            linkBusy = true
                                            linkError = null
                                            val res = runCatching { api.createPaymentLink("Bearer $token") }.getOrNull()
                                            val link = res?.body()?.data
                                            // Prefers the full payment URL and falls back to the
                                            // short one; if both are null, a failure message is
                                            // shown instead.
                                            val url = link?.paymentUrl ?: link?.shortUrl
                                            if (url != null) openUrl(context, url)
                                            else linkError = linkFailure(res, res?.body()?.message, "We couldn't open the payment page. Please try again.")
                                            linkBusy = false
                                        }
                                    })
                                    // Only link failures appear here; screenshot errors have their
                                    // own slot below.
                                    linkError?.let { Spacer(Modifier.height(8.dp)); ErrorText(it) }
                                    Spacer(Modifier.height(20.dp))
                                }

                                // UPI details and QR
                                SectionLabel("Pay by UPI")
                                Spacer(Modifier.height(10.dp))
                                SurfaceCard(Modifier.fillMaxWidth()) {
                                    // The QR image and the save button appear only when the config
                                    // carries a qrUrl.
                                    config?.qrUrl?.let { url ->
                                        // Fetched through downloadBytes, which also resolves a
                                        // relative qr_url against the host; null until it arrives.
                                        val qr by produceState<ByteArray?>(null, url) {
                                            // Keyed on url, so a different qrUrl restarts the
                                            // download; a failed download leaves the value null.
                                            value = withContext(Dispatchers.IO) { runCatching { RetrofitClient.downloadBytes(url) }.getOrNull() }
                                        }
                                        // Coil takes the downloaded ByteArray as its model; until
                                        // the bytes arrive, the model is null.
                                        AsyncImage(
                                            model = qr,
                                            contentDescription = "UPI QR code",
                                            contentScale = ContentScale.Fit,
                                            modifier = Modifier
                                                .size(200.dp)
                                                .clip(RoundedCornerShape(12.dp))
                                                .background(Ivory)
                                                .align(Alignment.CenterHorizontally),
                                        )
                                        Spacer(Modifier.height(12.dp))
                                        // Disabled while a save runs, so repeated taps can't start
                                        // overlapping downloads.
                                        SecondaryButton("Save QR", Modifier.fillMaxWidth(), enabled = !savingQr) {
                                            scope.launch {
                                                savingQr = true
                                                // saveQrImage downloads the image again from url
                                                // rather than reusing the displayed bytes, and
                                                // reports success as a Boolean.
                                                val ok = withContext(Dispatchers.IO) { saveQrImage(url, context) }
                                                // The note stays on screen until the next save
                                                // replaces it.
                                                qrNote = if (ok) "QR saved to your gallery." else "We couldn't save the QR. Please try again."
                                                savingQr = false
                                            }
                                        }
                                        qrNote?.let {
                                            Spacer(Modifier.height(6.dp))
                                            Text(it, style = MaterialTheme.typography.labelMedium, color = MutedInk)
                                        }
                                        Spacer(Modifier.height(14.dp))
                                    }
                                    // Each UPI row appears only when the config has that field.
                                    config?.upiId?.let { InfoRow("UPI ID", it, icon = Icons.Outlined.QrCode2) }
                                    config?.payeeName?.let {
                                        Spacer(Modifier.height(10.dp))
                                        InfoRow("Payee", it, icon = Icons.Outlined.AccountBalance)
                                    }
                                    // The retry prompt shows whenever the config is missing, even
                                    // if the payment status loaded.
                                    if (config == null) {
                                        Text("The UPI details could not be loaded.", style = MaterialTheme.typography.bodyMedium, color = LavenderInk)
                                        SecondaryButton("Retry", Modifier.fillMaxWidth()) { reload() }
                                    }
                                }
                                Spacer(Modifier.height(20.dp))

                                // Payment screenshot
                                SectionLabel("Payment screenshot")
                                Spacer(Modifier.height(10.dp))
                                SurfaceCard(Modifier.fillMaxWidth()) {
                                    Text(
                                        "After paying, send a screenshot of the successful payment so we can confirm it.",
                                        style = MaterialTheme.typography.bodyMedium, color = LavenderInk,
                                    )
                                    shot?.let { uri ->
                                        Spacer(Modifier.height(12.dp))
                                        AsyncImage(
                                            model = uri,
                                            contentDescription = "Payment screenshot preview",
                                            contentScale = ContentScale.Crop,
                                            modifier = Modifier.fillMaxWidth().height(180.dp)
                                                .clip(RoundedCornerShape(12.dp)).background(PlumBlack),
                                        )
                                        shotName.value?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MutedInk) }
                                    }
                                    Spacer(Modifier.height(12.dp))
                                    // Disabled during a send, so the chosen file can't change
                                    // while it is being uploaded.
                                    SecondaryButton(
                                        if (shot == null) "Choose screenshot" else "Change screenshot",
                                        Modifier.fillMaxWidth(), enabled = !sending,
                                    ) { picker.launch("image/*") }
                                    // The submit needs the registration id, which exists only once
                                    // an application has been created.
                                    if (registrationId == null) {
                                        Spacer(Modifier.height(8.dp))
                                        Text(
                                            "Your registration ID appears once you have started your application.",
                                            style = MaterialTheme.typography.labelMedium, color = MutedInk,
                                        )
                                    }
                                    Spacer(Modifier.height(10.dp))
                                    // Needs both a picked screenshot and a registration id; the id
                                    // is sent as its own text part.
                                    PrimaryButton(
                                        "Send screenshot", Modifier.fillMaxWidth(),
                                        enabled = shot != null && registrationId != null, loading = sending,
                                    ) {
                                        // shot is a delegated state property and can't be
                                        // smart-cast; the local copy gives a non-null Uri that
                                        // later changes to shot cannot alter during the upload.
                                        val uri = shot ?: return@PrimaryButton
                                        scope.launch {
                                            sending = true
                                            sendError = null
                                            val part = runCatching {
                                                // The file is read off the main thread; any
                                                // exception, including screenshotPart's
                                                // IllegalStateException, becomes null here.
                                                withContext(Dispatchers.IO) { screenshotPart(context, uri, shotName) }
                                            }.getOrNull()
                                            if (part == null) {
                                                sendError = "We couldn't read that screenshot. Please choose it again."
                                            } else {
                                                val res = runCatching {
                                                    // registrationId was captured at composition and is
                                                    // non-null whenever the button is enabled, so
                                                    // orEmpty only satisfies the type.
                                                    upi.submitPayment(
                                                        "Bearer $token",
                                                        registrationId.orEmpty().toRequestBody("text/plain".toMediaTypeOrNull()),
                                                        part,
                                                    )
                                                }.getOrNull()
                                                when {
                                                    // null here means the call threw rather than
                                                    // returned a response.
                                                    res == null -> sendError = "No connection. Check your internet and try again."
                                                    // Success needs both an HTTP 2xx and success == true
                                                    // in the body; a 2xx with success false falls to the
                                                    // error branch.
                                                    res.isSuccessful && res.body()?.success == true -> {
                                                        sentMessage = res.body()?.message
                                                            ?: "We received your payment screenshot."
                                                        // Clearing shot, setting sentMessage and reloading
                                                        // together move the screen to the awaiting card.
                                                        shot = null
                                                        reload()
                                                    }
                                                    // A refusal's `error` text is the user-facing reason.
                                                    else -> sendError = res.serverError() ?: res.body()?.error
                                                        ?: "We couldn't send your screenshot. Please try again."
                                                }
                                            }
                                            // Reached on every path, including an unreadable file,
                                            // so the button never stays stuck loading.
                                            sending = false
                                        }
                                    }
                                    sendError?.let { Spacer(Modifier.height(8.dp)); ErrorText(it) }
                                }
                            }
                        }
                    }
                }

                // Support contacts
                Spacer(Modifier.height(24.dp))
                SectionLabel("Need help?")
                Spacer(Modifier.height(10.dp))
                // The email card appears only when the status has a non-blank support address.
                status?.supportEmail?.takeIf { it.isNotBlank() }?.let { email ->
                    SurfaceCard(
                        Modifier.fillMaxWidth().clickable {
                            // Swallows the failure when no app handles mailto:.
                            runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
                        },
                        16.dp,
                    ) { InfoRow("Email support", email, icon = Icons.Outlined.MailOutline) }
                    Spacer(Modifier.height(12.dp))
                }
                // The number and registration id are passed as they are, possibly null.
                WhatsAppSupportButton(
                    context = context,
                    number = status?.supportWhatsapp,
                    registrationId = registrationId,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}

/** The paid state: when it was paid, the receipt number and, where available, the receipt link. */
@Composable
private fun PaidCard(status: PaymentStatus, onReceipt: () -> Unit, busy: Boolean, error: String?) {
    SurfaceCard(Modifier.fillMaxWidth()) {
        // A blank result from Dates.chatStamp is replaced by the thank-you line.
        InfoRow(
            "Payment confirmed",
            Dates.chatStamp(status.paidAt).ifBlank { "Thank you — your registration fee is paid." },
            icon = Icons.Outlined.CheckCircle, tint = SuccessGreen,
        )
        // The receipt number is shown on its own; it does not depend on receiptAvailable.
        status.receiptNumber?.let {
            Spacer(Modifier.height(10.dp))
            InfoRow("Receipt number", it)
        }
        // Only receiptAvailable gates the button that asks the server for a receipt link.
        if (status.receiptAvailable) {
            Spacer(Modifier.height(14.dp))
            PrimaryButton("View receipt", Modifier.fillMaxWidth(), loading = busy, onClick = onReceipt)
        }
        // Shows the shared linkError passed in from PaymentScreen.
        error?.let { Spacer(Modifier.height(8.dp)); ErrorText(it) }
    }
}

/**
 * Red label used for the link errors and the screenshot send error.
 */
@Composable
private fun ErrorText(text: String) {
    Text(text, style = MaterialTheme.typography.labelMedium, color = DangerRose)
}

/** Why a link request gave no URL: no connection, the server's message, or [fallback]. */
private fun linkFailure(res: Response<*>?, message: String?, fallback: String): String = when {
    // A null response comes from a thrown call and is worded as a connection problem.
    res == null -> "No connection. Check your internet and try again."
    // For non-2xx responses the text comes from ApiErrors.parse; the body's message is only used
    // on 2xx.
    !res.isSuccessful -> ApiErrors.parse(res).message
    else -> message ?: fallback
}

/** Opens [url] in whatever app handles it; nothing happens when none does. */
private fun openUrl(context: Context, url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/**
 * Fetches the payment status, the UPI config and the profile concurrently and writes each state
 * only when its call succeeded. A failed reload therefore keeps the values an earlier load stored,
 * and an error is set only when nothing is left to show.
 */
private suspend fun CoroutineScope.loadPaymentDetails(
    api: ApiService,
    token: String,
    upi: UpiPayApi,
    paymentState: MutableState<PaymentStatus?>,
    configState: MutableState<MkPublicConfig?>,
    registrationIdState: MutableState<String?>,
    loadErrorState: MutableState<String?>
) {
    // runCatching inside each async turns a failure into null, so one failed call neither throws
    // at await nor cancels the other two.
    val payment = async { runCatching { api.getPayment("Bearer $token") }.getOrNull() }
    val config = async { runCatching { upi.getConfig() }.getOrNull() }
    val profile = async { runCatching { api.getProfile("Bearer $token") }.getOrNull() }
    val paymentRes = payment.await()
    val configRes = config.await()
    // A 2xx with no data writes null into paymentState.
    if (paymentRes != null && paymentRes.isSuccessful) paymentState.value = paymentRes.body()?.data
    if (configRes != null && configRes.isSuccessful) configState.value = configRes.body()
    // A failed profile call or a blank regId leaves any earlier registration id in place.
    profile.await()?.body()?.data?.regId?.takeIf { it.isNotBlank() }?.let { registrationIdState.value = it }
    // Example: a payment 500 with a config exception gives a non-null paymentRes, so this test
    // fails. The else branch then sets "couldn't load" only if neither state holds a value from an
    // earlier load.
    if (paymentRes == null && configRes == null) loadErrorState.value = "No connection. Check your internet and try again."
    else if (paymentState.value == null && configState.value == null) loadErrorState.value = "We couldn't load your payment details."
}

/**
 * Returns false when the download yields null or when any step throws.
 */
private suspend fun saveQrImage(url: String, context: Context): Boolean = runCatching {
    RetrofitClient.downloadBytes(url)?.let { saveImage(context, it) } ?: false
}.getOrDefault(false)

/**
 * Reads the chosen payment screenshot into a multipart part for the multipart
 * submit. Throws if the URI can't be read rather than submit without a
 * required screenshot.
 */
private suspend fun screenshotPart(
    context: Context,
    uri: Uri,
    shotName: MutableState<String?>,
): MultipartBody.Part {
    // Reads the whole file into memory; a null stream from the resolver ends in the
    // IllegalStateException.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        ?: throw IllegalStateException("unreadable")
    // Falls back to "image/jpeg" when the resolver reports no MIME type.
    val type = context.contentResolver.getType(uri) ?: "image/jpeg"
    // Falls back to a fixed filename when the picker gave no display name.
    val name = shotName.value ?: "payment-screenshot.jpg"
    // The server reads the file from the "screenshot" form field.
    return MultipartBody.Part.createFormData(
        "screenshot", name, bytes.toRequestBody(type.toMediaTypeOrNull()),
    )
}
