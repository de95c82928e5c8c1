/*
 * Activity showing either the packaged EULA page or the privacy policy URL in a full-screen
 * Compose surface. On creation it reads the USE_PRIVACY_URL flag from the launching intent,
 * fetches the privacy URL from the application component API, builds the EULA asset URL, then
 * hands the chosen URL and callbacks to LegalContents.
 */
package com.brivitra.patientengagement.onboarding.views

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils

/**
 * This class displays the contents of the EULA.
 */
class OnboardingEulaContentsView() : CoreActivity() {

    /**
     * Stays false when the intent has no extras or no USE_PRIVACY_URL key, so the EULA is shown by
     * default.
     */
    private var usePrivacyUrl: Boolean = false

    private val applicationComponentApi = ComponentAPIProvider.componentAPIProvider.get(
        ComponentAPIKey.Application, IApplicationComponentAPI::class.java)


    /**
     * Called when the Activity is created.
     * @param inState The most recent data if this is a recreation of a previous state.
     */
    override fun onCreate(inState: Bundle?) {
        super.onCreate(inState)

        SystemBarsUtils.applyThemeToSystemBars(this)

        if (intent.extras != null) {
            usePrivacyUrl = (intent.extras!!.getBoolean("USE_PRIVACY_URL"))
        }

        val privacyPolicyURL = applicationComponentApi?.getPrivacyPolicyURL()
        val eulaUrl = "file:///android_asset/" + getEulaAssetName(this) + ".html"
        setContent{
            Surface(
                modifier = with(SystemBarsUtils) { Modifier.fillMaxSize().addEdgeToEdgePadding() }, color = MaterialTheme.colors.background) {
                // The same flag also sets useAcknowledge, so the privacy view always comes with
                // acknowledge mode; a null API yields a null URL.
                val url = if (getUsePrivacyUrl()) privacyPolicyURL else eulaUrl
                LegalContents(
                    useAcknowledge = getUsePrivacyUrl(),
                    url = url, onAccept = ::acceptEula,
                    onAcknowledge = ::acceptPrivacyPolicy,
                    onReturn = ::finishActivity
                )
            }
        }
    }

    private fun getUsePrivacyUrl(): Boolean {
        return usePrivacyUrl
    }
}
