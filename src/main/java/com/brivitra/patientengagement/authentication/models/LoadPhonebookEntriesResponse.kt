package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.core.session.IPEPhonebookEntry

/** The phonebook of organizations, and whether it came from the cache or from another source than before. */
class LoadPhonebookEntriesResponse(
    val phonebookEntries: List<IPEPhonebookEntry>,
    val retrievedFromCache: Boolean,
    val cacheSourceChanged: Boolean
)
