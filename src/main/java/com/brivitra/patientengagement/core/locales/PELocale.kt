package com.brivitra.patientengagement.core.locales

/**
 * Placeholder until the locales package lands from its own branch: only what
 * IApplicationComponentAPI needs to compile. Replace with that branch's PELocale on merge.
 */
class PELocale private constructor() {
    companion object {
        private val englishUS = PELocale()

        @JvmStatic
        fun getEnglishUS(): PELocale = englishUS
    }
}
