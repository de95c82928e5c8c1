/*
 * Language codes are normalised when built: trimmed and lower-cased. Equality and hashing
 * therefore compare the normalised text, so Language(" EN ") equals Language.english.
 */
package com.brivitra.patientengagement.core.locales

import java.io.Serializable
import java.util.Locale

/** An ISO 639 language code, kept in lower case. */
class Language(code: String) : Serializable {
    /**
     * Locale.ROOT keeps lower-casing the same whatever the device locale is.
     */
    val code: String = code.trim().lowercase(Locale.ROOT)

    override fun equals(other: Any?): Boolean = other is Language && other.code == code
    override fun hashCode(): Int = code.hashCode()
    override fun toString(): String = code

    companion object {
        @JvmField val arabic = Language("ar")
        @JvmField val chinese = Language("zh")
        @JvmField val english = Language("en")
        @JvmField val mongolian = Language("mn")
        @JvmField val spanish = Language("es")
    }
}
