package com.brivitra.patientengagement.core.utilities

import java.text.DateFormat
import java.util.Date

object DateUtil {
    enum class DateFormatStyle(val style: Int) {
        MEDIUM_MONTH_DATE_YEAR(DateFormat.MEDIUM),
        LONG_MONTH_DATE_YEAR(DateFormat.LONG)
    }

    /** The date in the given style, or "" when there is no date. */
    @JvmStatic
    fun getDateString(date: Date?, style: DateFormatStyle): String =
        date?.let { DateFormat.getDateInstance(style.style).format(it) } ?: ""
}
