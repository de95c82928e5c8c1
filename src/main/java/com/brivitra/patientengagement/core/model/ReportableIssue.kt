/*
 * Records when an issue happened and turns it into a plain-text diagnostics report. The time,
 * taken at construction, is the only value written to a Parcel, so an issue passed between screens
 * keeps its original time. The app, device, id and locale lines are read fresh on each toString
 * call.
 */
package com.brivitra.patientengagement.core.model

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A problem the user may report to the organization's support, with the time it happened. */
class ReportableIssue private constructor(internal val time: Long) : Parcelable {
    constructor() : this(System.currentTimeMillis())

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeLong(time)

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReportableIssue> {
            // Reads back the single long that writeToParcel wrote; if fields are added, the write
            // and read order must stay matched.
            override fun createFromParcel(source: Parcel) = ReportableIssue(source.readLong())
            override fun newArray(size: Int) = arrayOfNulls<ReportableIssue>(size)
        }
    }
}

/** The issue's diagnostics, one per line; [mask] hides the device id. */
fun ReportableIssue.toString(context: Context, mask: Boolean): String {
    // A failed package lookup leaves the version null. The App line is then trimmed so no trailing
    // space remains.
    val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    val deviceId = getApplicationApi()?.deviceUId?.let { if (mask) "****" else it }
    return listOf(
        "App: ${context.applicationInfo.loadLabel(context.packageManager)} ${version.orEmpty()}".trim(),
        "Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}",
        "Device ID: ${deviceId.orEmpty()}",
        "Locale: ${LocaleUtil.currentPELocale()}",
        "Time: ${SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date(time))}"
    ).joinToString("\n")
}
