/*
 * Renders a run of text with a font ramp, optional attributes and an optional color override into
 * a Compose AnnotatedString. styleSubstringInText cuts a string around each occurrence of a
 * substring and gives those pieces one segment's style and the rest another's. Appending the
 * resulting segments in order to one builder keeps each piece's span separate.
 */
package com.brivitra.patientengagement.core.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.MyChartTextView

data class MyChartTextSegment (
    val text: String,
    val fontRamp: FontRamp,
    val attributes: List<MyChartTextSegmentAttribute> = listOf(),
    val overrideColor: Int? = null
) {
    /**
     * The span's values come from the ramp's theme style. overrideColor, when set, replaces the
     * ramp color, BOLD replaces the ramp weight, and only UNDERLINE adds a decoration.
     */
    internal fun append(builder: AnnotatedString.Builder) {
        val textStyle = MyChartTextView.Companion.getTextStyle(fontRamp)
        val style = SpanStyle(
            color = Color(overrideColor ?: textStyle.fontColor(false)),
            fontSize = textStyle.fontSize().sp,
            textDecoration = if (attributes.contains(MyChartTextSegmentAttribute.UNDERLINE)) TextDecoration.Underline else TextDecoration.None,
            fontWeight = if (attributes.contains(MyChartTextSegmentAttribute.BOLD)) FontWeight.Bold else textStyle.fontWeight().toCompose()
        )

        // The pop in finally restores the builder's style stack even if the append throws, so
        // later text does not inherit this span.
        val bookmark = builder.pushStyle(style)
        try {
            builder.append(this@MyChartTextSegment.text)
        } finally {
            builder.pop(bookmark)
        }
    }

    companion object {

        fun styleSubstringInText(
            text: String,
            substringToStyle: String,
            textStyle: MyChartTextSegment,
            substringStyle: MyChartTextSegment
        ): List<MyChartTextSegment> {
            val segments = mutableListOf<MyChartTextSegment>()
            text.splitAroundSubstring(substringToStyle).forEach {
                if (it.equals(substringToStyle, ignoreCase = true)) {
                    segments.add(MyChartTextSegment(it, substringStyle.fontRamp, substringStyle.attributes, substringStyle.overrideColor))
                } else {
                    segments.add(MyChartTextSegment(it, textStyle.fontRamp, textStyle.attributes, textStyle.overrideColor))
                }
            }

            return segments
        }

        // wraps every occurrence of the substring in a separator and splits on it,
        // so each occurrence becomes its own piece
        private fun String.splitAroundSubstring(substring: String): List<String> {
           // For "a cat sat" and "cat" this gives "a ", "cat" and " sat". An occurrence at either
           // end yields an empty piece, which still becomes a segment.
           return this.replace(substring,"~|~${substring}~|~").split("~|~")
        }
    }
}
