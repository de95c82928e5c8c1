package com.brivitra.patientengagement.core.session

import android.net.Uri

/** Keeps the token-login link that another organization (or a deep link) hands over, until the login screen uses it. */
object MyChartOrgToOrgJumpManager {
    private var launchUri: Uri? = null

    @JvmStatic
    fun setLaunchUri(uri: Uri?) {
        launchUri = uri
    }

    @JvmStatic
    fun hasLaunchUri(): Boolean = launchUri != null

    @JvmStatic
    fun getAndClearLaunchUri(): Uri? = launchUri.also { launchUri = null }
}
