package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.authentication.login.models.MyChartUser.TicketEncryptionMethod

/** The session ticket the server issued at login; each response may rotate it. */
class SessionTicket(unencryptedValue: String, val encryptionMethod: TicketEncryptionMethod) {
    var unencryptedValue: String = unencryptedValue
        private set

    /** The value sent in the MyChart token. */
    val value: String
        get() = unencryptedValue

    fun updateTicket(value: String?) {
        if (!value.isNullOrEmpty()) unencryptedValue = value
    }
}
