/*
 * Shows the preferences screen as a Compose Scaffold, with a top bar titled from the activity
 * title above the list drawn by MyChartPreferencesView. Which sections the list holds comes from
 * asking the component API provider whether this is an internal build: the full sections if so,
 * the minimal ones otherwise. Before it sets content, onCreate reapplies the locale if no user is
 * signed in.
 */
package epic.mychart.android.library.preferences

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.compose.bar.CoreTopBar
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils.addEdgeToEdgePadding
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.utilities.LocaleUtil

class MyChartPreferencesActivity : CoreActivity() {

    companion object {
        /**
         * Reads the build flag on every call and builds the section list fresh; the companion
         * caches nothing.
         */
        private fun getPreferences(): List<PreferenceSection> {
            val applicationApi = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
            // A missing application API or a null flag fails the true check, so the minimal
            // sections are shown.
            return if (applicationApi?.isInternalBuild == true) {
                MyChartPreferenceSettings.getFullSections()
            } else {
                MyChartPreferenceSettings.getMinimalSections()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply the current locale while no user is signed in
        if (WPAPIUserManager.getAuthenticationStatus() == WPAPIAuthenticationStatus.NOT_AUTHENTICATED) {
            LocaleUtil.handleLocaleSwitch(this)
        }

        // getPreferences is called inside this content lambda, so the sections are looked up again
        // whenever the Scaffold content recomposes. The list gets the Scaffold's inner padding,
        // which keeps it below the top bar.
        setContent {
            // Use Scaffold to manage the layout and apply content padding from the TopBar
            Scaffold(
                modifier =
                    Modifier.addEdgeToEdgePadding(null, false, false, false),
                topBar = {
                    CoreTopBar(
                        Modifier,
                        title.toString(),
                        false,
                        actions = {},
                    )
                },
            ) { padding ->
                MyChartPreferencesView.renderPreferencesView(
                    preferenceList = getPreferences(),
                    modifier =
                        Modifier
                            .addEdgeToEdgePadding(null, true, false)
                            .padding(padding),
                )
            }
        }
    }
}
