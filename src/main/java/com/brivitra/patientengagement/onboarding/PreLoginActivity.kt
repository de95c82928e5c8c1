/*
 * Runs pre-login onboarding as a horizontal pager of steps: a welcome page that accepts the EULA,
 * notification and location permission prompts, and organization selection. The step list is built
 * once from persisted flags and an intent extra. Each page's button, or the permission result it
 * triggers, then calls goToNextPage, which scrolls one page or ends onboarding. Pager state,
 * coroutine scope and context are captured during composition, so advancing needs that composition
 * first. finishOnboarding runs once, closes the activity and may hand a pending org-select
 * deeplink to the authentication component.
 */
package com.brivitra.patientengagement.onboarding

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingDetails
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.OnboardingType
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI.PreLoginOnboardingStep
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager
import com.brivitra.patientengagement.onboarding.util.OnboardingLoadingIndicatorSender
import com.brivitra.patientengagement.onboarding.views.renderWorkflowStep
import com.brivitra.patientengagement.onboarding.views.welcomeView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The opt-in covers the experimental HorizontalPager and rememberPagerState APIs used below.
 */
@OptIn(ExperimentalFoundationApi::class)
class PreLoginActivity : CoreActivity() {

    /**
     * True when the launching intent carried a pending org-select deeplink. It keeps ORG_SELECTION
     * out of the page list and makes finishOnboarding run that deeplink.
     */
    private var pendingOrgSelectDeeplink = false

    /**
     * Org id passed to executeOrgSelectDeeplink. It is read only when the deeplink flag is set,
     * and it stays null if the extra is absent.
     */
    private var pendingOrgId: String? = null

    /**
     * Guards finishOnboarding so its broadcast, finish and deeplink happen at most once, even when
     * several paths reach the end of the pager.
     */
    private var onboardingFinished = false

    /**
     * Set when the notification permission result arrives before the first composition has
     * initialized pagerState. renderPreLoginPager consumes it and advances once.
     */
    private var pendingNotificationAdvance = false

    /**
     * Looked up once at construction. When it is null, buildPageList treats every flag as unset
     * and adds WELCOME, NOTIFICATIONS and LOCATION.
     */
    private val myChartRefApi: IMyChartRefComponentAPI? =
        ComponentAPIProvider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

    /**
     * Launchers are registered as field initializers because they must be registered before the
     * activity starts. The grant map is ignored, and the flow advances whether permission was
     * granted or denied.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onNotificationPermissionResult(it)
        }

    /**
     * Uses the same contract for the location group, and its result always marks location
     * onboarding viewed and then advances.
     */
    private val locationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            onLocationPermissionResult(it)
        }

    /**
     * Held through rememberSaveable, so after recreation the stored step list is restored rather
     * than rebuilt from updated flags, which keeps page indices stable.
     */
    private lateinit var pages: ArrayList<PreLoginOnboardingStep>
    /**
     * Holds every step except WELCOME. Their ordinals feed each step view's progress indicator, so
     * the welcome page has no dot.
     */
    private lateinit var preLoginProgressDots: List<PreLoginOnboardingStep>

    /**
     * Assigned in renderPreLoginPager. finishOnboarding finishes this context when it is an
     * Activity.
     */
    private lateinit var pagerContext: Context
    /**
     * Set by renderPreLoginPager. goToNextPage reads currentPage and pageCount from it, so
     * advancing must not happen before the first composition.
     */
    private lateinit var pagerState: PagerState
    private lateinit var coroutineScope: CoroutineScope

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.pendingOrgSelectDeeplink =
            intent.getBooleanExtra("PendingOrgSelectDeeplink", false)
        if (this.pendingOrgSelectDeeplink) {
            this.pendingOrgId =
                intent.getStringExtra("IAuthenticationComponentAPI#EXTRA_ORG_SELECT_ORG_ID")
        }
        setContent {
            // rememberSaveable returns the stored list on recomposition, so buildPageList runs
            // only on the first composition and the reassignment keeps the same list.
            pages = rememberSaveable { buildPageList() }
            this.setPreLoginProgressDots(
                preLoginProgressDots = pages
                    .filter { it != PreLoginOnboardingStep.WELCOME })

            Surface(
                modifier = Modifier
                    .fillMaxSize()
            ) {
                renderPreLoginPager()
            }
        }
    }

    /**
     * Hides the indicator shown by requestNotificationPermission and records the step as viewed
     * regardless of the grant. buildPageList checks that flag before adding NOTIFICATIONS.
     */
    private fun onNotificationPermissionResult(permissions: Map<String, Boolean>) {
        OnboardingLoadingIndicatorSender.hideLoadingIndicator(this)
        this.myChartRefApi?.setNotificationsOnboardingViewed()
        // With no pager yet, advancing would read an uninitialized lateinit, so the advance is
        // deferred to the LaunchedEffect in renderPreLoginPager.
        if (!this::pagerState.isInitialized) {
            this.pendingNotificationAdvance = true
            return
        }
        this.goToNextPage()
    }

    /**
     * Works like the notification handler but without deferral, so pagerState is expected to be
     * set when this result arrives.
     */
    private fun onLocationPermissionResult(permissions: Map<String, Boolean>) {
        OnboardingLoadingIndicatorSender.hideLoadingIndicator(this)
        this.myChartRefApi?.setLocationOnboardingViewed()
        this.goToNextPage()
    }

    /**
     * Adds steps in the fixed order WELCOME, NOTIFICATIONS, LOCATION, ORG_SELECTION, each only
     * while its persisted flag is unset. ORG_SELECTION also needs the application component, a
     * false submitted-app flag and no pending deeplink. Example: EULA accepted, notifications
     * viewed, location not viewed, no deeplink and the flag false gives [LOCATION, ORG_SELECTION].
     * The list is empty when every flag is set and org selection is excluded.
     */
    private fun buildPageList(): ArrayList<PreLoginOnboardingStep> {
        val appComponentAPI: IApplicationComponentAPI? =
            ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        val steps = ArrayList<PreLoginOnboardingStep>()
        if (myChartRefApi == null || !myChartRefApi.getEulaAccepted(this)) {
            steps.add(PreLoginOnboardingStep.WELCOME)
        }
        if (myChartRefApi == null || !myChartRefApi.hasUserViewedNotificationsOnboarding()) {
            steps.add(PreLoginOnboardingStep.NOTIFICATIONS)
        }
        if (myChartRefApi == null || !myChartRefApi.hasUserViewedLocationOnboarding()) {
            steps.add(PreLoginOnboardingStep.LOCATION)
        }
        if (appComponentAPI != null && !appComponentAPI.isEpicSubmittedApp) {
            if (!pendingOrgSelectDeeplink) {
                steps.add(PreLoginOnboardingStep.ORG_SELECTION)
            }
        }
        return steps
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun renderPreLoginPager() {
        val context = LocalContext.current
        // pageCount is a lambda reading pages.size, so the pager follows the current list.
        this.pagerState = rememberPagerState(pageCount = { this.pages.size })
        this.pagerContext = context
        // The scope is tied to this composition, and goToNextPage launches its scroll animation in
        // it.
        this.coroutineScope = rememberCoroutineScope()
        // Keyed on Unit, so it runs when the pager first enters composition and consumes any
        // advance deferred by onNotificationPermissionResult.
        LaunchedEffect(Unit) {
            if (pendingNotificationAdvance) {
                pendingNotificationAdvance = false
                goToNextPage()
            }
        }
        // Page indices map directly onto entries of pages.
        HorizontalPager(state = this.pagerState, pageContent = { page ->
            renderStep(pages[page])
        })
    }

    private fun setPreLoginProgressDots(preLoginProgressDots: List<PreLoginOnboardingStep>) {
        this.preLoginProgressDots = preLoginProgressDots
    }

    /**
     * Chooses between scrolling one page forward and ending onboarding. It is reached from every
     * step's continue path and from both permission callbacks.
     */
    private fun goToNextPage() {
        val deepLinkComponentAPI: IDeepLinkComponentAPI? =
            ComponentAPIProvider.get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)
        // The next page is the last one and it is the org selection. For example, with four pages,
        // page 2 passes both checks (2+1 < 4 and 2+2 >= 4). With a pending org-select deeplink or a
        // cached org, onboarding finishes here instead of scrolling to the org selection.
        if (pagerState.currentPage + 1 < pagerState.pageCount) {
            if (pagerState.currentPage + 2 >= pagerState.pageCount && pages.last() == PreLoginOnboardingStep.ORG_SELECTION) {
                var hasOrg: Boolean
                if (this.pendingOrgSelectDeeplink) {
                    this.finishOnboarding()
                    return
                } else {
                    // A cached org id counts only when it is non-null and not blank. A missing
                    // deep link component counts as having no org.
                    hasOrg = (deepLinkComponentAPI != null && !deepLinkComponentAPI.orgIdCachePreLogin.isNullOrBlank())
                }
                if (hasOrg) {
                    this.finishOnboarding()
                    return
                }
            }
            // The target is computed when the coroutine runs, and the animation is asynchronous,
            // so the lines below run before the scroll finishes.
            this.coroutineScope.launch {
                pagerState.animateScrollToPage(pagerState.currentPage + 1)
            }
            // Clears any loading indicator left by a permission request while the next page
            // scrolls in.
            OnboardingLoadingIndicatorSender.hideLoadingIndicator(this)
        } else {
            // On the last page onboarding ends. For example, at index 2 of three pages, 2 + 1 < 3
            // fails.
            this.finishOnboarding()
        }
    }

    @Composable
    fun renderStep(step: PreLoginOnboardingStep?) {
        // Null steps and any enum value not listed below render an empty full-size spacer.
        if (step == null) {
            Spacer(modifier = Modifier.fillMaxSize())
            return
        }
        when (step) {
            // Continuing from the welcome page records EULA acceptance before advancing.
            PreLoginOnboardingStep.WELCOME -> welcomeView { onWelcomeContinue() }
            PreLoginOnboardingStep.NOTIFICATIONS -> this.renderNotificationsView()
            PreLoginOnboardingStep.ORG_SELECTION -> this.renderOrgSelectionView()
            PreLoginOnboardingStep.LOCATION -> this.renderLocationView()
            else -> Spacer(modifier = Modifier.fillMaxSize())
        }
    }

    @Composable
    fun renderOrgSelectionView() {
        val context = LocalContext.current
        val stepId = PreLoginOnboardingStep.ORG_SELECTION.ordinal
        val titleText = getString(R.string.wp_onboarding_org_select_title)
        val iconResId = R.drawable.wp_globe_hospitalbuilding
        val headerBody1 = getString(R.string.wp_onboarding_org_select_body_caption)
        // The two body lines are joined with a blank line between them.
        val headerBody2 = (getString(R.string.wp_onboarding_org_select_body_line_1)  + "\n\n" +
                getString(R.string.wp_onboarding_org_select_body_line_2))
        val positiveButtonText = getString(R.string.wp_onboarding_org_select_positive_button_text)
        val qrButtonText = getString(R.string.wp_org_selection_scan_qr_code)
        val positiveButtonOnClick =
            { onOrgSelectionContinue(context) }
        val qrButtonOnClick = { onScanOrgSelectQr(context) }
        // QR scanning is wired as the negative button with SECONDARY priority. onboardingStepID
        // and onboardingSteps both use enum ordinals, with WELCOME's ordinal absent from the dots.
        renderWorkflowStep(
            details =
            OnboardingDetails(
                onboardingStepID = stepId,
                headerTitle = titleText,
                headerImage = iconResId,
                bodyCaption = headerBody1,
                bodyContent = headerBody2,
                positiveButtonText = positiveButtonText,
                negativeButtonText = qrButtonText,
                positiveButtonAction = positiveButtonOnClick,
                negativeButtonAction = qrButtonOnClick,
                negativeButtonPriority = ButtonPriority.SECONDARY,
                onboardingType = OnboardingType.PRELOGIN_ONBOARDING,
                onboardingSteps = preLoginProgressDots.map { it.ordinal },
                showProgressIndicator = true,
            )
        )
    }

    @Composable
    fun renderNotificationsView() {
        val context = LocalContext.current
        val stepId = PreLoginOnboardingStep.NOTIFICATIONS.ordinal
        val titleText = context.getString(R.string.wp_onboarding_notifications)
        val iconResId = R.drawable.phone_with_bell
        val headerBody1 = context.getString(R.string.wp_onboarding_notifications_title)
        val headerBody2 = context.getString(R.string.wp_onboarding_notifications_content)
        val positiveButtonText = context.getString(
            R.string.wp_core_generic_continue
        )
        val positiveButtonOnClick =
            { onNotificationsContinue(context) }
        renderWorkflowStep(
            details =
            OnboardingDetails(
                onboardingStepID = stepId,
                headerTitle = titleText,
                headerImage = iconResId,
                bodyCaption = headerBody1,
                bodyContent = headerBody2,
                positiveButtonText = positiveButtonText,
                positiveButtonAction = positiveButtonOnClick,
                onboardingType = OnboardingType.PRELOGIN_ONBOARDING,
                onboardingSteps = preLoginProgressDots.map { it.ordinal },
                showProgressIndicator = true,
            )
        )
    }

    private fun onWelcomeContinue() {
        this.acceptEula()
        this.goToNextPage()
    }

    @Composable
    fun renderLocationView() {
        val context = LocalContext.current
        val appComponentAPI: IApplicationComponentAPI? =
            ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        val stepId = PreLoginOnboardingStep.LOCATION.ordinal
        val titleText = context.getString(R.string.wp_onboarding_location)
        val iconResId = R.drawable.globe_with_pin
        val headerBody1 = context.getString(R.string.wp_onboarding_location_title)
        // The app display name fills the location text's format argument and is null when the
        // application component is missing.
        val headerBody2 = context.getString(R.string.wp_onboarding_location_content, appComponentAPI?.getAppDisplayName(context))
        val positiveButtonText = context.getString(
            R.string.wp_core_generic_continue
        )
        val positiveButtonOnClick =
            { onLocationContinue(context) }
        renderWorkflowStep(
            details =
            OnboardingDetails(
                onboardingStepID = stepId,
                headerTitle = titleText,
                headerImage = iconResId,
                bodyCaption = headerBody1,
                bodyContent = headerBody2,
                positiveButtonText = positiveButtonText,
                positiveButtonAction = positiveButtonOnClick,
                onboardingType = OnboardingType.PRELOGIN_ONBOARDING,
                onboardingSteps = preLoginProgressDots.map { it.ordinal },
                showProgressIndicator = true,
            )
        )
    }

    private fun onLocationContinue(context: Context) {
        this.requestLocationPermission(context)
    }

    /**
     * Shows a loading indicator that onLocationPermissionResult hides once the request returns.
     */
    private fun requestLocationPermission(context: Context) {
        OnboardingLoadingIndicatorSender.showLoadingIndicator(context)
        PermissionUtil.requestPermission(
            this,
            PermissionGroup.LOCATION,
            this.locationPermissionLauncher
        )
    }

    /**
     * Advances first. ORG_SELECTION is always the last page, so goToNextPage ends onboarding and
     * finishes this activity, and then the org selection screen is started from the captured
     * context.
     */
    private fun onOrgSelectionContinue(context: Context) {
        this.goToNextPage()
        val myChartRefAPI: IMyChartRefComponentAPI? =
            ComponentAPIProvider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
        myChartRefAPI?.let { startActivity(it.getOrgSelectionIntent(context)) }

    }

    /**
     * On API 33 and later this shows the runtime notification prompt, and
     * onNotificationPermissionResult then hides the indicator and advances.
     */
    private fun requestNotificationPermission(context: Context) {
        OnboardingLoadingIndicatorSender.showLoadingIndicator(context)
        PermissionUtil.requestPermission(
            this,
            PermissionGroup.NOTIFICATION,
            this.notificationPermissionLauncher
        )
    }

    /**
     * Fetches the component afresh rather than using the cached field, and does nothing when it is
     * missing.
     */
    private fun acceptEula() {
        val myChartRefAPI: IMyChartRefComponentAPI? =
            ComponentAPIProvider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
        myChartRefAPI?.setEulaAccepted()
    }

    private fun onNotificationsContinue(context: Context) {
        // TIRAMISU (API 33) made notification posting a runtime permission. Older versions have
        // nothing to ask, so the step is marked viewed and the pager moves forward directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.requestNotificationPermission(context)
        } else {
            this.myChartRefApi?.setNotificationsOnboardingViewed()
            this.goToNextPage()
        }
    }


    /**
     * Hands QR scanning to the component without advancing the pager.
     */
    private fun onScanOrgSelectQr(context: Context) {
        val myChartRefAPI: IMyChartRefComponentAPI? =
            ComponentAPIProvider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
        myChartRefAPI?.scanOrgSelectQRCode(context)
    }

    private fun finishOnboarding() {
        val appComponentAPI: IApplicationComponentAPI? =
            ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        // A missing application component returns before the flag is set, so a later call can
        // still complete onboarding.
        if (onboardingFinished || appComponentAPI == null) {
            return
        }
        // Set before any side effect so that repeated calls from other paths are ignored.
        onboardingFinished = true

        // Completion is announced through a local broadcast only when the submitted-app flag is
        // true.
        if (appComponentAPI.isEpicSubmittedApp) {
            BroadcastManager.sendLocalBroadcast(this,
                "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_ONBOARDING_COMPLETE_LAUNCH_PRE_LOGIN_EXTENSIBILITY")
        }

        (pagerContext as? Activity)?.finish()

        // finish() only schedules destruction, so the deeplink can still be launched with this
        // activity as context. pendingOrgId may be null here.
        if (pendingOrgSelectDeeplink) {
            val authAPI: IAuthenticationComponentAPI? =
                ComponentAPIProvider.get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
            authAPI?.executeOrgSelectDeeplink(this, pendingOrgId)
        }
    }
}
