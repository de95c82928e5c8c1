package com.brivitra.patientengagement.core.deeplink

import java.io.Serializable

/** Where a deep link came from, with the identifier of its source when there is one. */
data class DeepLinkContext(val source: String, val id: String? = null) : Serializable {
    fun withId(id: String): DeepLinkContext = copy(id = id)

    companion object {
        @JvmField
        val PushNotification = DeepLinkContext("PushNotification")
    }
}
