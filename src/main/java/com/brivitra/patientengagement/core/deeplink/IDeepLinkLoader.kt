package com.brivitra.patientengagement.core.deeplink

/** Loads the data a deep link needs before it launches, and adjusts the link with it. */
interface IDeepLinkLoader {
    fun getData(deepLink: IDeepLink, callback: (Boolean) -> Unit)

    fun modify(deepLink: IDeepLink): IDeepLink
}
