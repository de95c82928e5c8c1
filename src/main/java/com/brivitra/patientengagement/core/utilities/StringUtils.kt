package com.brivitra.patientengagement.core.utilities

import android.text.Spanned
import android.text.TextUtils
import androidx.core.text.HtmlCompat

/**
 * Formats a string around a parameter that is wrapped in the given HTML tags, e.g. a name in bold.
 * The parameter is HTML-escaped before it is wrapped.
 */
fun getStringWithStyledParameterHtml(
    format: (String) -> String,
    parameter: String,
    openTag: String,
    closeTag: String
): Spanned = HtmlCompat.fromHtml(
    format(openTag + TextUtils.htmlEncode(parameter) + closeTag),
    HtmlCompat.FROM_HTML_MODE_LEGACY
)
