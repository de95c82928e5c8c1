/*
 * Persists per-organization login configuration and theme in one private SharedPreferences file,
 * so a login screen can be filled before network data arrives. Each getter reads a string under a
 * key built from the organization ID, plus the language except for the XML config. It treats null
 * or whitespace-only text as a cache miss. It deserializes JSON through Gson, XML through
 * ConfigurationFileProcessor, and themes through the hosting application's legacy string
 * conversion. Each store method is the inverse, and passing null removes the entry instead of
 * writing it.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.content.Context
import android.content.SharedPreferences
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.GetLoginInformationResponse
import com.brivitra.patientengagement.authentication.login.models.LoginConfigurationFile
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.GsonUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import java.io.ByteArrayInputStream
import kotlin.text.Charsets

class OrganizationLoginCacheUtil {

    companion object {
        private const val ORG_DATA_CACHE: String = "OrganizationLoginLoader.OrgCache"

        private const val ORG_LOGIN_THEME_CACHE_KEY: String = "OrganizationLoginLoader.OrgLoginThemeCacheKey"
        /**
         * Keys are plain concatenations with no separator. For organization "ABC" and language
         * "en", the key is the prefix followed by "ABCen".
         */
        private fun getOrgLoginThemeCacheKey(organizationId: String, language: String): String {
            return ORG_LOGIN_THEME_CACHE_KEY + organizationId + language
        }

        private const val ORG_LOGIN_CONFIG_CACHE_KEY: String = "OrganizationLoginLoader.OrgLoginConfigCacheKey"
        private fun getOrgLoginConfigCacheKey(organizationId: String, language: String): String {
            return ORG_LOGIN_CONFIG_CACHE_KEY + organizationId + language
        }

        private const val ORG_LOGIN_CONFIG_XML_CACHE_KEY: String = "OrganizationLoginLoader.OrgLoginConfigXMLCacheKey"
        /**
         * Only the organization ID goes into this key, so every language of an organization shares
         * one XML config.
         */
        private fun getOrgLoginConfigXMLCacheKey(organizationId: String): String {
            return ORG_LOGIN_CONFIG_XML_CACHE_KEY + organizationId
        }

        fun getLoginConfigFromCache(context: Context, org: OrganizationLogin, language: String): GetLoginInformationResponse? {
            val cache: SharedPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)

            val orgConfigCacheString: String? = cache.getString(getOrgLoginConfigCacheKey(org.orgId, language), null)
            return if (!StringUtils.isNullOrWhiteSpace(orgConfigCacheString)) {
                // Uses the shared Gson instance, so the stored text must match what
                // storeLoginConfigIntoCache wrote with toJson.
                GsonUtil.getGson().fromJson(orgConfigCacheString, GetLoginInformationResponse::class.java)
            } else null
        }

        fun getLoginConfigXMLFromCache(context: Context, org: OrganizationLogin): LoginConfigurationFile? {
            val cache: SharedPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)
            val orgConfigCacheString: String? = cache.getString(getOrgLoginConfigXMLCacheKey(org.orgId), null)
            var configUpdateOnCache: LoginConfigurationFile? = null
            if (!StringUtils.isNullOrWhiteSpace(orgConfigCacheString)) {
                val processor = ConfigurationFileProcessor()
                // The non-null assertion holds because the whitespace check above rejects null.
                // The text is re-encoded as UTF-8 bytes so the processor can read it as a stream.
                val inputStream = ByteArrayInputStream(orgConfigCacheString!!.toByteArray(Charsets.UTF_8))
                configUpdateOnCache = processor.getResponse(inputStream, null)
            }

            return configUpdateOnCache
        }

        fun getLoginThemeFromCache(context: Context, org: OrganizationLogin, language: String): IPETheme? {
            val cache: SharedPreferences = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE)
            val themeCacheString: String? = cache.getString(getOrgLoginThemeCacheKey(org.orgId, language), null)
            var themeOnCache: IPETheme? = null
            if (!StringUtils.isNullOrWhiteSpace(themeCacheString)) {
                // If the hosting application instance is unavailable, the cached text is ignored
                // and null is returned, as if nothing were cached.
                themeOnCache = IAuthenticationComponentHostingApplication.getInstance()?.convertLegacyCacheStringToTheme(themeCacheString)
            }

            return themeOnCache
        }

        fun storeLoginConfigIntoCache(
            context: Context,
            org: OrganizationLogin,
            language: String,
            config: GetLoginInformationResponse?
        ) {
            val cacheEditor: SharedPreferences.Editor = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE).edit()
            if (config == null) {
                // A null config deletes the language-specific entry, so a later read misses
                // instead of returning old data.
                cacheEditor.remove(getOrgLoginConfigCacheKey(org.orgId, language))
            } else {
                val gson = GsonUtil.getGson()
                val configCacheString: String = gson.toJson(config)
                cacheEditor.putString(getOrgLoginConfigCacheKey(org.orgId, language), configCacheString)
            }
            // commit writes synchronously on the calling thread, so the change is persisted before
            // this method returns.
            cacheEditor.commit()
        }

        fun storeLoginConfigXMLIntoCache(context: Context, org: OrganizationLogin, configFile: LoginConfigurationFile?) {
            val cacheEditor: SharedPreferences.Editor = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE).edit()
            if (configFile == null) {
                cacheEditor.remove(getOrgLoginConfigXMLCacheKey(org.orgId))
            } else {
                // Stores the file's cacheString, which getLoginConfigXMLFromCache later feeds back
                // to ConfigurationFileProcessor, so it must be text the processor can parse.
                cacheEditor.putString(getOrgLoginConfigXMLCacheKey(org.orgId), configFile.cacheString)
            }
            cacheEditor.commit()
        }

        fun storeLoginThemeIntoCache(context: Context, org: OrganizationLogin, language: String, theme: IPETheme?) {
            val cacheEditor: SharedPreferences.Editor = context.getSharedPreferences(ORG_DATA_CACHE, Context.MODE_PRIVATE).edit()
            if (theme == null) {
                cacheEditor.remove(getOrgLoginThemeCacheKey(org.orgId, language))
            } else {
                // When the hosting application is unavailable this string is null, and putString
                // with a null value removes the key, which matches the null-theme branch.
                val themeCacheString: String? = IAuthenticationComponentHostingApplication.getInstance()?.getLegacyCacheStringForTheme(theme)
                cacheEditor.putString(getOrgLoginThemeCacheKey(org.orgId, language), themeCacheString)
            }
            cacheEditor.commit()
        }
    }

}
