/*
 * Builds toasts on the given context's application context; the string-resource overload looks up
 * the text with the given context and passes it to the text overload.
 */
package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtil {
    @JvmStatic
    fun makeText(context: Context, text: CharSequence, duration: Int): Toast =
        Toast.makeText(context.applicationContext, text, duration)

    @JvmStatic
    fun makeText(context: Context, @StringRes resId: Int, duration: Int): Toast =
        makeText(context, context.getString(resId), duration)
}
