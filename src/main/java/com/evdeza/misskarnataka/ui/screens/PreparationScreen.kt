/*
 * Holds the fixed preparation guidance and the screen that shows one topic of it.
 * PreparationTopics is a list of six topics, each split into headed sections of short bullet
 * points. preparationTopic turns a navigation key into one of those topics, and PreparationScreen
 * renders the result as a scrolling page of title, intro and one card per section. The page ends
 * with a card that opens the organiser messages screen. The only state involved is the remembered
 * scroll position, so the same key always produces the same page.
 */
package com.evdeza.misskarnataka.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.Spa
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.evdeza.misskarnataka.ui.components.EditorialKicker
import com.evdeza.misskarnataka.ui.components.MetaRow
import com.evdeza.misskarnataka.ui.components.PlumBackground
import com.evdeza.misskarnataka.ui.components.PremiumTopBar
import com.evdeza.misskarnataka.ui.components.SectionLabel
import com.evdeza.misskarnataka.ui.components.SurfaceCard
import com.evdeza.misskarnataka.ui.navigation.Screen
import com.evdeza.misskarnataka.ui.theme.Gold
import com.evdeza.misskarnataka.ui.theme.HairlineSoft
import com.evdeza.misskarnataka.ui.theme.Ivory
import com.evdeza.misskarnataka.ui.theme.LavenderInk

/**
 * One headed group of advice. Each string in points becomes its own bullet row inside a single
 * card, in list order, and an empty points list still draws the heading and an empty card.
 */
data class PrepSection(val heading: String, val points: List<String>)

/**
 * A full preparation page. key is what the route argument is compared against, so it has to match
 * the string passed when navigating here. kicker sits above title as a small lead-in, intro is one
 * paragraph, and sections are drawn top to bottom in the order given.
 */
data class PrepTopic(
    val key: String,
    val title: String,
    val kicker: String,
    val icon: ImageVector,
    val intro: String,
    val sections: List<PrepSection>,
)

/**
 * Order matters: the first entry, grooming, is the fallback for any unmatched key, and the list
 * must stay non-empty because the lookup calls first() on it. Keys should be unique, since the
 * lookup returns the first match and a later topic with the same key could never be shown. For
 * example, "video" resolves to the fifth topic, while null or "vid" resolves to grooming. The size
 * and format limits quoted in the photo, video and document points are display text only; nothing
 * in this file checks uploads against them.
 */
val PreparationTopics = listOf(
    PrepTopic(
        key = "grooming", title = "Grooming tips", kicker = "Look after the basics first", icon = Icons.Outlined.Spa,
        intro = "Judges notice consistency long before they notice glamour. Small habits kept for a few weeks read on camera far more than anything done the night before.",
        sections = listOf(
            PrepSection("Skin and hair", listOf(
                "Settle on a simple routine and keep it — cleanse, moisturise, sunscreen every day.",
                "Book a trim two to three weeks before an audition, never the day before.",
                "Treat anything new — a facial, a colour, a product — as a test done a month out, not a week out.")),
            PrepSection("Fitness and posture", listOf(
                "Walk daily. Stamina shows on stage more than gym hours do.",
                "Practise standing tall against a wall: heels, hips, shoulders, head in one line.",
                "Sleep is the cheapest grooming there is. Seven hours changes how a face photographs.")),
            PrepSection("Grooming on the day", listOf(
                "Carry your own kit: pins, blotting paper, a mirror, a spare pair of stockings.",
                "Keep make-up close to your everyday face. Stage lighting exaggerates everything.",
                "Break in every shoe before the day. Nothing ruins a walk like a new heel.")),
        ),
    ),
    PrepTopic(
        key = "audition", title = "Audition preparation", kicker = "Walk in knowing your own answers", icon = Icons.Outlined.EmojiEvents,
        intro = "An audition is a short conversation and a short walk. Both reward preparation that is specific to you rather than rehearsed lines.",
        sections = listOf(
            PrepSection("Before the day", listOf(
                "Write your own one-minute introduction: name, district, what you do, what you care about.",
                "Prepare a talent you can perform in ninety seconds without props you may not be allowed.",
                "Know why you are competing. \"I want to win\" is not an answer; a cause you can name is.")),
            PrepSection("On the day", listOf(
                "Arrive early enough to be calm. Rushed contestants audition badly.",
                "Carry your registration ID and your original documents alongside the copies you uploaded.",
                "Eat something light. A long audition day with nothing since breakfast shows on stage.")),
            PrepSection("In the room", listOf(
                "Take one breath before you answer. A short pause reads as composure, not hesitation.",
                "Answer the question that was asked, then stop. Padding weakens a good answer.",
                "If you don't know something, say so plainly. Judges have heard every bluff.")),
        ),
    ),
    PrepTopic(
        key = "styling", title = "Styling guide", kicker = "Fit first, fashion second", icon = Icons.Outlined.Checkroom,
        intro = "A well-fitted, simple outfit beats an expensive one that does not fit. Choose clothes you can move, sit and walk in without adjusting them.",
        sections = listOf(
            PrepSection("Silhouette", listOf(
                "Pick one focal point — neckline, waist, or hemline — and keep the rest quiet.",
                "Solid colours photograph better than busy prints under stage lights.",
                "Test the full outfit while walking, sitting and climbing steps before you commit.")),
            PrepSection("Colour", listOf(
                "Deep jewel tones and clean neutrals hold up under most lighting.",
                "Avoid anything close to your skin tone head-to-toe — it flattens on camera.",
                "Bring a second option in a different colour if the venue lighting is unknown.")),
            PrepSection("Accessories", listOf(
                "One statement piece at most. Competing jewellery reads as clutter.",
                "Heels you have already walked a full hour in, never a brand-new pair.",
                "Keep a neutral shawl or jacket in your bag for travel and waiting rooms.")),
        ),
    ),
    PrepTopic(
        key = "photos", title = "Photo guidelines", kicker = "What the app needs, and what reads well", icon = Icons.Outlined.PhotoCamera,
        intro = "Your photographs are the first thing the panel sees. Two are required — a clear portrait and a full-length shot — and both are far easier to get right in daylight than in a studio.",
        sections = listOf(
            PrepSection("What the app requires", listOf(
                "A profile photograph: head and shoulders, face clearly visible, looking at the camera.",
                "A full-length photograph: head to toe, standing, with your whole outline visible.",
                "JPG, PNG or WebP. The app compresses each photo before uploading, so a normal phone picture is fine.")),
            PrepSection("Getting a good frame", listOf(
                "Shoot outdoors in open shade, or indoors facing a window. Never with a window behind you.",
                "Plain background — a wall, a door, the sky. No family, no furniture, no busy street.",
                "Hold the phone at chest height for full-length and eye height for the portrait.")),
            PrepSection("Avoid", listOf(
                "Filters, beauty modes and heavy editing. Verification compares your photo to your ID.",
                "Sunglasses, caps, or hair across the face in the portrait.",
                "Group photos cropped down to you — they read as exactly that.")),
        ),
    ),
    PrepTopic(
        key = "video", title = "Introduction video tips", kicker = "One minute, spoken to one person", icon = Icons.Outlined.Videocam,
        intro = "The introduction video is where a panel hears you rather than looks at you. Speak to the lens as if it were one person sitting across a table.",
        sections = listOf(
            PrepSection("What the app accepts", listOf(
                "Record in the app or pick a video from your gallery — the recorder stops at about ninety seconds.",
                "Up to 60 MB, which a one-minute phone video comfortably fits under.",
                "MP4 from any modern phone works. There is no need to convert anything.")),
            PrepSection("Setting up", listOf(
                "Hold the phone vertically at eye level, propped on something rather than handheld.",
                "Face a window. Overhead light alone puts shadows under the eyes.",
                "Record somewhere quiet — a fan or a television behind you is louder on camera than in the room.")),
            PrepSection("What to say", listOf(
                "Your name and your district in the first five seconds.",
                "What you study or do, in one sentence.",
                "What you would use the platform for. End there — a strong stop beats a long finish.")),
        ),
    ),
    PrepTopic(
        key = "faq", title = "Frequently asked", kicker = "The questions we hear most", icon = Icons.Outlined.HelpOutline,
        intro = "Anything specific to your own application — dates, fees, verification, audition allocation — is best asked in the support conversation, where the organisers can see your record.",
        sections = listOf(
            PrepSection("Applying", listOf(
                "You can save a draft and come back. Nothing is submitted until you tap Submit on the review step.",
                "You sign in with your email and a one-time code. There is no password to remember or lose.",
                "You may edit your application until it is submitted; after that, ask support to make a change.")),
            PrepSection("Documents", listOf(
                "An identity proof and an age proof are required before you can submit.",
                "PDF, JPG or PNG, up to 5 MB each. A clear phone photo of the original is acceptable.",
                "If a document is rejected, the reason appears on the Documents screen and you can re-upload.")),
            PrepSection("After you submit", listOf(
                "Your registration ID appears on the Home screen — quote it whenever you contact the organisers.",
                "Audition and result updates arrive in Alerts, and important ones also come by email.",
                "The entry fee and payment window are set by the organisers; the Payment screen always shows the current position.")),
        ),
    ),
)

// Unknown or missing keys fall back to the first topic.
fun preparationTopic(key: String?): PrepTopic = PreparationTopics.firstOrNull { it.key == key } ?: PreparationTopics.first()

/**
 * Full-screen page for one preparation topic. topicKey is expected to come from the navigation
 * route, and nav is used both to go back and to open the organiser messages screen.
 */
@Composable
fun PreparationScreen(nav: NavHostController, topicKey: String?) {
    // The topic is looked up again on each recomposition, which is only a short linear scan over
    // six entries. A missing route argument arrives as null and falls back to the first topic
    // instead of failing.
    val topic = preparationTopic(topicKey)
    PlumBackground {
        Column(Modifier.fillMaxSize()) {
            // Back pops this destination, returning to whatever screen navigated here.
            PremiumTopBar("Preparation", onBack = { nav.popBackStack() })
            // The modifier order matters. verticalScroll comes before padding, so the scrolling
            // area spans the full width while the content inside it is inset 20dp.
            // rememberScrollState keeps the scroll offset across recompositions.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
                // The heading block spaces kicker, title and intro at 8dp, 10dp and 24dp, which
                // separates the lead-in from the section list below it.
                EditorialKicker(topic.kicker)
                Spacer(Modifier.height(8.dp))
                Text(topic.title, color = Ivory, style = MaterialTheme.typography.headlineMedium)
                Spacer(Modifier.height(10.dp))
                Text(topic.intro, color = LavenderInk, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.height(24.dp))

                // Each section draws a label, a card of its points and a 24dp gap. That gap also
                // sits after the last section, which spaces it from the messages card.
                topic.sections.forEach { section ->
                    SectionLabel(section.heading)
                    Spacer(Modifier.height(10.dp))
                    // All points of one section share a single card, so a section reads as one
                    // block and dividers separate its points.
                    SurfaceCard(Modifier.fillMaxWidth(), radius = 16.dp) {
                        // The i > 0 check draws a divider only between points, never above the
                        // first. Three points therefore give two dividers, and a single point
                        // gives none.
                        section.points.forEachIndexed { i, point ->
                            if (i > 0) {
                                // The 10dp spacers on both sides of the hairline keep each divider
                                // centred between neighbouring points.
                                Spacer(Modifier.height(10.dp)); HorizontalDivider(color = HairlineSoft); Spacer(Modifier.height(10.dp))
                            }
                            // Top alignment keeps the bullet beside the first line of text when a
                            // long point wraps onto several lines.
                            Row(verticalAlignment = Alignment.Top) {
                                // The 5dp gold dot is pushed down 6dp so it lines up with the
                                // first text line rather than the top edge of the row. Size is set
                                // before clip and background, so the fill is cut to a circle of
                                // exactly that size.
                                Box(Modifier.padding(top = 6.dp).size(5.dp).clip(CircleShape).background(Gold))
                                // A fixed 12dp gap keeps every point's text starting at the same
                                // indent.
                                Spacer(Modifier.width(12.dp))
                                // Points use bodyMedium, one step smaller than the intro's
                                // bodyLarge, which sets them below the page introduction.
                                Text(point, color = Ivory, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }

                // The whole card is the tap target, not just its text. navigate pushes the
                // messages route onto the back stack, so back returns to this topic.
                SurfaceCard(
                    modifier = Modifier.fillMaxWidth().clickable { nav.navigate(Screen.Messages.route) },
                    radius = 16.dp,
                ) {
                    // Both strings are fixed, so this prompt looks the same on every topic.
                    MetaRow(Icons.Outlined.Mail, "Still not sure?", "Message organisers")
                }
                // The trailing 28dp gives the last card room above the bottom edge once the page
                // is scrolled to its end.
                Spacer(Modifier.height(28.dp))
            }
        }
    }
}
