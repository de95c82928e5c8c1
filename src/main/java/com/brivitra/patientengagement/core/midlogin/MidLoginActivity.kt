/*
 * Base activity whose onCreate fetches the application component API from the provider and has it
 * update resources for the current locale, so subclasses get this by calling super.onCreate.
 */
package com.brivitra.patientengagement.core.midlogin

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI

open class MidLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the provider returns null, the update is skipped.
        ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.updateResourcesForCurrentLocale(this)
    }
}
