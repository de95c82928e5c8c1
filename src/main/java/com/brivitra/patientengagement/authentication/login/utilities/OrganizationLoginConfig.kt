/*
 * Copies server-provided login settings onto an OrganizationLogin and relays finished loads. The
 * applyConfig overloads set the banner and menu items from a configuration file or from a
 * login-information response; the response version also builds a theme from its colors. The two
 * listeners apply a loaded theme or file, cache it, set the matching loaded flag and notify an
 * IOrganizationUpdateListener. On failure they still set the flag and notify.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.session.DefaultPETheme
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.models.ThemeColorProvider
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException

/** The organization takes the banner, login methods, features and support options of its configuration file. */
internal fun applyConfig(org: OrganizationLogin, config: LoginConfigurationFile, language: String) {
    org.setBanner(config.bannerText, config.bannerIsWarning, config.bannerMoreInfoUri)
    org.setMenuItems(config.methods, config.features, config.supportFeatures)
}

/** The organization takes the login information its server gave, with the theme it names when it has one. */
internal fun applyConfig(org: OrganizationLogin, context: Context, config: GetLoginInformationResponse, language: String) {
    // A missing banner gives no text, no warning and no more-info link.
    org.setBanner(config.banner?.text, config.banner?.isWarning == true, config.banner?.moreInfoUri)
    org.setMenuItems(config.methods, config.features, config.supportFeatures)
    // Without theme settings the organization keeps whatever theme it already had.
    config.getThemeSettings()?.let { settings ->
        val colors = ThemeColorProvider(settings)
        // Colors the server leaves out come from the application's default theme, or from
        // DefaultPETheme when there is none.
        val fallback = getApplicationApi()?.getDefaultTheme() ?: DefaultPETheme
        applyTheme(org, context, object : IPETheme {
            // A null from the server colors selects the fallback theme's color for that one color.
            override fun getBrandedColor(context: Context?, color: IPETheme.BrandedColor): Int =
                colors.getBrandedColor(color) ?: fallback.getBrandedColor(context, color)

            // This theme never has a background image and never turns the to-do theme off.
            override fun getBackgroundImageUrl(): Any? = null

            override fun shouldTurnOffToDoTheme(context: Context?): Boolean = false
        })
    }
}

internal fun applyTheme(org: OrganizationLogin, context: Context, theme: IPETheme) {
    // A LoginTheme is kept as it is; any other theme is wrapped in one.
    org.setLoginTheme(theme as? LoginTheme ?: LoginTheme(context, theme))
}

/** The organization has no configuration: no banner and only the username and password. */
internal fun clearConfig(org: OrganizationLogin) {
    org.setBanner(null, false, null)
    org.setMenuItems(null, null, null)
}

/** Applies and caches the theme a legacy (website branding) load brings; the organization's branding is then loaded either way. */
internal class LegacyThemeLoadListener(
    private val context: Context,
    private val org: OrganizationLogin,
    private val language: String,
    private val listener: IOrganizationUpdateListener
) : IAuthenticationComponentHostingApplication.IThemeListener {
    override fun onThemeLoaded(theme: IPETheme) {
        // The theme is applied before it is cached and before listeners hear of it, so a listener
        // sees the new theme.
        applyTheme(org, context, theme)
        OrganizationLoginCacheUtil.storeLoginThemeIntoCache(context, org, language, theme)
        org.setHasBrandingData(true)
        listener.onOrgUpdated(org)
    }

    override fun onThemeFailed() {
        // A failed load still sets the branding flag and notifies; the organization keeps its
        // previous theme.
        org.setHasBrandingData(true)
        listener.onOrgUpdated(org)
    }
}

/** Applies and caches the login configuration file a load brings. */
internal class LoadOrgDataListener(
    private val context: Context,
    private val org: OrganizationLogin,
    private val language: String,
    private val listener: IOrganizationUpdateListener
) : OnWebServiceCompleteListener<LoginConfigurationFile>, OnWebServiceErrorListener {
    override fun onWebServiceComplete(response: LoginConfigurationFile) {
        applyConfig(org, response, language)
        // The file is cached only after it has been applied.
        OrganizationLoginCacheUtil.storeLoginConfigXMLIntoCache(context, org, response)
        org.setHasConfigData(true)
        listener.onOrgUpdated(org)
    }

    override fun onWebServiceError(exception: WebServiceFailedException) {
        // As with the theme, a failure sets the flag and notifies, and leaves the configuration
        // unchanged.
        org.setHasConfigData(true)
        listener.onOrgUpdated(org)
    }
}
