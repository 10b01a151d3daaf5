/*
 * Shows the two required application photographs, lets the user pick a replacement for each from
 * the camera or the gallery, and uploads each one on its own through ApplicationViewModel. Tapping
 * a card sets pickerSlot, which opens SourceChooser. Its callbacks record the target slot in
 * cameraSlot and then launch the matching activity-result contract. The launcher results store the
 * URI in the picked map under that slot's part key. Upload hands the picked URI to
 * viewModel.uploadSlot, and a successful upload removes the local pick so the card falls back to
 * the server flags in uiState. Per-slot progress and error text come from the view model's
 * slotBusy and slotError.
 */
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
import androidx.compose.material.icons.outlined.Accessibility
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Portrait
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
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
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.PlumDeep
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.ui.theme.SuccessGreen
import com.evdeza.misskarnataka.util.MediaFiles
import com.evdeza.misskarnataka.viewmodel.ApplicationViewModel

/**
 * The part string keys the picked map and the slotBusy and slotError lookups, and it is passed to
 * uploadSlot. The screen maps a part to its server flag by comparing it with "photo", so any other
 * part reads hasFullLengthPhoto.
 */
private val photoSlots = listOf(
    PhotoSlot(
        "photo", "Profile photograph",
        "Head and shoulders, face clearly visible, looking at the camera. Plain " +
            "background, no filters.",
        Icons.Outlined.Portrait,
    ),
    PhotoSlot(
        "full_length_photo", "Full-length photograph",
        "Head to toe, standing, your whole outline visible. Daylight and a plain " +
            "wall work best.",
        Icons.Outlined.Accessibility,
    ),
)

/**
 * Entry point for the photographs route. The back arrow pops navController, and everything else is
 * driven by the view model and the local pick state below.
 */
@Composable
fun PhotoUploadScreen(navController: NavHostController) {
    val context = LocalContext.current
    // The token is read from SessionManager once and kept across recompositions. A missing token
    // becomes an empty string rather than null before it reaches the view model.
    val token = remember { SessionManager(context).getToken().orEmpty() }
    val repository = remember { ApplicationRepository(RetrofitClient.apiService) }
    // viewModel() calls this factory only when no ApplicationViewModel exists yet for the current
    // owner. After that the existing instance, with its original token, is returned.
    val viewModel: ApplicationViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create ignores modelClass and returns an
            // ApplicationViewModel for every requested class.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ApplicationViewModel(repository, token) as T
        },
    )
    // uiState, slotBusy and slotError are Compose state read through delegates, so the screen
    // recomposes whenever the view model changes them.
    val state by viewModel.uiState
    val slotBusy by viewModel.slotBusy
    val slotErrors by viewModel.slotError
    // applicationData supplies hasPhoto and hasFullLengthPhoto, the server-side record of what has
    // already been uploaded.
    val data = state.applicationData

    // local picked URI per slot (cleared on upload success)
    val picked = remember { mutableStateMapOf<String, Uri?>() }
    // A non-null value is the part whose chooser dialog is open, and null hides the dialog.
    var pickerSlot by remember { mutableStateOf<String?>(null) }

    // Capture state lives at the screen root so it outlives the chooser dialog.
    var cameraUri by rememberSaveable { mutableStateOf<Uri?>(null) }
    // Both launchers read this as the slot to fill, so it must be set before either launch call.
    // Saving it keeps the target slot across activity recreation while the other app is in front.
    var cameraSlot by rememberSaveable { mutableStateOf<String?>(null) }

    // GetContent hands back null when the user backs out, and in that case nothing changes. A
    // chosen image replaces any earlier pick for the slot and clears that slot's previous error.
    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        val slot = cameraSlot
        if (uri != null && slot != null) {
            picked[slot] = uri
            viewModel.clearSlotError(slot)
        }
    }
    // TakePicture writes into the URI given at launch and returns only a success flag. The file
    // location is therefore read back from cameraUri, which the chooser set just before launching.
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

    // Counts the true flags. For example, hasPhoto true and hasFullLengthPhoto false gives 1,
    // which shows "1 of 2 uploaded" in MutedInk. Only 2 of 2 turns the line SuccessGreen.
    val uploadedCount = listOf(data.hasPhoto, data.hasFullLengthPhoto).count { it }

    PlumBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            // The back action pops the back stack and does not cancel an upload already started in
            // the view model.
            PremiumTopBar("Photographs", { navController.popBackStack() })

            // Scrolls vertically so both 210dp preview cards and the hint fit on short screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                Text(
                    "Both photographs are required before you can submit.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = LavenderInk,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    "$uploadedCount of ${photoSlots.size} uploaded",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (uploadedCount == photoSlots.size) SuccessGreen else MutedInk,
                )
                Spacer(modifier = Modifier.height(20.dp))

                // Cards are built in photoSlots order, and each one gets its state by looking up
                // its own part key.
                photoSlots.forEach { slot ->
                    val uploaded = if (slot.part == "photo") data.hasPhoto else data.hasFullLengthPhoto
                    // uploading is true only when slotBusy equals this part, since slotBusy holds
                    // a single value compared with ==. onUpload does nothing if the slot has no
                    // pick. On success the pick is removed. On failure the pick stays, so the card
                    // keeps its preview and shows "Try again" beside the error.
                    PhotoCard(
                        slot = slot,
                        uploaded = uploaded,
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
                // This hint does not depend on any state. Both the preview area and the button
                // open the same chooser.
                SurfaceCard(modifier = Modifier.fillMaxWidth(), contentPadding = 16.dp) {
                    Text(
                        "Tap a card to add or replace its photograph.",
                        style = MaterialTheme.typography.bodySmall,
                        color = LavenderInk,
                    )
                }
                Spacer(modifier = Modifier.height(28.dp))
            }
        }
    }

    // In-app source chooser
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
                galleryLauncher.launch("image/*")
            },
        )
    }
}

/**
 * Stateless card for one slot, with all state passed in by the caller. The preview shows the local
 * pick, the uploaded tick or an empty prompt. While uploading, an overlay covers it and every
 * control is disabled.
 */
@Composable
private fun PhotoCard(
    slot: PhotoSlot,
    uploaded: Boolean,
    localUri: Uri?,
    uploading: Boolean,
    error: String?,
    onChoose: () -> Unit,
    onClear: () -> Unit,
    onUpload: () -> Unit,
) {
    // The first matching case wins: error, then pending pick, then uploaded, then neutral. For
    // example, an uploaded slot with a new unsent pick turns Gold, and a failed upload of that
    // pick turns DangerRose.
    val accent = when {
        error != null -> DangerRose
        localUri != null -> Gold
        uploaded -> SuccessGreen
        else -> HairlineSoft
    }
    // The neutral hairline border keeps full opacity, while the coloured accents are drawn at half
    // alpha.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(PlumDeep)
            .border(1.dp, accent.copy(alpha = if (accent == HairlineSoft) 1f else 0.5f), RoundedCornerShape(18.dp)),
    ) {
        // Preview area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(210.dp)
                .background(PlumBlack.copy(alpha = 0.5f))
                .clickable(enabled = !uploading, onClick = onChoose),
            contentAlignment = Alignment.Center,
        ) {
            // A pending pick takes priority over the uploaded state, so a replacement is previewed
            // before it is sent.
            when {
                localUri != null -> AsyncImage(
                    model = localUri,
                    contentDescription = "${slot.title} preview",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                uploaded -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Outlined.CheckCircle, contentDescription = null,
                        tint = SuccessGreen, modifier = Modifier.size(30.dp),
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Uploaded", style = MaterialTheme.typography.titleMedium,
                        color = SuccessGreen,
                    )
                    Text(
                        "Tap to choose a replacement",
                        style = MaterialTheme.typography.labelSmall,
                        color = MutedInk,
                    )
                }
                else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(PlumSurface),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            slot.icon, contentDescription = null,
                            tint = LavenderInk, modifier = Modifier.size(24.dp),
                        )
                    }
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        "Add photograph", style = MaterialTheme.typography.titleMedium,
                        color = Ivory,
                    )
                    Text(
                        "Camera or gallery", style = MaterialTheme.typography.labelSmall,
                        color = MutedInk,
                    )
                }
            }

            // The overlay is declared after the content inside the Box, so it draws on top.
            // matchParentSize makes it cover exactly the 210dp preview area.
            if (uploading) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(PlumBlack.copy(alpha = 0.65f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(
                            color = Gold, strokeWidth = 2.dp,
                            modifier = Modifier.size(26.dp),
                        )
                        Spacer(modifier = Modifier.height(10.dp))
                        Text("Uploading…", style = MaterialTheme.typography.labelMedium, color = Ivory)
                    }
                }
            }
        }

        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    slot.title, modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium, color = Ivory,
                )
                // The pill is hidden while a pick is pending, because the preview then shows an
                // unsent replacement rather than the stored photograph.
                if (uploaded && localUri == null) {
                    StatusPill("Uploaded", SuccessGreen)
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                slot.requirement, style = MaterialTheme.typography.bodySmall,
                color = LavenderInk,
            )

            // The error text is whatever slotError holds for this part. It stays until a new pick,
            // a discard or a retry clears it.
            if (error != null) {
                Spacer(modifier = Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        Icons.Outlined.ErrorOutline, contentDescription = null,
                        tint = DangerRose, modifier = Modifier.size(15.dp),
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        error, style = MaterialTheme.typography.labelMedium,
                        color = DangerRose,
                    )
                }
            }

            when {
                // With a pending pick the card offers Upload and Discard. The label becomes "Try
                // again" while an error is present. Discard calls onClear, which drops the pick
                // and the error together.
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
                                .height(46.dp)
                                .width(46.dp)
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
                else -> {
                    // Without a pick there is only a chooser button. Its label reflects whether
                    // the server already has this photograph.
                    Spacer(modifier = Modifier.height(12.dp))
                    SecondaryButton(
                        text = if (uploaded) "Replace photograph" else "Choose photograph",
                        onClick = onChoose,
                        enabled = !uploading,
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                    )
                }
            }
        }
    }
}

/** In-app chooser offering the camera, the gallery, or (where supported) a
 *  document picker. */
@Composable
fun SourceChooser(
    onDismiss: () -> Unit,
    onCamera: () -> Unit,
    onGallery: () -> Unit,
    documentLabel: String? = null,
    onDocument: (() -> Unit)? = null,
) {
    // The dialog does not close itself when a row is tapped. Each callback must clear the caller's
    // own visibility state, as PhotoUploadScreen does by nulling pickerSlot before launching. The
    // only button is Cancel, which routes to onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Choose a source", style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                SourceRow(
                    icon = Icons.Outlined.PhotoCamera,
                    title = "Take a photo",
                    sub = "Open the camera",
                    onClick = onCamera,
                )
                Spacer(modifier = Modifier.height(4.dp))
                SourceRow(
                    icon = Icons.Outlined.Image,
                    title = "Choose from gallery",
                    sub = "Pick an existing photo",
                    onClick = onGallery,
                )
                // The document row appears only when onDocument is given. documentLabel on its own
                // has no effect and defaults to "Choose a PDF".
                if (onDocument != null) {
                    Spacer(modifier = Modifier.height(4.dp))
                    SourceRow(
                        icon = Icons.Outlined.PictureAsPdf,
                        title = documentLabel ?: "Choose a PDF",
                        sub = "From your files",
                        onClick = onDocument,
                    )
                }
            }
        },
        containerColor = PlumDeep,
    )
}

/**
 * One tappable option row used by SourceChooser.
 */
@Composable
private fun SourceRow(icon: ImageVector, title: String, sub: String, onClick: () -> Unit) {
    // clip comes before clickable so the ripple keeps the rounded shape. padding comes after it so
    // the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(PlumSurface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = GoldSoft, modifier = Modifier.size(19.dp))
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium, color = Ivory)
            Text(sub, style = MaterialTheme.typography.labelSmall, color = MutedInk)
        }
    }
}
