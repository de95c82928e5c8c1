package epic.mychart.android.library.prelogin

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.activities.LoginActivity
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import epic.mychart.android.library.R
import epic.mychart.android.library.api.classes.WPAPIUserManager
import epic.mychart.android.library.api.enums.WPAPIAuthenticationStatus
import epic.mychart.android.library.api.enums.WPAPIDeepLinkExecuteResult
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.deeplink.MismatchedOrgAlert
import epic.mychart.android.library.dialogs.DialogUtil.AlertDialogListener
import epic.mychart.android.library.general.DeepLinkDestination
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.healthlinks.GoogleFitJobScheduler
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Opens up a splash screen if the application was launched from the home screen (Launcher),
 * sends the user to the [LoginActivity], or deep links the user directly to a page and performs org selection if needed.
 */
open class SplashActivity : PreLoginMyChartActivity() {

    companion object {
        /**
         * Finds a branded org Id to use for this deep link.
         */
        private fun findBrandedOrgId(context: Context, deepLinkDestination: DeepLinkDestination): String? {
            // No branded org id when the deep link names a mismatched org
            if (deepLinkDestination.mismatchedOrgId != null) {
                return null
            }

            // Or when no org is required
            if (deepLinkDestination.isNoOrgRequired) {
                return null
            }

            val appAPi = applicationApi
            // A missing application API, or an app that is not Epic-submitted, never gets a
            // branded org.
            if (appAPi == null || !appAPi.isEpicSubmittedApp) {
                return null
            }

            // When fully authenticated, no org id is supplied.
            val isAuthenticating = applicationApi?.isFullyAuthenticated == true
            // Only use the branded org when not already logged in
            return if (!isAuthenticating) {
                applicationApi?.getBrandedAppOrgId(context)
            }
            else {
                null
            }
        }
    }

    //Indicates that a deep link has been handled
    private var deepLinkHandled = false
    //Indicates that an activity has been started
    private var activityStarted = false
    /**
     * This is saved in onSaveInstanceState so a recreated activity does not schedule a second
     * delayed pass.
     */
    private var intentLoopStarted = false
    //Checks if we have redirected to login yet
    private val loginRedirected = AtomicBoolean(false)
    /**
     * These features go through PreloginDeeplinkManager and are matched against the deep link
     * feature ignoring case.
     */
    private val deepLinkFeatures = listOf<String>(DeepLinkFeatureIdentifier.ORG_SELECT.featureString,
                                              DeepLinkFeatureIdentifier.TOKEN_LOGIN.featureString)

    override fun restoreInstanceState(savedInstanceState: Bundle) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            intentLoopStarted = savedInstanceState.getBoolean("epic.mychart.android.library.prelogin.SplashActivity#INTENT_LOOP_STARTED_KEY")
        }

        setContentView(R.layout.wp_splash)
        // This runs before the passes are scheduled. A launch that is finishing here schedules
        // nothing, but deep link handling below still runs.
        finishIfInvalidLaunch()

        if (!isFinishing && !intentLoopStarted) {
            // The time to display the logo on the splash screen.
            val delay = resources.getInteger(R.integer.wp_splash_delay_millis)
                .toLong()

            // Start a handler to wait to change activities
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    if (!isFinishing) {
                        launchLoginIfNeeded()
                    }
                },
                delay
            )

            // Immediate pass; the delayed pass performs the login redirect
            launchLoginIfNeeded()
            intentLoopStarted = true
        }
        // This runs after the immediate pass. By the time the delayed pass runs, deepLinkHandled
        // reflects the deep link result and can suppress the login redirect.
        handleDeepLinkIntent()
        val googleFitJobScheduler = GoogleFitJobScheduler(this)
        // The Health Connect sync is requested on every creation, including recreation.
        googleFitJobScheduler.syncHealthConnectData(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("epic.mychart.android.library.prelogin.SplashActivity#INTENT_LOOP_STARTED_KEY", intentLoopStarted)
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
        // Any launch made through this activity sets the flag, and the next launchLoginIfNeeded
        // pass then only finishes the splash.
        activityStarted = true
    }

    /**
     * Finishes when the activity was brought to the front, unless it carries data while the user is authenticated.
     */
    private fun finishIfInvalidLaunch(){
        val flagSet = (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0
        // Intent data counts only while the user is authenticated. An unauthenticated relaunch
        // brought to the front finishes even with data.
        val dataPresent = intent.data != null && isAuthenticated()
        if(flagSet && !dataPresent){
            finish()
        }
    }

    /**
     * Finishes up the splash screen process by sending the user
     * to the login screen when not authenticated
     */
    private fun launchLoginIfNeeded() {
        if (activityStarted) {
            finishSplash()
            return
        }

        // Only the second pass (the delayed one) redirects to login
        if (!isAuthenticated() && !deepLinkHandled && loginRedirected.getAndSet(true)) {
            finishSplash()
            val loginIntent = Intent(this, LoginActivity::class.java)
            // Self-submitted apps use the launch intent from MyChartManager when an application
            // context exists. All others go to LoginActivity.
            startActivity(
                if (MyChartManager.isSelfSubmittedApp() && applicationContext != null)
                    MyChartManager.getLaunchIntent(applicationContext)
                else
                    loginIntent
            )
        }
    }

    /**
     * If there is an intent and data associated with it (deep link style intent)
     * then read the page that we are trying to go to and switch to the app specified and log on
     */
    private fun handleDeepLinkIntent() {

        val intent = getIntent() ?: return
        val data = intent.data
        // Only ACTION_VIEW intents that carry data are treated as deep links.
        if (data == null || intent.action != Intent.ACTION_VIEW) {
            return
        }
        val deepLinkDestination = DeepLinkDestination(data.toString())
        // When set to true, an error alert was shown for the mismatched org.
        var showedErrorAlert = false

        // Prelogin features skip the launch options and org lookup below entirely.
        for (feature in deepLinkFeatures) {
            if (feature.equals(deepLinkDestination.feature, ignoreCase = true)) {
                //Handle prelogin deeplinks
                PreloginDeeplinkManager.handleDeeplink(this, null, deepLinkDestination)
                finishSplash()
                finishIfFlagged()
                return
            }
        }

        //Handle other deeplinks
        deepLinkDestination.launchOptions.add(DeepLinkOption.PreventSwitchOrgsOnLoginPage)
        deepLinkDestination.launchOptions.add(DeepLinkOption.SuppressH2GUnsupportedAlert)
        deepLinkDestination.launchOptions.add(DeepLinkOption.ExternalDeepLink)
        deepLinkDestination.launchOptions.add(DeepLinkOption.AwaitSecurity)
        if (!isAuthenticated()) {
            // The person context is switched only when nobody is signed in yet.
            deepLinkDestination.launchOptions.add(DeepLinkOption.SwitchPersonContext)
        }
        // If the deeplink had a mismatched org parameter, pass in an alert that will be used to show the error message.
        deepLinkDestination.mismatchedOrgId?.let {
            deepLinkDestination.launchOptions.add(DeepLinkOption.ShowAlertForMismatchedOrg)
            // The first callback records that the alert was shown, which skips finishIfFlagged
            // below. The second callback finishes the activity if it was brought to the front.
            deepLinkDestination.params[DeepLinkParam.AlertProvider] =
                MismatchedOrgAlert(it,
                                   { showedErrorAlert = true },
                                   { finishIfFlagged()} )
        } ?: run {
            // A branded org id is looked up only when no mismatched org was given.
            findBrandedOrgId(this, deepLinkDestination)?.let {
                deepLinkDestination.params[DeepLinkParam.OrgId] = it
            }
        }

        val launchResult = DeepLinkManager.executeDeepLink( this, deepLinkDestination)
        // If the deep link doesn't support H2G, run it again with the unsupported alert shown.
        if (launchResult === WPAPIDeepLinkExecuteResult.ExecuteFailedH2GUnsupported) {
            // Setting this stops the delayed pass from redirecting to login while the alert is up.
            deepLinkHandled = true

            // Without the suppress option, the second run shows the unsupported alert. Dismissing
            // it finishes the activity.
            deepLinkDestination.launchOptions.remove(DeepLinkOption.SuppressH2GUnsupportedAlert)
            DeepLinkManager.executeDeepLinkWithListener(
                        this, deepLinkDestination,
                        object : AlertDialogListener {
                            override fun onButtonClicked(dialog: DialogInterface, which: Int) {
                            }

                            override fun onDismiss(dialog: DialogInterface) {
                                finish()
                            }
                        })
        }
        else {
            if (launchResult === WPAPIDeepLinkExecuteResult.ExecuteSuccess) {
                // This keeps the delayed pass from redirecting to login after a successful deep
                // link.
                deepLinkHandled = true
                finishSplash()
            }

            // Skip if an alert was already displayed for a mismatched org or no org is required
            if (!showedErrorAlert) {
                if (!deepLinkDestination.isNoOrgRequired) {
                    finishIfFlagged();
                }
            }
        }
    }
    private fun finishIfFlagged(){
        //Finish if this activity was brought to the front of an existing task
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) > 0) {
            finish()
        }
    }

    private fun isAuthenticated(): Boolean {
        // Every status other than NOT_AUTHENTICATED counts as authenticated here.
        return WPAPIUserManager.getAuthenticationStatus() != WPAPIAuthenticationStatus.NOT_AUTHENTICATED
    }

    override fun restoreRetainedData(data: Any?): Boolean {
        return false
    }

    override fun setupFromSavedState(savedInstanceState: Bundle?) {
    }

    override fun loadData() {
    }

    override fun setupViews() {
    }

    /**
     * There is no data to load, so the activity is always ready.
     */
    override fun isDataLoaded(): Boolean {
        return true
    }

    override fun isReadyToShow(): Boolean {
        return true
    }

    override fun retainData(): Any? {
        return null
    }

    override fun refreshData() {
    }
}
