/*
 * Script codes are kept as given, so equals ignores case and the hash uses the lower-cased code to
 * match it: Script("hans") equals Script("Hans").
 */
package com.brivitra.patientengagement.core.locales

import java.io.Serializable

/** An ISO 15924 script code, e.g. "Hans". */
class Script(val code: String) : Serializable {
    override fun equals(other: Any?): Boolean = other is Script && other.code.equals(code, ignoreCase = true)
    override fun hashCode(): Int = code.lowercase().hashCode()
    override fun toString(): String = code

    companion object {
        @JvmField val simplifiedChinese = Script("Hans")
    }
}
