/*
 * Draws text in Compose from a plain string, a string resource or a list of styled segments, with
 * colour, size and weight taken from a FontRamp style. Each public overload forwards to the
 * private MyChartCoreText with exactly one text source set. That helper builds an annotated
 * string, then reads the ramp's style through MyChartTextView.getTextStyle. An explicit color or
 * fontSize replaces the style's value, but weight always comes from the ramp. The title variant
 * gets its colour from the theme and its size from the current density.
 */
package com.brivitra.patientengagement.core.compose

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.layoutId
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.MyChartTextView

/**
 * The resource is resolved with stringResource during composition, so the shown string follows the
 * current configuration.
 */
@Composable
fun MyChartText(
    @StringRes textResId: Int,
    modifier: Modifier = Modifier,
    ramp: FontRamp = FontRamp.Body,
    align: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    MyChartCoreText(
        modifier = modifier,
        resId = textResId,
        ramp = ramp,
        align = align,
        overflow = overflow,
        maxLines = maxLines
    )
}

@Composable
fun MyChartText(
    text: String,
    modifier: Modifier = Modifier,
    ramp: FontRamp = FontRamp.Body,
    align: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    MyChartCoreText(
        modifier = modifier,
        text = text,
        ramp = ramp,
        align = align,
        overflow = overflow,
        maxLines = maxLines
    )
}

/**
 * No ramp is taken here, so the core falls back to FontRamp.Body for the Text-level colour, size
 * and weight that the segments are drawn within.
 */
@Composable
fun MyChartText(
    segments: List<MyChartTextSegment>,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    MyChartCoreText(
        modifier = modifier,
        segments = segments,
        align = align,
        overflow = overflow,
        maxLines = maxLines
    )
}

/**
 * Because color has no default and follows modifier, which does, callers must name it, as the
 * preview does with color = Color.Red.
 */
@Composable
fun MyChartText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color,
    ramp: FontRamp = FontRamp.Body,
    align: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    MyChartCoreText(
        modifier = modifier,
        text = text,
        ramp = ramp,
        color = color,
        align = align,
        overflow = overflow,
        maxLines = maxLines
    )
}

@Composable
fun MyChartActivityTitleText(text: String, theme: IPETheme) {
    // The layoutId lets a ConstraintLayout parent find and place this title by that id.
    val modifier =  Modifier.padding(start = 8.dp).layoutId("MyChartActivityTitleText")
    val fontColor = theme.getBrandedColor(IPETheme.BrandedColor.BAR_TEXT_COLOR)
    // Converting dp to sp divides by the font scale, so the title keeps a fixed on-screen size; at
    // fontScale 2.0 this gives 9sp, which renders as 18dp.
    val fontSizeSp = with(LocalDensity.current) { 18.dp.toSp() }

    MyChartCoreText(modifier = modifier,
        text = text, color = fontColor, fontSize = fontSizeSp,
        align = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
}

// Helper composable, use the specific functions above instead of this to get proper defaults and clarity in the consumer
@Composable
private fun MyChartCoreText(modifier: Modifier = Modifier,
                            @StringRes resId: Int? = null, text: String? = null, segments: List<MyChartTextSegment>? = null,
                            color: Color? = null, fontSize: TextUnit? = null,
                            ramp: FontRamp = FontRamp.Body,
                            align: TextAlign? = null,
                            overflow: TextOverflow = TextOverflow.Clip,
                            maxLines: Int = Int.MAX_VALUE) {
    // Build the annotated string from any of the provided text sources
    val annotatedString = buildAnnotatedString {
        // Sources are checked in a fixed order: text, then resId, then segments. Passing both text
        // and resId shows only text, and passing none yields an empty string.
        if (text != null) {
            append(text)
        } else if (resId != null) {
            append(stringResource(resId))
        } else if (segments != null) {
            // Every segment writes into the same builder in list order, so the order of the list
            // is the reading order.
            segments.forEach { it.append(builder = this) }
        }
    }
    // getTextStyle(ramp) is looked up separately for colour, size and weight. The colour and size
    // lookups only matter when no override was given.
    Text(
        modifier = modifier,
        text = annotatedString,
        color = color ?: Color(MyChartTextView.getTextStyle(ramp).fontColor(false)),
        fontSize = fontSize ?: MyChartTextView.getTextStyle(ramp).fontSize().sp,
        fontWeight = MyChartTextView.getTextStyle(ramp).fontWeight().toCompose(),
        textAlign = align,
        overflow = overflow,
        maxLines = maxLines
    )
}

/**
 * Renders one sample per overload so their defaults can be compared side by side.
 */
@Preview(showBackground = true)
@Composable
private fun PreviewMyChartText() {
    Column(modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start) {
        MyChartText(text = "Hello, World!")
        MyChartText(textResId = R.string.wp_generic_ok, ramp = FontRamp.H1)
        MyChartText(segments = listOf(
            MyChartTextSegment("Normal,", FontRamp.Body),
            MyChartTextSegment(" Bold,", FontRamp.Body, listOf(MyChartTextSegmentAttribute.BOLD)),
            MyChartTextSegment(" Underline,", FontRamp.Body, listOf(MyChartTextSegmentAttribute.UNDERLINE)),
            MyChartTextSegment(" Bold & Underline", FontRamp.Body, listOf(MyChartTextSegmentAttribute.BOLD, MyChartTextSegmentAttribute.UNDERLINE)))
        )
        // These two segments have empty text and are passed to styleSubstringInText below together
        // with the full sentence and the substring "link".
        val bodyTextSegment = MyChartTextSegment("", FontRamp.Body)
        val linkTextSegment = MyChartTextSegment("", FontRamp.Link, listOf(MyChartTextSegmentAttribute.UNDERLINE))
        MyChartText(segments = MyChartTextSegment.styleSubstringInText(text = "Text with a link","link", bodyTextSegment, linkTextSegment))
        // Shows that the explicit colour replaces the ramp's colour while size and weight still
        // come from FontRamp.Body.
        MyChartText(text = "Color override", color = Color.Red)
    }
}
