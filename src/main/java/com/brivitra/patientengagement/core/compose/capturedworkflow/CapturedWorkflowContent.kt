/*
 * Building blocks for captured-workflow screens: stacked buttons, a title with body text, two
 * header-image variants and a preview placeholder. Each composable is stateless and draws only
 * from its arguments. The calling screen decides the layout, the order and which header variant to
 * use.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/** The buttons of a captured workflow, stacked full width in the order given. */
@Composable
fun BasicButtonView(details: List<ButtonDetail>) {
    // Buttons keep the list's order with 8dp between them; an empty list draws an empty column.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (detail in details) {
            // A button is enabled unless its disabled state is present and true, so a null
            // buttonDisabled means enabled.
            CoreButton(
                onClick = detail.action,
                modifier = Modifier.fillMaxWidth(),
                type = detail.buttonType,
                enabled = detail.buttonDisabled?.value != true,
                text = detail.text,
                priority = detail.buttonPriority,
                tone = detail.buttonTone
            )
        }
    }
}

/** A heading, its text below and optional content under both. */
@Composable
fun BasicBodyView(title: String?, subtitle: String, content: (@Composable () -> Unit)? = null) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null or empty title is skipped entirely, so no blank heading is drawn or announced;
        // the heading semantics let screen readers jump to it.
        if (!title.isNullOrEmpty()) {
            MyChartText(text = title, modifier = Modifier.semantics { heading() }, ramp = FontRamp.H2)
        }
        // The subtitle is always drawn, even when it is empty.
        MyChartText(text = subtitle)
        // Optional extra content goes below the subtitle.
        content?.invoke()
    }
}

/** The header picture, whole and centred. */
@Composable
fun BasicHeaderImageView(@DrawableRes headerImageId: Int) {
    // Decorative, so it has no content description. Fit scales the whole image into the width less
    // 16dp on each side, without cropping.
    Image(
        painter = painterResource(headerImageId),
        contentDescription = null,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        contentScale = ContentScale.Fit
    )
}

/** The header picture filling the header to its bottom (its end in landscape), cut off there. */
@Composable
fun ClipHeaderImageView(@DrawableRes headerImageId: Int, isLandscape: Boolean) {
    // Crop fills the whole box and cuts off any overflow. The alignment keeps the top edge in
    // portrait and the start edge in landscape, so the cut falls at the bottom or the end.
    Image(
        painter = painterResource(headerImageId),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        alignment = if (isLandscape) Alignment.CenterStart else Alignment.TopCenter
    )
}

/** A named placeholder where a preview shows a picture. */
@Composable
fun ImageSlot(name: String) {
    // A fixed 120dp grey box with the name centred, standing in for a picture.
    Box(modifier = Modifier.fillMaxWidth().height(120.dp).background(Color.LightGray), contentAlignment = Alignment.Center) {
        MyChartText(text = name)
    }
}
