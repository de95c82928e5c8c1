package com.brivitra.patientengagement.core.mychartweb

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import com.brivitra.patientengagement.core.session.OrganizationContext

/** A file the page offers for download, as the web view's download listener describes it. */
class FileDownloadArgs(
    val uri: Uri,
    val userAgent: String?,
    val contentDisposition: String?,
    val mimeType: String?,
    val contentLength: Long
) {
    /**
     * The system download of the file into Downloads, sent with the page's cookies and user agent,
     * and described by the organization's name.
     */
    fun getDownloadRequest(context: Context, organizationContext: OrganizationContext?): DownloadManager.Request {
        val fileName = URLUtil.guessFileName(uri.toString(), contentDisposition, mimeType)
        return DownloadManager.Request(uri).apply {
            CookieManager.getInstance().getCookie(uri.toString())?.let { addRequestHeader("Cookie", it) }
            userAgent?.let { addRequestHeader("User-Agent", it) }
            setMimeType(mimeType)
            setTitle(fileName)
            organizationContext?.organization?.myChartBrandName?.let { setDescription(it) }
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
    }
}
