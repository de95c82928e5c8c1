/*
 * A deep link's mutable parameters and launch options, and a way to copy it with another URL.
 */
package com.brivitra.patientengagement.core.deeplink

interface IDeepLink {
    val params: MutableMap<DeepLinkParam, Any>
    val launchOptions: MutableSet<DeepLinkOption>

    fun copyWithNewUrl(url: String): IDeepLink
}
