/*
 * Shows one onboarding page in Compose: a title, a message and up to two buttons, all set from its
 * arguments. getInstance stores the user context and two button flags in a Bundle, and
 * onCreateView reads them back. It takes the button theme from the user's organization and finds
 * its OnboardingHostFragment as the parent fragment. Done dismisses the host's pager, and Back
 * asks the host for the previous page.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.CoreButton
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment
import com.brivitra.patientengagement.core.onboarding.OnboardingView
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone

/** The print onboarding page, in the organization's theme; its buttons go back a page or end the onboarding. */
class PrintOnboardingFragment : Fragment() {
    companion object {
        /**
         * This is the same key string that OnboardingHostFragment reads from its own arguments.
         */
        private const val KEY_USER_CONTEXT = "ONBOARDING.KEY_USER_CONTEXT"
        private const val KEY_SHOW_BACK = "ONBOARDING.KEY_SHOW_BACK"
        private const val KEY_SHOW_DONE = "ONBOARDING.KEY_SHOW_DONE"

        @JvmStatic
        fun getInstance(userContext: UserContext?, showBackButton: Boolean, showDoneButton: Boolean) = PrintOnboardingFragment().apply {
            // The values go into the arguments rather than fields so that they survive when the
            // framework recreates the fragment.
            arguments = Bundle().apply {
                putParcelable(KEY_USER_CONTEXT, userContext)
                putBoolean(KEY_SHOW_BACK, showBackButton)
                putBoolean(KEY_SHOW_DONE, showDoneButton)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        // The single-argument Bundle.getParcelable is deprecated on newer Android versions.
        @Suppress("DEPRECATION")
        val theme = args.getParcelable<UserContext>(KEY_USER_CONTEXT)?.organization?.theme
        // This is null when the parent fragment is not an OnboardingHostFragment; the safe calls
        // then make both buttons do nothing.
        val host = parentFragment as? OnboardingHostFragment
        return ComposeView(requireContext()).apply {
            setContent {
                Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    MyChartText(text = stringResource(R.string.wp_print_onboarding_title), ramp = FontRamp.H2)
                    MyChartText(text = stringResource(R.string.wp_print_onboarding_message))
                    // getBoolean answers false for a missing key, so a button shows only when
                    // getInstance asked for it.
                    if (args.getBoolean(KEY_SHOW_DONE)) {
                        // The host's onCreateView returns its OnboardingView, so this cast
                        // succeeds once the host has a view.
                        CoreButton(onClick = { (host?.view as? OnboardingView)?.dismissPager(true) },
                            modifier = Modifier.fillMaxWidth(), text = stringResource(R.string.wp_print_onboarding_done), themeOverride = theme)
                    }
                    if (args.getBoolean(KEY_SHOW_BACK)) {
                        // The Boolean that handleBackNavigation returns is dropped, so on the
                        // first page the button has no effect.
                        CoreButton(onClick = { host?.handleBackNavigation() }, modifier = Modifier.fillMaxWidth(),
                            text = stringResource(R.string.wp_core_onboarding_back), priority = ButtonPriority.SECONDARY,
                            tone = ButtonTone.NEUTRAL, themeOverride = theme)
                    }
                }
            }
        }
    }
}
