/*
 * Region codes are trimmed and upper-cased when built, so equality and hashing compare normalised
 * codes: Region("us") equals Region.unitedStates.
 */
package com.brivitra.patientengagement.core.locales

import java.io.Serializable
import java.util.Locale

/** An ISO 3166 region code, kept in upper case; empty when unspecified. */
class Region(code: String) : Serializable {
    val code: String = code.trim().uppercase(Locale.ROOT)

    override fun equals(other: Any?): Boolean = other is Region && other.code == code
    override fun hashCode(): Int = code.hashCode()
    override fun toString(): String = code

    companion object {
        @JvmField val unitedStates = Region("US")
        @JvmField val unitedKingdom = Region("GB")
        @JvmField val unitedArabEmirates = Region("AE")
        @JvmField val saudiArabia = Region("SA")
        @JvmField val lebanon = Region("LB")
        /**
         * The empty code means no region; PELocale.code leaves an empty region out of its tag.
         */
        @JvmField val unspecified = Region("")
    }
}
