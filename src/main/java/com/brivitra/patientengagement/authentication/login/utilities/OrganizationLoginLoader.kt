/*
 * Builds OrganizationLogin objects and fills them with login configuration and branding, first
 * from the local cache and then from web services. getOrganizationLoginInstance returns an
 * organization filled with cached data at once. loadOrgData fetches fresh config and theme, writes
 * them back through OrganizationLoginCacheUtil and reports progress to the listener, which may
 * therefore be called more than once per load. Config and branding completion are tracked
 * separately through setHasConfigData and setHasBrandingData.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException

/**
 * Helper class for loading [OrganizationLogin] data.
 */
class OrganizationLoginLoader {

    companion object {

        /**
         * When the phonebook entry has a branding URL, loads branding from the legacy theme
         * endpoint and hands completion to LegacyThemeLoadListener. With no URL, it clears the
         * cached theme and reports branding as done right away. If the hosting application is
         * unavailable, nothing is loaded and the listener is not called.
         */
        private fun loadLegacyThemeData(
            context: Context,
            org: OrganizationLogin,
            language: String,
            listener: IOrganizationUpdateListener
        ) {
            val websiteBrandingUrl = org.phonebookEntry.websiteBrandingUrl
            if (!websiteBrandingUrl.isNullOrBlank()) {
                IAuthenticationComponentHostingApplication.getInstance()?.loadLegacyThemeForServer(
                    org.phonebookEntry,
                    true,
                    language,
                    LegacyThemeLoadListener(context, org, language, listener)
                )
            } else {
                OrganizationLoginCacheUtil.storeLoginThemeIntoCache(context, org, language, null)
                org.setHasBrandingData(true)
                listener.onOrgUpdated(org)
            }
        }

        fun getOrganizationLoginInstance(context: Context, phonebook: IPEPhonebookEntry, language: String, listener: IOrganizationUpdateListener): OrganizationLogin {
            val org = OrganizationLogin(phonebook, false)
            // Retrieve config and theme from the cache
            var cachedConfig = OrganizationLoginCacheUtil.getLoginConfigFromCache(context, org, language)
            // Cached JSON config takes priority; the XML file is read only when no JSON entry
            // exists for this language.
            if (cachedConfig == null) {
                // If config is null, retrieve the cached config XML stored from the configure file web service
                val cachedConfigXML = OrganizationLoginCacheUtil.getLoginConfigXMLFromCache(context, org)
                if (cachedConfigXML != null) {
                    applyConfig(org, cachedConfigXML, language)
                }
            } else {
                applyConfig(org, context, cachedConfig, language)
            }

            // The separately cached theme is applied only when the config did not already carry
            // theme data, so an embedded theme is not overridden.
            if (cachedConfig == null || !cachedConfig.hasThemeData()) {
                val cachedTheme = OrganizationLoginCacheUtil.getLoginThemeFromCache(context, org, language)
                if (cachedTheme != null) {
                    applyTheme(org, context, cachedTheme)
                }
            }
            // The remote refresh starts after the cached values are applied, and the organization
            // is returned without waiting for it.
            org.loadRemoteResources(context, language, listener)

            return org
        }

        /**
         * Loads login and theme data and caches it.
         */
        fun loadOrgData(
            context: Context,
            org: OrganizationLogin,
            language: String,
            listener: IOrganizationUpdateListener
        ) {
            /// Use loadConfigFileFromIC only if prelogin build.
            /// If post-login build, just retrieve configure/websiteBranding
            if (org.phonebookEntry.hasPreloginBuild()) {
                URLConfigurationWebServiceAPI.loadConfigFileFromIC(org.phonebookEntry.url, org.phonebookEntry.websiteName,
                    {
                        response -> run {
                            // The response is cached before it is applied, so organizations built
                            // later from the cache see it.
                            OrganizationLoginCacheUtil.storeLoginConfigIntoCache(context, org, language, response)
                            applyConfig(org, context, response!!, language)
                            org.setHasConfigData(true)

                            /// When the response has no theme data attached to it,
                            /// fall back on the legacy theme provider.
                            if (!response.hasThemeData()) {
                                loadLegacyThemeData(context, org, language, listener)
                            } else {
                                org.setHasBrandingData(true)
                            }
                            // This notification fires even when the legacy theme load above will
                            // notify the listener again later.
                            listener.onOrgUpdated(org)
                        }
                    },
                    {
                        _: WebServiceFailedException -> run {
                            // On failure no config is applied or cached and the config flag stays
                            // unset; only the legacy theme is attempted.
                            loadLegacyThemeData(context, org, language, listener)
                        }
                    }
                )
            } else {
                val loginConfigFileUrl = org.phonebookEntry.loginConfigFileUrl
                // A post-login build with no config URL has no config to load. Both the JSON and
                // XML cache entries are cleared and config is marked complete.
                if (loginConfigFileUrl.isNullOrBlank()) {
                    // clear config
                    clearConfig(org)
                    OrganizationLoginCacheUtil.storeLoginConfigIntoCache(context, org, language, null)
                    OrganizationLoginCacheUtil.storeLoginConfigXMLIntoCache(context, org, null)
                    org.setHasConfigData(true)
                    listener.onOrgUpdated(org)
                } else {
                    val configUrl = org.phonebookEntry.loginConfigFileUrl
                    // LoadOrgDataListener handles the result of this request. The legacy theme
                    // load below starts whichever config branch ran.
                    URLConfigurationWebServiceAPI.loadConfigFile(
                            configUrl ?: "",
                            LoadOrgDataListener(context, org, language,listener)
                    )
                }

                // Load the theme from the legacy branding endpoint.
                loadLegacyThemeData(context, org, language, listener)
            }
        }
    }
}
