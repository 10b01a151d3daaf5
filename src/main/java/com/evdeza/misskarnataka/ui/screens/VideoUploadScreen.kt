/*
 * Shows the introduction-video upload screen. The user records a clip with the camera or picks one
 * from the gallery, previews it and then uploads it through ApplicationViewModel. Both pickers
 * feed the same take() step, which stores the URI and reads the clip's byte size and duration
 * through MediaFiles. Those values are checked against the two limits below, and the result sets
 * the frame border, the chips, the warnings and whether the upload button is enabled. When a save
 * finishes without error and the server data reports a video, the effect clears the pick and
 * switches the frame to the success message.
 */
package com.evdeza.misskarnataka.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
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
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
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
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.theme.DangerRose
import com.evdeza.misskarnataka.ui.theme.GoldSoft
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.PlumDeep
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.ui.theme.SuccessGreen
import com.evdeza.misskarnataka.ui.theme.WarnAmber
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.util.MediaFiles
import com.evdeza.misskarnataka.viewmodel.ApplicationViewModel

/**
 * Hard upload limit of 60 MiB, which is 62,914,560 bytes. A clip one byte over sets overSize,
 * which disables the upload button.
 */
private const val MAX_VIDEO_BYTES = 60L * 1024 * 1024
/**
 * Soft length limit of 95,000 ms, checked with a strict greater-than. A 94 s gallery clip gets no
 * warning and a 96 s clip gets the amber one. It only warns and never blocks the upload.
 */
private const val SUGGESTED_MAX_MS = 95_000L

/**
 * Screen entry point. It builds its own session, repository and view model and keeps the pick
 * state in remember, so that state lasts only while this screen is in composition.
 */
@Composable
fun VideoUploadScreen(navController: NavHostController) {
    val context = LocalContext.current

    // A missing token becomes an empty string. Because of remember it is read once per
    // composition, not on every recomposition.
    val token = remember { SessionManager(context).getToken().orEmpty() }
    val repository = remember { ApplicationRepository(RetrofitClient.apiService) }
    // viewModel() keeps one instance per ViewModelStoreOwner, so this factory runs only on the
    // first creation. Later token or repository values are not passed to an existing view model.
    val viewModel: ApplicationViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ApplicationViewModel(repository, token) as T
        }
    )
    val uiState by viewModel.uiState
    val appData = uiState.applicationData

    // Holds the clip chosen locally but not yet uploaded. A null value means nothing is staged.
    var pickedUri by remember { mutableStateOf<Uri?>(null) }
    // Both fields start at zero, so neither limit flag is set before a clip is picked.
    var info by remember { mutableStateOf(MediaFiles.VideoInfo(0L, 0L)) }
    // Shows the uploaded state right after a successful upload, until the user picks again.
    var justUploaded by remember { mutableStateOf(false) }

    // Shared result handler for both launchers. A null URI from a cancelled picker is ignored, so
    // the current pick stays. A real pick also clears the success flag and any earlier view-model
    // error, so the old message does not sit under the new clip.
    fun take(uri: Uri?) {
        if (uri != null) {
            pickedUri = uri
            info = MediaFiles.videoInfo(context, uri)
            justUploaded = false
            viewModel.clearError()
        }
    }

    // Camera launcher. Only RESULT_OK is taken, and then only the data URI from the returned
    // intent.
    val recorder = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) take(result.data?.data)
    }
    // System content picker. It returns null on cancel, which take() drops.
    val fromGallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { take(it) }

    // Keyed only on isSaving, so it runs on first composition and after each change of the saving
    // flag. Picking a clip alone does not trigger it. The clip is treated as uploaded only when
    // saving has stopped, the server data now has a video, a clip is still staged and there is no
    // error. A failed upload leaves the pick in place for a retry.
    LaunchedEffect(uiState.isSaving) {
        if (!uiState.isSaving && appData.hasIntroVideo && pickedUri != null && uiState.errorMessage == null) {
            justUploaded = true
            pickedUri = null
        }
    }

    // Both flags come from the last info set by take() or Remove.
    val overSize = info.bytes > MAX_VIDEO_BYTES
    val overLength = info.durationMs > SUGGESTED_MAX_MS

    PlumBackground {
        Column(modifier = Modifier.fillMaxSize()) {
            PremiumTopBar(title = "Introduction video", onBack = { navController.popBackStack() })

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                RequirementBar()
                Spacer(modifier = Modifier.height(18.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1.6f)
                        .clip(RoundedCornerShape(18.dp))
                        .background(PlumBlack.copy(alpha = 0.6f))
                        .border(
                            1.dp,
                            when {
                                // The checks run in order, so an oversize clip shows a red border
                                // even though a clip is also picked.
                                overSize -> DangerRose
                                pickedUri != null -> Gold
                                appData.hasIntroVideo || justUploaded -> SuccessGreen
                                else -> HairlineSoft
                            },
                            RoundedCornerShape(18.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    val selected = pickedUri
                    // A staged clip takes priority over the success message, so picking a
                    // replacement shows its preview in the frame.
                    when {
                        selected != null -> VideoPreview(uri = selected, modifier = Modifier.fillMaxSize())
                        appData.hasIntroVideo || justUploaded -> StageMessage(
                            icon = Icons.Outlined.CheckCircle,
                            tint = SuccessGreen,
                            title = "Introduction video uploaded",
                            sub = "Record or pick another to replace it.",
                        )
                        else -> StageMessage(
                            icon = Icons.Outlined.Movie,
                            tint = LavenderInk,
                            title = "No video yet",
                            sub = "Record now, or choose one from your gallery.",
                        )
                    }
                }

                // The chips, the Remove action and the warnings appear only while a clip is
                // staged.
                if (pickedUri != null) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Duration chip. It falls back to a label when the formatted text is
                        // blank, and turns amber past the soft limit.
                        MetaChip(
                            icon = Icons.Outlined.Schedule,
                            text = MediaFiles.formatDuration(info.durationMs).ifBlank { "Unknown length" },
                            tint = if (overLength) WarnAmber else LavenderInk,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // Size chip. It falls back to a label when the formatted text is blank,
                        // and turns red past the hard limit.
                        MetaChip(
                            icon = Icons.Outlined.Storage,
                            text = MediaFiles.formatSize(info.bytes).ifBlank { "Unknown size" },
                            tint = if (overSize) DangerRose else LavenderInk,
                        )
                        // The weighted spacer pushes Remove to the right edge of the row.
                        Spacer(modifier = Modifier.weight(1f))
                        // Remove resets the pick and info, which clears both limit flags. It does
                        // not touch justUploaded or the server copy.
                        Text(
                            text = "Remove",
                            color = MutedInk,
                            style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier
                                .clickable { pickedUri = null; info = MediaFiles.VideoInfo(0L, 0L) }
                                .padding(6.dp),
                        )
                    }

                    when {
                        // Only one warning shows. A clip that is both too big and too long gets
                        // only the red size warning.
                        overSize -> {
                            Spacer(modifier = Modifier.height(8.dp))
                            Warning(
                                tint = DangerRose,
                                text = "This video is over the 60 MB limit. Record a shorter clip, or pick a lower-resolution one.",
                            )
                        }
                        overLength -> {
                            Spacer(modifier = Modifier.height(8.dp))
                            Warning(
                                tint = WarnAmber,
                                text = "Longer than about 90 seconds. It will still upload, but keep it short — the jury watches the first minute.",
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    SourceCard(
                        icon = Icons.Outlined.Videocam,
                        title = "Record now",
                        sub = "Open the camera",
                        modifier = Modifier.weight(1f),
                    ) {
                        // EXTRA_DURATION_LIMIT is in seconds, so the camera stops at 90 s, below
                        // the 95 s soft limit. EXTRA_VIDEO_QUALITY 1 asks for MediaStore's
                        // high-quality setting.
                        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, 90)
                            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                        recorder.launch(intent)
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    SourceCard(
                        icon = Icons.Outlined.VideoLibrary,
                        title = "From gallery",
                        sub = "Pick a saved video",
                        modifier = Modifier.weight(1f),
                    ) { fromGallery.launch("video/*") }
                }

                Spacer(modifier = Modifier.height(20.dp))
                // The label switches to "Try again" only when an error exists and a clip is still
                // staged. The button is enabled only for a staged clip that is within the size
                // limit, and only while no save is in progress. The click reads pickedUri again,
                // so a null pick sends nothing.
                PrimaryButton(
                    text = if (uiState.errorMessage != null && pickedUri != null) "Try again" else "Upload video",
                    modifier = Modifier.fillMaxWidth(),
                    enabled = pickedUri != null && !overSize && !uiState.isSaving,
                    loading = uiState.isSaving,
                ) { pickedUri?.let { viewModel.uploadVideo(context, it) } }

                // Any view-model error is shown here, even one that was not caused by an upload
                // from this screen.
                uiState.errorMessage?.let {
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodyMedium,
                        color = DangerRose,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))
                SectionLabel("Tips for a great introduction")
                Spacer(modifier = Modifier.height(10.dp))
                SurfaceCard(modifier = Modifier.fillMaxWidth(), contentPadding = 16.dp) {
                    // Static tips; the list is rebuilt on each recomposition.
                    listOf(
                        "Good light on your face, quiet room, camera at eye level.",
                        "Say your name, district and a line about yourself in the first 10 seconds.",
                        "Talk to the camera, not the panel — but speak warmly.",
                        "Keep it under 90 seconds; we recommend about 60.",
                        "You can re-upload any time to replace it.",
                    ).forEach { tip ->
                        Row(modifier = Modifier.padding(vertical = 3.dp)) {
                            Text("•", color = Gold, modifier = Modifier.padding(end = 8.dp), fontSize = 13.sp)
                            Text(tip, color = MutedInk, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(28.dp))
            }
        }
    }
}

/** At-a-glance summary of the video limits. */
@Composable
private fun RequirementBar() {
    // Three equal-width columns, one for each limit, separated by hairline dividers.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(PlumDeep)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each Triple is destructured into the icon, the bold value and the small note under it.
        listOf(
            Triple(Icons.Outlined.Schedule, "About 60s", "up to 90"),
            Triple(Icons.Outlined.Storage, "60 MB max", "one clip"),
            Triple(Icons.Outlined.StarBorder, "Optional", "but recommended"),
        ).forEachIndexed { index, (icon, value, note) ->
            if (index > 0) {
                // The divider is drawn only before the second and third items, so three items get
                // two dividers.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(34.dp)
                        .background(HairlineSoft),
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(icon, contentDescription = null, tint = GoldSoft, modifier = Modifier.size(17.dp))
                Spacer(modifier = Modifier.height(5.dp))
                Text(value, color = Ivory, style = MaterialTheme.typography.labelMedium)
                Text(note, color = MutedInk, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/** Inline player for the picked clip; tapping toggles play and pause. */
@Composable
private fun VideoPreview(uri: Uri, modifier: Modifier = Modifier) {
    // Keyed on uri, so picking a different clip resets the play state and drops the old view
    // reference; the player below is keyed the same way, so its factory builds a view for the new
    // clip and stores it here.
    var playing by remember(uri) { mutableStateOf(false) }
    var videoView by remember(uri) { mutableStateOf<VideoView?>(null) }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // AndroidView runs its factory once per view instance. Wrapping it in key(uri) removes the
        // old VideoView and creates a new one when the URI changes.
        key(uri) { AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                VideoView(ctx).apply {
                    setVideoURI(uri)
                    // When the media is prepared, looping is turned off and the view seeks to 1 ms
                    // before any play.
                    setOnPreparedListener { mp ->
                        mp.isLooping = false
                        seekTo(1)
                    }
                    // When playback ends the flag is reset, so the play overlay shows again and
                    // the next tap calls start().
                    setOnCompletionListener { playing = false }
                    videoView = this
                }
            },
        ) }

        // A transparent layer over the player handles every tap, so clicks never reach the
        // VideoView.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable {
                    // Taps before the factory has run find no view and do nothing.
                    val view = videoView ?: return@clickable
                    if (playing) {
                        view.pause()
                        playing = false
                    } else {
                        view.start()
                        playing = true
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // The play badge shows only while paused or stopped.
            if (!playing) {
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(PlumBlack.copy(alpha = 0.62f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Outlined.PlayArrow, "Play", tint = GoldSoft, modifier = Modifier.size(28.dp))
                }
            }
        }
    }

    // The onDispose lambda captures this uri's view state. When the URI changes or the preview
    // leaves composition, it stops the old VideoView, not the new one.
    DisposableEffect(uri) {
        onDispose { videoView?.stopPlayback() }
    }
}

/**
 * Centred icon with a title and subtitle, used as the empty-frame and uploaded-frame message.
 */
@Composable
private fun StageMessage(icon: ImageVector, tint: Color, title: String, sub: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(38.dp))
        Spacer(modifier = Modifier.height(10.dp))
        Text(title, color = Ivory, style = MaterialTheme.typography.titleMedium)
        Text(sub, color = MutedInk, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A RoundedCornerShape of 50 percent gives a pill shape. The tint colours both the icon and the
 * text, so the limit state shows in both.
 */
@Composable
private fun MetaChip(icon: ImageVector, text: String, tint: Color) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(PlumDeep)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(13.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(text, color = tint, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Full-width notice drawn on a 12 percent alpha wash of the same tint as its icon and text.
 */
@Composable
private fun Warning(tint: Color, text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tint.copy(alpha = 0.12f))
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(Icons.Outlined.ErrorOutline, contentDescription = null, tint = tint, modifier = Modifier.size(15.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text(text = text, style = MaterialTheme.typography.bodyMedium, color = tint)
    }
}

/**
 * Tappable picker card. The modifier order clips before clickable, so the ripple follows the
 * rounded corners. Padding comes after clickable, so the padded area is also tappable.
 */
@Composable
private fun SourceCard(
    icon: ImageVector,
    title: String,
    sub: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(PlumDeep)
            .border(1.dp, HairlineSoft, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Circular badge behind the source icon.
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(PlumSurface),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = GoldSoft, modifier = Modifier.size(21.dp))
        }
        Spacer(modifier = Modifier.height(9.dp))
        Text(title, color = Ivory, style = MaterialTheme.typography.titleMedium)
        Text(sub, color = MutedInk, style = MaterialTheme.typography.labelSmall)
    }
}
