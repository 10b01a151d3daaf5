/*
 * Shared Compose pieces for the plum-and-gold look: a gradient backdrop with optional gold flecks,
 * a top bar, cards, buttons, pills, a typeset wordmark, a crown badge and a five-tab bottom bar,
 * plus the label and tint for each ApplicationStage. Screens nest them: PlumBackground fills the
 * screen and draws its content over the gradient, and the cards and buttons take a modifier so the
 * caller decides size and spacing. None of them keeps state; each draws from its arguments and the
 * theme colours, and only the bottom bar acts, by navigating the NavHostController it is given.
 */
package com.evdeza.misskarnataka.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.R
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.GoldDeep
import com.evdeza.misskarnataka.ui.theme.GoldSoft
import com.evdeza.misskarnataka.ui.theme.HairlineGold
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk
import com.evdeza.misskarnataka.ui.theme.MutedInk
import com.evdeza.misskarnataka.ui.theme.PlumBlack
import com.evdeza.misskarnataka.ui.theme.PlumDeep
import com.evdeza.misskarnataka.ui.theme.PlumRoyal
import com.evdeza.misskarnataka.ui.theme.PlumSurface
import com.evdeza.misskarnataka.ui.theme.SuccessGreen
import com.evdeza.misskarnataka.ui.theme.WarnAmber

/** The journey stages that [applicationStage] derives from the profile. */
enum class ApplicationStage { STARTED, DRAFT, SUBMITTED, PAID, REVIEW, SHORTLISTED }

enum class JourneyOrientation { Horizontal, Vertical }

/**
 * The when is exhaustive over the enum with no else, so a new stage fails to compile until it gets
 * a label here and a colour in stageTint.
 */
fun stageLabel(stage: ApplicationStage): String = when (stage) {
    ApplicationStage.STARTED -> "Not started"
    ApplicationStage.DRAFT -> "Draft"
    ApplicationStage.SUBMITTED -> "Submitted"
    ApplicationStage.PAID -> "Fee paid"
    ApplicationStage.REVIEW -> "In review"
    ApplicationStage.SHORTLISTED -> "Shortlisted"
}

/**
 * Stages share three colours: lavender before submission, amber for SUBMITTED and REVIEW while the
 * applicant waits, and green for PAID and SHORTLISTED.
 */
@Composable
fun stageTint(stage: ApplicationStage): Color = when (stage) {
    ApplicationStage.STARTED, ApplicationStage.DRAFT -> LavenderInk
    ApplicationStage.SUBMITTED, ApplicationStage.REVIEW -> WarnAmber
    ApplicationStage.PAID, ApplicationStage.SHORTLISTED -> SuccessGreen
}

/** Drawables of the brand: plain placeholders until the campaign art is supplied. */
object BrandImages {
    /**
     * Each value is an R.drawable resource id, an Int, not a loaded image.
     */
    val heroCover = R.drawable.hero_cover
    val campaignModel = R.drawable.campaign_model
    val slideCrown = R.drawable.slide_crown
    val slideRunway = R.drawable.slide_runway
    val slideStage = R.drawable.slide_stage
}

/** The page gradient, from the royal plum at the top to the page colour. */
val plumGradient: Brush
    /**
     * A composable getter, so each read builds a new Brush; the three colours are spaced evenly
     * over the height.
     */
    @Composable get() = Brush.verticalGradient(listOf(PlumRoyal, PlumDeep, PlumBlack))

/** Every screen's backdrop; [showConfetti] scatters gold flecks over it. */
@Composable
fun PlumBackground(showConfetti: Boolean = false, content: @Composable BoxScope.() -> Unit) {
    val fleck = Gold
    Box(Modifier.fillMaxSize().background(plumGradient)) {
        // The Canvas comes before content in the Box, so the flecks are drawn behind whatever the
        // screen puts on top.
        if (showConfetti) {
            // Alpha cycles 0.35, 0.55, 0.75 with i % 3 and the radius 4, 6, 8, 10 px with i % 4;
            // the fifth fleck (i = 4) is drawn at alpha 0.55 with radius 4.
            Canvas(Modifier.fillMaxSize()) {
                // Fixed positions (fractions of the screen), so the flecks never jump on recomposition.
                listOf(0.1f to 0.08f, 0.3f to 0.15f, 0.55f to 0.05f, 0.8f to 0.12f, 0.92f to 0.3f,
                    0.2f to 0.35f, 0.7f to 0.4f, 0.15f to 0.7f, 0.85f to 0.75f, 0.5f to 0.88f)
                    .forEachIndexed { i, (x, y) ->
                        drawCircle(fleck.copy(alpha = 0.35f + (i % 3) * 0.2f), radius = 4f + (i % 4) * 2f,
                            center = Offset(size.width * x, size.height * y))
                    }
            }
        }
        content()
    }
}

@Composable
fun PremiumTopBar(title: String, onBack: (() -> Unit)? = null) {
    // Without onBack a 12 dp spacer stands where the arrow would be, so the title keeps an inset
    // from the edge; the row is 48 dp tall either way.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp).height(48.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back", tint = Ivory)
            }
        } else {
            Spacer(Modifier.width(12.dp))
        }
        Text(title, style = MaterialTheme.typography.titleLarge, color = Ivory)
    }
}

@Composable
fun SurfaceCard(
    modifier: Modifier = Modifier,
    contentPadding: Dp = 20.dp,
    radius: Dp = 20.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    // The caller's modifier comes first, so its size and outer padding lie outside the card; clip
    // precedes background and border so both follow the rounded corners, and contentPadding comes
    // last so it sits inside the border.
    Column(
        modifier
            .clip(RoundedCornerShape(radius))
            .background(PlumDeep)
            .border(1.dp, HairlineSoft, RoundedCornerShape(radius))
            .padding(contentPadding),
        content = content
    )
}

@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    // Upper-cases the text itself, so callers pass it in normal case.
    Text(text.uppercase(), modifier = modifier, style = MaterialTheme.typography.labelMedium, color = Gold)
}

@Composable
fun PrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit
) {
    // While loading the button is disabled, so repeated taps can't call onClick again, and a gold
    // spinner takes the text's place on the disabled PlumSurface container; the 52 dp height is
    // added after the caller's modifier.
    Button(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Gold, contentColor = PlumBlack,
            disabledContainerColor = PlumSurface, disabledContentColor = MutedInk
        )
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Gold, strokeWidth = 2.dp)
        else Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun SecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The border follows enabled by hand, gold or the soft hairline; no height is set, so callers
    // such as the form's Back button give one through the modifier.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(26.dp),
        border = androidx.compose.foundation.BorderStroke(1.dp, if (enabled) Gold else HairlineSoft),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Gold, disabledContentColor = MutedInk)
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun StatusPill(text: String, color: Color, modifier: Modifier = Modifier) {
    // One colour tints three layers: a 16% fill, a 50% border and the full-strength text.
    // RoundedCornerShape(50) is a percentage, half the height, which gives a capsule.
    Text(
        text,
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.5f), RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        color = color
    )
}

@Composable
fun SkeletonCard(modifier: Modifier = Modifier) {
    // Full width is added after the caller's modifier; everything else is left to SkeletonBlock.
    SkeletonBlock(modifier.fillMaxWidth())
}

@Composable
fun MetaRow(icon: ImageVector, title: String, subtitle: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, so accessibility services read only the title and
        // subtitle.
        Icon(icon, contentDescription = null, tint = Gold)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleSmall, color = Ivory)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = LavenderInk)
        }
    }
}

/**
 * The app's wordmark set in type. Its width is [size], [width] or about 1.6 times
 * [logoHeight], whichever is given; [isDark] false keeps it gold on any backdrop. It carries the
 * tagline only when [showTagline] is set.
 */
@Composable
fun Wordmark(
    modifier: Modifier = Modifier,
    size: Dp? = null,
    width: Dp? = null,
    logoHeight: Dp? = null,
    isDark: Boolean = true,
    showTagline: Boolean = false
) {
    // With nothing given the width is 180 dp; a logoHeight of 50 dp alone gives 80 dp.
    val w = size ?: width ?: logoHeight?.times(1.6f) ?: 180.dp
    // The flat case is still a Brush, a two-stop gradient of one colour, so both texts can set
    // brush in either branch.
    val ink = if (isDark) Brush.linearGradient(listOf(GoldSoft, Gold, GoldDeep)) else Brush.linearGradient(listOf(Gold, Gold))
    Column(modifier.width(w), horizontalAlignment = Alignment.CenterHorizontally) {
        // Type scales with the width, its plain number turned into sp: at 180 dp MISS is 15 sp
        // with 4.5 sp letter spacing, and Karnataka below it is 30 sp.
        Text("MISS", style = MaterialTheme.typography.labelLarge.copy(brush = ink, fontSize = (w.value / 12).sp, letterSpacing = (w.value / 40).sp))
        Text(
            "Karnataka",
            style = MaterialTheme.typography.displaySmall.copy(brush = ink, fontSize = (w.value / 6).sp, fontFamily = FontFamily.Serif),
            textAlign = TextAlign.Center
        )
        if (showTagline) {
            Text("A Grand New Chapter", style = MaterialTheme.typography.labelSmall, color = LavenderInk)
        }
    }
}

@Composable
fun PoweredByEvdeza(modifier: Modifier = Modifier) {
    Text(
        "Powered by Evdeza",
        modifier = modifier,
        style = MaterialTheme.typography.labelSmall,
        color = MutedInk,
        textAlign = TextAlign.Center
    )
}

@Composable
fun CrownBadge(size: Dp = 96.dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Gold.copy(alpha = 0.14f)).border(1.dp, HairlineGold, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The icon is half the badge, 48 dp in the default 96 dp circle.
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null, tint = Gold, modifier = Modifier.size(size / 2))
    }
}

/** The bottom bar over the Screens that carry a title and icon. */
@Composable
fun MKBottomBarV2(navController: NavHostController, currentRoute: String?) {
    // The !! require all five Screens to carry a title and an icon; one without would throw when
    // the bar is first composed.
    val items = listOf(Screen.Home, Screen.Application, Screen.Status, Screen.Notifications, Screen.Profile)
        .map { NavItem(it.route, it.title!!, it.icon!!) }
    Row(
        Modifier.fillMaxWidth().background(PlumDeep).border(1.dp, HairlineSoft).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround
    ) {
        items.forEach { item ->
            val selected = item.route == currentRoute
            val tint = if (selected) Gold else MutedInk
            Column(
                Modifier.clip(RoundedCornerShape(12.dp)).clickable {
                    // A tap on the tab already shown does nothing.
                    if (!selected) navController.navigate(item.route) {
                        // One entry per tab: going back to Home leaves the app. Home drops what stands
                        // above it, so it always shows Home; the other tabs keep and restore their state.
                        val isHome = item.route == Screen.Home.route
                        // For example, going from Profile to Status saves Profile's state as it is
                        // popped, and a later tap on Profile restores it instead of starting
                        // fresh.
                        popUpTo(Screen.Home.route) { saveState = !isHome }
                        // Keeps a second copy of the tab from landing on top of itself.
                        launchSingleTop = true
                        restoreState = !isHome
                    }
                }.padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(item.icon, contentDescription = null, tint = tint)
                // The label is the only name of the tab, since the icon has no content
                // description; the selected tab also gets SemiBold.
                Text(item.label, style = MaterialTheme.typography.labelSmall, color = tint,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}
