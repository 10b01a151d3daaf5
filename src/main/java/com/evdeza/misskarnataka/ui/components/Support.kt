package com.evdeza.misskarnataka.ui.components

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * "Chat on WhatsApp" button. Hidden entirely when no valid support number is
 * configured.
 */
@Composable
fun WhatsAppSupportButton(
    context: Context,
    number: String?,
    registrationId: String? = null,
    modifier: Modifier = Modifier,
    label: String = "Chat on WhatsApp",
) {
    // Calls link() with the same arguments open() uses, so the button appears only when tapping it
    // can build a URL.
    if (WhatsAppSupport.link(number, registrationId) == null) return
    SecondaryButton(
        text = label,
        onClick = { WhatsAppSupport.open(context, number, registrationId) },
        modifier = modifier,
    )
}
