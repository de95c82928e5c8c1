/*
 * Builds an IPEPhonebookEntry that is also an IPEOrganization through a dynamic proxy that answers
 * each call by method name. The three locale getters return the arguments, the id getters return
 * ORG1, and every other method returns a default chosen by its return type.
 */
package epic.mychart.android.library.utilities

import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import java.lang.reflect.Proxy

/** An organization ORG1 ("Test Health") whose phonebook entry lists the given languages and formatter locale. */
fun phonebookEntry(defaultLanguage: String, allowedLanguages: String, formatterLocale: String): IPEPhonebookEntry =
    Proxy.newProxyInstance(IPEPhonebookEntry::class.java.classLoader, arrayOf(IPEPhonebookEntry::class.java, IPEOrganization::class.java)) { _, method, _ ->
        when (method.name) {
            "getDefaultLanguage" -> defaultLanguage
            "getAllowedLanguages" -> allowedLanguages
            "getFormatterLocale" -> formatterLocale
            "getOrgId", "getIdentifier" -> "ORG1"
            else -> when (method.returnType) {
                // Primitive return types need a non-null value, because a proxy returning null for
                // them throws; every other String getter gives the name.
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType -> 0
                String::class.java -> "Test Health"
                else -> null
            }
        }
    } as IPEPhonebookEntry
