package com.brivitra.patientengagement.core.session

import com.brivitra.patientengagement.core.component.util.getApplicationApi

/**
 * The theme to draw with now: the signed-in organization's, else the application's default.
 */
object PEThemeProvider {
    val currentTheme: IPETheme
        @JvmName("currentThemeValue") get() = getCurrentTheme()

    @JvmStatic
    fun getCurrentTheme(): IPETheme =
        ContextProvider.getThemeForCurrentOrganization() ?: getApplicationApi()?.getDefaultTheme() ?: DefaultPETheme
}
