package com.evdeza.misskarnataka.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.ui.graphics.vector.ImageVector

// Routes are defined once here — no raw strings scattered in composables.
sealed class Screen(
    val route: String,
    val title: String? = null,
    val icon: ImageVector? = null,
) {
    object Splash : Screen("splash")
    object Welcome : Screen("welcome")
    object Eligibility : Screen("eligibility")

    // Terms & Conditions. `apply` marks the flow entered from the apply flow;
    // the plain route carries no flag.
    object Terms : Screen("terms?flow={flow}") {
        /**
         * The bare route matches the "terms?flow={flow}" pattern with flow left unset.
         */
        fun read() = "terms"
        fun inApplyFlow() = "terms?flow=apply"
    }

    // Preparation checklists. Each item is addressed by a key appended to the route.
    object Preparation : Screen("preparation") {
        /**
         * Builds "preparation/<key>", which the "preparation" route pattern alone does not match.
         */
        fun of(key: String) = "$route/$key"
    }

    /**
     * Only Application, Status, Notifications, Home and Profile pass a title and icon. The others
     * leave both null.
     */
    object Application : Screen("application", "Apply", Icons.Outlined.Description) {}

    object Messages : Screen("messages")

    object Status : Screen("status", "Status", Icons.Outlined.Timeline)

    object DocumentUpload : Screen("document_upload")

    object PhotoUpload : Screen("photo_upload")

    // Audition/Interview Zone. `apply` marks the flow entered from the apply flow;
    // the plain route carries no flag.
    object AuditionZone : Screen("audition_zone?flow={flow}") {
        /**
         * Like Terms, the bare route leaves the optional flow argument unset.
         */
        fun open() = "audition_zone"
        /**
         * Must stay in step with the "flow={flow}" placeholder in the route pattern.
         */
        fun inApplyFlow() = "audition_zone?flow=apply"
    }

    // Audition & Interview overview.
    object AuditionInfo : Screen("audition_info")

    // Video audition submission.
    object VideoUpload : Screen("video_upload")

    object Help : Screen("help")

    object Payment : Screen("payment")

    object Success : Screen("success")

    object Notifications : Screen("notifications", "Alerts", Icons.Outlined.Notifications)

    object Home : Screen("home", "Home", Icons.Outlined.Home) {}

    object Profile : Screen("profile", "Profile", Icons.Outlined.Person)
}
