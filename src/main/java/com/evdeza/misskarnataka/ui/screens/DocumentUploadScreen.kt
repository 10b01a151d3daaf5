package com.evdeza.misskarnataka.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Cake
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.data.local.SessionManager
import com.evdeza.misskarnataka.data.network.RetrofitClient
import com.evdeza.misskarnataka.data.repository.ApplicationRepository
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.PrimaryButton
import com.evdeza.misskarnataka.ui.components.SecondaryButton
import com.evdeza.misskarnataka.ui.components.StatusPill
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.theme.DangerRose
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.GoldSoft
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumDeep
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.ui.theme.SuccessGreen
import com.evdeza.misskarnataka.ui.theme.WarnAmber
import com.evdeza.misskarnataka.util.FileUtils
import com.evdeza.misskarnataka.util.MediaFiles
import com.evdeza.misskarnataka.viewmodel.ApplicationViewModel

/** A document slot with its part, title, examples and icon. */
private data class DocSlot(
    val part: String,
    val title: String,
    val examples: String,
    val icon: ImageVector,
)

/** A document's position in its journey. */
private enum class DocState {
    /** Nothing here yet. */
    MISSING,

    /** A file is chosen. */
    PICKED,

    /** The file is uploaded. */
    UPLOADED,

    /** A review has been requested */
    REVIEW_REQUESTED,

    /** The document is verified. */
    VERIFIED,
}

private val docSlots = listOf(
    DocSlot(
        "id_proof", "ID proof",
        "Aadhaar card, passport, voter ID or driving licence, with your name and photo clearly " +
            "readable.",
        Icons.Outlined.Badge,
    ),
    DocSlot(
        "age_proof", "Age proof",
        "Birth certificate, passport or school-leaving certificate showing your date of birth.",
        Icons.Outlined.Cake,
    ),
)

// Application statuses in which the organisers ask the contestant for her documents.
private val documentStatuses = listOf("Documents Required", "Documents Pending")

/**
 * Order sets priority: a local pick outranks everything, since the card then shows the new file;
 * isVerified covers the whole application, so it marks only a slot that has an upload; a status
 * asking for documents outranks a plain upload, so a file already sent is asked for again.
 */
private fun docState(picked: Boolean, uploaded: Boolean, requested: Boolean, verified: Boolean) = when {
    picked -> DocState.PICKED
    uploaded && verified -> DocState.VERIFIED
    requested -> DocState.REVIEW_REQUESTED
    uploaded -> DocState.UPLOADED
    else -> DocState.MISSING
}

@Composable
fun DocumentUploadScreen(navController: NavHostController) {
    val context = LocalContext.current
    // A missing token becomes an empty string rather than null; the view model is built with
    // whatever this yields on first composition and is not rebuilt if the session changes.
    val token = remember { SessionManager(context).getToken().orEmpty() }
    val repository = remember { ApplicationRepository(RetrofitClient.apiService) }
    val viewModel: ApplicationViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ApplicationViewModel(repository, token) as T
        },
    )
    val state by viewModel.uiState
    val slotBusy by viewModel.slotBusy
    val slotErrors by viewModel.slotError
    val data = state.applicationData

    // local picked URI per slot (cleared on upload success)
    val picked = remember { mutableStateMapOf<String, Uri?>() }
    var pickerSlot by remember { mutableStateOf<String?>(null) }

    // Capture state lives at the screen root so it outlives the chooser dialog.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var cameraSlot by rememberSaveable { mutableStateOf<String?>(null) }

    // One GetContent launcher serves both the gallery ("image/*") and the PDF picker
    // ("application/pdf"); the type is given at launch. Like the camera, its result goes to
    // cameraSlot, which both chooser actions set before launching. A null uri means the user backed
    // out. The picked type is only checked by FileUtils when the file is uploaded.
    val contentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        val slot = cameraSlot
        if (uri != null && slot != null) {
            picked[slot] = uri
            viewModel.clearSlotError(slot)
        }
    }
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val slot = cameraSlot
        val uri = cameraUri
        if (success && slot != null && uri != null) {
            picked[slot] = uri
            viewModel.clearSlotError(slot)
        }
    }

    // Counts server-confirmed uploads only, like the photographs screen.
    val uploadedCount = listOf(data.hasIdProof, data.hasAgeProof).count { it }
    val requested = data.status in documentStatuses

    PlumBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            PremiumTopBar("Documents", { navController.popBackStack() })

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Text(
                    "Both documents are required before you can submit.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = LavenderInk,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "$uploadedCount of ${docSlots.size} uploaded",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (uploadedCount == docSlots.size) SuccessGreen else MutedInk,
                )
                Spacer(modifier = Modifier.height(20.dp))

                // Slot parts other than "id_proof" map to hasAgeProof, as in uploadSlot.
                docSlots.forEach { slot ->
                    val uploaded = if (slot.part == "id_proof") data.hasIdProof else data.hasAgeProof
                    DocCard(
                        slot = slot,
                        state = docState(picked[slot.part] != null, uploaded, requested, data.isVerified),
                        localUri = picked[slot.part],
                        uploading = slotBusy == slot.part,
                        error = slotErrors[slot.part],
                        onChoose = { pickerSlot = slot.part },
                        onClear = {
                            picked.remove(slot.part)
                            viewModel.clearSlotError(slot.part)
                        },
                        onUpload = {
                            picked[slot.part]?.let { uri ->
                                viewModel.uploadSlot(context, slot.part, uri) { ok ->
                                    if (ok) picked.remove(slot.part)
                                }
                            }
                        },
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }

                Spacer(modifier = Modifier.height(4.dp))
                SurfaceCard(modifier = Modifier.fillMaxWidth(), contentPadding = 16.dp) {
                    Text(
                        "A photo of the document (JPG, PNG or WEBP) or a PDF of up to 5 MB. " +
                            "Make sure every corner is visible and the text is sharp.",
                        style = MaterialTheme.typography.bodySmall,
                        color = LavenderInk,
                    )
                }
                Spacer(modifier = Modifier.height(28.dp))
            }
        }
    }

    // In-app source chooser, with the PDF picker added to the camera and the gallery.
    pickerSlot?.let { slot ->
        SourceChooser(
            onDismiss = { pickerSlot = null },
            onCamera = {
                pickerSlot = null
                cameraSlot = slot
                val uri = MediaFiles.newCaptureUri(context)
                cameraUri = uri
                cameraLauncher.launch(uri)
            },
            onGallery = {
                pickerSlot = null
                cameraSlot = slot
                contentLauncher.launch("image/*")
            },
            onDocument = {
                pickerSlot = null
                cameraSlot = slot
                contentLauncher.launch("application/pdf")
            },
        )
    }
}

@Composable
private fun DocCard(
    slot: DocSlot,
    state: DocState,
    localUri: Uri?,
    uploading: Boolean,
    error: String?,
    onChoose: () -> Unit,
    onClear: () -> Unit,
    onUpload: () -> Unit,
) {
    val context = LocalContext.current
    // An error outranks the state's own colour, so a failed upload stays red with its pick shown.
    val accent = when {
        error != null -> DangerRose
        state == DocState.MISSING -> HairlineSoft
        else -> stateTint(state)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(PlumDeep)
            .border(1.dp, accent.copy(alpha = if (accent == HairlineSoft) 1f else 0.5f), RoundedCornerShape(18.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(PlumSurface),
                contentAlignment = Alignment.Center,
            ) {
                Icon(slot.icon, contentDescription = null, tint = GoldSoft, modifier = Modifier.size(22.dp))
            }
            Spacer(modifier = Modifier.width(12.dp))
            Text(
                slot.title, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium, color = Ivory,
            )
            StatusPill(stateLabel(state), stateTint(state))
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(slot.examples, style = MaterialTheme.typography.bodySmall, color = LavenderInk)
        if (state == DocState.REVIEW_REQUESTED) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                "The review team has asked for this document. Please upload a clear copy.",
                style = MaterialTheme.typography.labelMedium, color = WarnAmber,
            )
        }

        // The picked file by name and size, with a PDF icon for a PDF and an image icon otherwise.
        if (localUri != null) {
            val (name, size) = remember(localUri) { FileUtils.describe(context, localUri) }
            val isPdf = remember(localUri) { context.contentResolver.getType(localUri) == "application/pdf" }
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(PlumSurface.copy(alpha = 0.5f))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (isPdf) Icons.Outlined.PictureAsPdf else Icons.Outlined.Image,
                    contentDescription = null, tint = Gold, modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = Ivory)
                Text(MediaFiles.formatSize(size), style = MaterialTheme.typography.labelSmall, color = MutedInk)
            }
        }

        if (error != null) {
            Spacer(modifier = Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                Icon(
                    Icons.Outlined.ErrorOutline, contentDescription = null,
                    tint = DangerRose, modifier = Modifier.size(15.dp),
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(error, style = MaterialTheme.typography.labelMedium, color = DangerRose)
            }
        }

        when {
            // With a pick present the card offers upload and discard; a verified document offers
            // nothing; otherwise a chooser button, labelled by whether a server copy exists.
            localUri != null -> {
                Spacer(modifier = Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    PrimaryButton(
                        text = if (error != null) "Try again" else "Upload",
                        onClick = onUpload,
                        enabled = !uploading,
                        loading = uploading,
                        modifier = Modifier.weight(1f).height(46.dp),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .size(46.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, HairlineSoft, RoundedCornerShape(14.dp))
                            .clickable(enabled = !uploading, onClick = onClear),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Outlined.Close, contentDescription = "Discard this selection",
                            tint = MutedInk, modifier = Modifier.size(18.dp),
                        )
                    }
                }
            }
            state == DocState.VERIFIED -> Unit
            else -> {
                Spacer(modifier = Modifier.height(14.dp))
                SecondaryButton(
                    text = if (state == DocState.MISSING) "Choose ${slot.title}" else "Replace ${slot.title}",
                    onClick = onChoose,
                    enabled = !uploading,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                )
            }
        }
    }
}

private fun stateLabel(state: DocState): String = when (state) {
    DocState.MISSING -> "Not uploaded"
    DocState.PICKED -> "Ready to upload"
    DocState.UPLOADED -> "Uploaded"
    DocState.REVIEW_REQUESTED -> "Requested"
    DocState.VERIFIED -> "Verified"
}

@Composable
private fun stateTint(state: DocState): Color = when (state) {
    DocState.MISSING -> MutedInk
    DocState.PICKED -> Gold
    DocState.UPLOADED, DocState.VERIFIED -> SuccessGreen
    DocState.REVIEW_REQUESTED -> WarnAmber
}
