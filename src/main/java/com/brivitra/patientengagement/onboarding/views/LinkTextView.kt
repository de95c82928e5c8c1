/*
 * Offers two tappable links: LinkTextView embeds a full-width Android CoreButton in Compose, while
 * LinkText draws underlined text in the link font ramp. In both, a click goes straight to the
 * caller's onClick.
 */
package com.brivitra.patientengagement.onboarding.views

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone
import com.brivitra.patientengagement.core.ui.buttons.CoreButton

/**
 * A tertiary (link-like) CoreButton; [getButtonTone] may restyle it before it shows.
 */
@Composable
fun LinkTextView(linkText: String, onClick: () -> Unit, getButtonTone: (Context, CoreButton) -> Unit) {
    AndroidView(
        factory = { context ->
            CoreButton(context).apply {
                text = linkText
                priority = ButtonPriority.TERTIARY
                tone = ButtonTone.NEUTRAL
                // The callback runs after the tertiary, neutral defaults are set, so anything it
                // sets on the button overrides them. It runs once, inside the factory, when the
                // view is first created.
                getButtonTone(context, this)
                setOnClickListener { onClick() }
            }
        },
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Underlined link text that runs [onClick] when tapped.
 */
@Composable
fun LinkText(text: String, onClick: () -> Unit?) {
    // The whole text is clickable, not only its underlined segment, and the value onClick returns
    // is ignored.
    MyChartText(
        listOf(MyChartTextSegment(text, FontRamp.Link, listOf(MyChartTextSegmentAttribute.UNDERLINE))),
        modifier = Modifier.clickable { onClick() }
    )
}
