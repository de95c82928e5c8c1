package com.brivitra.patientengagement.core.utilities

object DeviceUtil {
    /** Set while a Custom Tab opened by the app is in front of it. */
    private var customTabsOpened = false

    @JvmStatic
    fun getCustomTabsOpened(): Boolean = customTabsOpened

    @JvmStatic
    fun setCustomtabsOpened(opened: Boolean) {
        customTabsOpened = opened
    }
}
