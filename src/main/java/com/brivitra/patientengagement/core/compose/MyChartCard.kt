/*
 * Draws a themed card in Compose by reading the card style from MyChartCardView and turning it
 * into modifiers on a Box. The shadow is applied before the clip, so it is drawn outside the
 * rounded shape rather than cut off. The fill and the optional border are then laid inside that
 * same shape, and the content is placed in the Box.
 */
package com.brivitra.patientengagement.core.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.DefaultShadowColor
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.ui.MyChartCardView

/**
 * The Compose form of [MyChartCardView]: the same card style (override, then theme, then default),
 * the interactive style for a draggable card.
 */
@Composable
fun MyChartCard(
    modifier: Modifier = Modifier,
    draggable: Boolean = false,
    content: @Composable () -> Unit
) {
    // The style is read again on every recomposition; draggable picks the interactive style.
    val style = MyChartCardView.getCardStyle(draggable)
    val shape = RoundedCornerShape(style.cornerRadius().dp)
    // A style with no drop-shadow colour falls back to Compose's default shadow colour, used for
    // both ambient and spot.
    val shadowColor = style.dropShadow()?.let { Color(it) } ?: DefaultShadowColor
    // A 1dp border is drawn only when the style has a border colour; otherwise the empty Modifier
    // makes then(border) add nothing.
    val border = style.borderColor()?.let { Modifier.border(1.dp, Color(it), shape) } ?: Modifier
    Box(
        modifier = modifier
            .shadow(style.elevation().dp, shape, ambientColor = shadowColor, spotColor = shadowColor)
            .clip(shape)
            .background(Color(style.fillColor()), shape)
            .then(border)
    ) {
        content()
    }
}
