/*
 * Keeps a caret-delimited list of favorited organization IDs in the "_sys" preferences and ranks
 * organizations by it, with special cases for the custom server and the branded app.
 * addWebServerToPreferred appends to the list and notifies the ref API, and getFavoriteOrder reads
 * an organization's position from it. It also launches organization selection and fades colors.
 */
package com.brivitra.patientengagement.authentication.login.utilities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.component.util.getRefApi
import com.brivitra.patientengagement.core.utilities.StringUtils

class OrganizationLoginHelper {

    companion object {
        private const val PREF_WEBSERVERS = "Preference_Webservers"

        fun addWebServerToPreferred(context: Context, orgID: String?) {
            if (orgID.isNullOrEmpty()) {
                return
            }

            val sysLogSharedPref: SharedPreferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE)
            var orgList: String? = sysLogSharedPref.getString(PREF_WEBSERVERS, "")
            if (orgList == null) {
                orgList = ""
            }

            // Appending keeps insertion order, which getFavoriteOrder uses as the rank: starting
            // from "", adding "A1" and then "B2" gives "A1^B2^". An ID that is already found is
            // not added again, but the list is still written and the ref API is still notified.
            if (!StringUtils.contains(orgList, "\\^", orgID, true)) {
                orgList += "$orgID^"
            }

            val prefsEditor: SharedPreferences.Editor = sysLogSharedPref.edit()
            prefsEditor.putString(PREF_WEBSERVERS, orgList)
            prefsEditor.commit()

            getRefApi()?.handlePreferredOrganizationsChanged()
        }

        fun getFadedColor(color: Int, fadedAlpha: Int): Int {
            // Keeps the red, green and blue channels and replaces only alpha. For example,
            // 0xFF3366CC with fadedAlpha 128 gives 0x803366CC.
            return Color.argb(fadedAlpha, Color.red(color), Color.green(color), Color.blue(color))
        }

        fun getFavoriteOrder(context: Context, org: OrganizationLogin): Int {
            // Returns 0 for the first rank, larger numbers for later favorites, and -1 when the
            // organization is unranked or no application API exists.
            val applicationAPI = getApplicationApi() ?: return -1
            // Custom Server Favorited?
            if (org.orgId.equals ("CUSTOMSERVERORGID", true)) {
                // The custom server ID is compared case-insensitively and ranks first only while
                // the custom server is enabled.
                return if (applicationAPI.isCustomServerEnabled()) 0 else -1
            }

            // Branded App?
            if (applicationAPI.isBrandedApp() && org.orgId == applicationAPI.getBrandedAppOrgId(context)) {
                // A branded app's own organization also ranks 0, the same rank as the first stored
                // favorite.
                return 0
            }

            // Get list of fav orgs from the stored preferences
            val sysLogSharedPref = context.getSharedPreferences("_sys", Context.MODE_PRIVATE)
            val orgList: String? = sysLogSharedPref.getString(PREF_WEBSERVERS, "")

            val idArray = StringUtils.parseDelimited(orgList, '^')

            var orgListIdx=-1

            // Matching ignores case. If the list parses to A1 and B2, an organization with ID "b2"
            // gets index 1.
            for ((idx, orgId) in idArray.withIndex())
            {
                if (orgId.equals(org.orgId, true))
                {
                    orgListIdx = idx
                    break
                }
            }

            if (orgListIdx >= 0)
            {
                return orgListIdx
            }
            else
            {
                return -1
            }
        }

        fun launchOrgSelection(context: Context) {
            val instance = IAuthenticationComponentHostingApplication.getInstance() ?: return

            // Only direct to Org Selection once the pre-login onboarding has been viewed
            val refAPI = getRefApi() ?: return
            if (refAPI.hasUserViewedPreLoginOnboarding(context)) {
                val intent = instance.getOrgSelectionIntent(context)
                // The context must be an Activity, or this cast throws.
                val hostActivity: Activity = context as Activity
                hostActivity.startActivity(intent)
            }
        }
    }
}
