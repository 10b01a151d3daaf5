/*
 * Turns a contestant's free-text application record into one of five journey steps and draws that
 * journey, alongside small reusable cards and panels for the same screens. applicationStage
 * reduces a profile to an ApplicationStage, index() maps that stage to a position 0 to 4, and
 * JourneyPath lays out journeyLabels in a row or a column. JourneyPath draws one JourneyNode per
 * label and colours each node, connector and label by comparing its position with the active
 * index. stageDescription supplies the sentence shown under the active step in the vertical
 * layout. The remaining composables hold no state; they take text and callbacks from callers and
 * share the theme colours.
 */
package com.evdeza.misskarnataka.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.evdeza.misskarnataka.data.model.ContestantProfile
import com.evdeza.misskarnataka.ui.theme.DangerRose
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.HairlineGold
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.PlumDeep
import com.evdeza.misskarnataka.ui.theme.PlumSurface

/**
 * The labels are positional: label i belongs to the stage whose index() is i, so reordering or
 * adding labels changes which label each stage lights up, and the list size sets how many nodes
 * JourneyPath draws.
 */
private val journeyLabels = listOf("Apply", "Submit", "Fee", "Review", "Audition")

/**
 * Matches a negating prefix, then optional spaces, underscores or hyphens, then a positive stem,
 * so "Not shortlisted", "non_selected", "un-approved" and "Disapproved" all match and block the
 * SHORTLISTED branch.
 */
private val negativeOutcome = Regex("(not|non|dis|un)[\\s_-]*(shortlist|select|approv)", RegexOption.IGNORE_CASE)

// Derives the journey stage from the free-text application and payment status fields.
fun applicationStage(profile: ContestantProfile?): ApplicationStage {
    // A null profile and a profile with no application both give STARTED, which is distinct from
    // DRAFT, where an application exists but no later rule matched.
    val application = profile?.application ?: return ApplicationStage.STARTED
    // Null status and null payment both become empty strings, which contain none of the tested
    // substrings, so an application with neither field set ends as DRAFT.
    val status = application.status.orEmpty()
    val paid = application.paymentStatus ?: ""
    return when {
        // Checks run top-down, so status outranks payment: a status of "under review" gives REVIEW
        // even when payment reads "paid", and "shortlist"/"select"/"approv" win over everything.
        // Matching is case-insensitive substring matching; a negated outcome such as "Not approved",
        // "Unselected" or "Disapproved" is no shortlist and falls through to the checks below.
        !negativeOutcome.containsMatchIn(status) &&
            (status.contains("shortlist", true) || status.contains("select", true) || status.contains("approv", true)) -> ApplicationStage.SHORTLISTED
        status.contains("review", true) -> ApplicationStage.REVIEW
        // "paid" must equal the whole field ignoring case, so "Unpaid" does not count, while
        // "Payment successful" or "Completed" match by substring.
        paid.equals("paid", true) || paid.contains("success", true) || paid.contains("complete", true) -> ApplicationStage.PAID
        // A status such as "Awaiting payment" gives SUBMITTED only when the payment field did not
        // already give PAID one branch earlier.
        status.contains("submit", true) || status.contains("payment", true) -> ApplicationStage.SUBMITTED
        else -> ApplicationStage.DRAFT
    }
}

/**
 * STARTED and DRAFT share position 0, so both highlight "Apply"; SHORTLISTED is the last position,
 * "Audition", so no stage reaches past the end of journeyLabels.
 */
private fun ApplicationStage.index() = when (this) {
    ApplicationStage.STARTED, ApplicationStage.DRAFT -> 0
    ApplicationStage.SUBMITTED -> 1
    ApplicationStage.PAID -> 2
    ApplicationStage.REVIEW -> 3
    ApplicationStage.SHORTLISTED -> 4
}

@Composable
fun JourneyPath(
    stage: ApplicationStage,
    orientation: JourneyOrientation,
    modifier: Modifier = Modifier
) {
    val active = stage.index()
    when (orientation) {
        JourneyOrientation.Horizontal -> Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each step gets an equally weighted column whose two half-connectors meet the
            // neighbouring columns' halves. For example, with active = 2, column 2's left half is
            // gold (2 <= 2) and its right half is plum (2 < 2 is false), so the line is gold up to
            // the active node and plum after it.
            journeyLabels.forEachIndexed { index, label ->
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The first column has no left half and the last has no right half, so the
                        // line starts and ends at the outer nodes.
                        if (index > 0) {
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(2.dp)
                                    .background(if (index <= active) Gold else PlumSurface)
                            )
                        }
                        JourneyNode(index = index, active = active)
                        if (index < journeyLabels.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(2.dp)
                                    .background(if (index < active) Gold else PlumSurface)
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Here only the active label is bright; the vertical layout uses <= instead,
                    // so completed steps stay bright there too.
                    Text(label, color = if (index == active) Ivory else MutedInk, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        else -> Column(modifier = modifier) {
            // Each row holds a node with its connector below it, running down to the next row's
            // node. The connector under the active node is 64 dp instead of 40 dp to make room for
            // the description text beside it.
            journeyLabels.forEachIndexed { index, label ->
                Row(modifier = Modifier.fillMaxWidth()) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        JourneyNode(index = index, active = active)
                        if (index < journeyLabels.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .width(2.dp)
                                    .height(if (index == active) 64.dp else 40.dp)
                                    .background(if (index < active) Gold else PlumSurface)
                            )
                        }
                    }
                    Spacer(Modifier.width(16.dp))
                    Column(modifier = Modifier.padding(top = 2.dp)) {
                        Text(label, color = if (index <= active) Ivory else MutedInk, style = MaterialTheme.typography.titleMedium)
                        if (index == active) {
                            Spacer(Modifier.height(4.dp))
                            Text(stageDescription(stage), color = LavenderInk, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun JourneyNode(index: Int, active: Int) {
    // progress animates over 420 ms whenever a node moves between reached and not reached, but it
    // is only used as the alpha of completed nodes, so they fade in while the active and future
    // nodes change colour at once.
    val progress by animateFloatAsState(if (index <= active) 1f else 0f, animationSpec = tween(420), label = "journeyFill")
    val color = when {
        index < active -> Gold.copy(alpha = progress)
        index == active -> PlumBlack
        else -> PlumSurface
    }
    // The active node becomes a ring: a gold disc, then 3 dp of padding, then a plum disc, leaving
    // an 8 dp plum centre inside a 3 dp gold ring. Backgrounds drawn after padding fill only the
    // inset area, so the order of these modifiers forms the ring.
    Box(
        modifier = Modifier
            .size(14.dp)
            .clip(CircleShape)
            .background(color)
            .then(if (index == active) Modifier.background(Gold, CircleShape).padding(3.dp).background(PlumBlack, CircleShape) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        // The check mark appears only on completed nodes, drawn in PlumBlack over their gold fill.
        if (index < active) {
            androidx.compose.material3.Icon(Icons.Outlined.Check, null, Modifier.size(10.dp), tint = PlumBlack)
        }
    }
}

/**
 * In this file, only the vertical JourneyPath shows this text, under the active label.
 */
fun stageDescription(stage: ApplicationStage): String = when (stage) {
    ApplicationStage.STARTED -> "Your journey begins with the application form."
    ApplicationStage.DRAFT -> "Your draft is saved. Complete the remaining details when you're ready."
    ApplicationStage.SUBMITTED -> "Your application is in. We'll confirm your fee next."
    ApplicationStage.PAID -> "Your registration fee is confirmed."
    ApplicationStage.REVIEW -> "The pageant team is reviewing your application."
    ApplicationStage.SHORTLISTED -> "You're shortlisted. Audition updates will appear in Alerts."
}

@Composable
fun NextActionCard(
    title: String,
    support: String,
    button: String,
    primary: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The primary flag only changes the button style; both buttons fill the width and call the
    // same onClick.
    SurfaceCard(modifier = modifier) {
        Text(title, style = MaterialTheme.typography.titleMedium, color = Ivory)
        Spacer(Modifier.height(8.dp))
        Text(support, style = MaterialTheme.typography.bodyMedium, color = LavenderInk)
        Spacer(Modifier.height(16.dp))
        if (primary) {
            PrimaryButton(button, modifier = Modifier.fillMaxWidth(), onClick = onClick)
        } else {
            SecondaryButton(button, modifier = Modifier.fillMaxWidth(), onClick = onClick)
        }
    }
}

@Composable
fun PanIndiaHighlight(ageBand: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(PlumDeep)
            .border(1.dp, HairlineGold, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        androidx.compose.material3.Icon(Icons.Outlined.Public, null, tint = Gold, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text("Applications Open Across India", style = MaterialTheme.typography.titleMedium, color = Ivory)
            Spacer(Modifier.height(4.dp))
            // ageBand is inserted into the sentence unchanged, so the caller must pass text ready
            // to display.
            Text("Eligible women aged $ageBand can register and choose a preferred audition zone in Karnataka.", style = MaterialTheme.typography.bodyMedium, color = LavenderInk)
        }
    }
}

@Composable
fun SkeletonBlock(modifier: Modifier = Modifier) {
    // The block has no content and no size of its own, so the caller's modifier must set its width
    // and height or nothing is drawn.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(PlumSurface.copy(alpha = 0.72f))
    )
}

@Composable
fun ErrorPanel(message: String, modifier: Modifier = Modifier, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(DangerRose.copy(alpha = 0.12f))
            .padding(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        androidx.compose.material3.Icon(Icons.Outlined.ErrorOutline, null, tint = DangerRose)
        Spacer(Modifier.width(12.dp))
        // The weight takes the remaining width after the icon, so a long message wraps beside the
        // icon instead of pushing the row wider.
        Column(Modifier.weight(1f)) {
            Text(message, style = MaterialTheme.typography.bodyMedium, color = Ivory)
            // The retry button appears only when both a label and a callback are given; if either
            // is null, the panel shows the message alone.
            if (actionLabel != null && onAction != null) {
                TextButton(onClick = onAction) { Text(actionLabel, color = DangerRose) }
            }
        }
    }
}

@Composable
fun EmptyState(
    icon: ImageVector = Icons.Outlined.AutoAwesome,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        androidx.compose.material3.Icon(icon, null, tint = LavenderInk, modifier = Modifier.size(28.dp))
        Spacer(Modifier.height(16.dp))
        Text(title, style = MaterialTheme.typography.titleMedium, color = Ivory)
        Spacer(Modifier.height(8.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium, color = LavenderInk)
        // As in ErrorPanel, a missing label or a missing callback hides the action, and the extra
        // spacer is added only when the button is drawn.
        if (action != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            TextButton(onClick = onAction) { Text(action, color = Gold) }
        }
    }
}

@Composable
fun InfoRow(label: String, value: String, modifier: Modifier = Modifier, icon: ImageVector? = null, tint: Color = LavenderInk) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Without an icon the text column starts at the row edge; tint colours only the icon, and
        // the label keeps LavenderInk.
        if (icon != null) {
            androidx.compose.material3.Icon(icon, null, tint = tint)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = LavenderInk)
            Text(value, style = MaterialTheme.typography.bodyLarge, color = Ivory)
        }
    }
}

@Composable
fun TextDivider(modifier: Modifier = Modifier) {
    // Keeps the divider colour in one place, so every TextDivider uses the same hairline colour.
    HorizontalDivider(modifier = modifier, color = HairlineSoft)
}
