/*
 * Shows the login card for one organization: its logo, info banner, login-method buttons,
 * username/password entry, and help and extra-feature buttons. The fragment stores only an org id
 * and re-reads the organization from an activity-scoped LoginLiveModel on every use. It rebuilds
 * every view through populateViews whenever the organization list or this org changes, when edit
 * mode ends, or after biometric or passcode failures, and each rebuild may also auto-launch a
 * pre-login page, sign-up, or a login method. Local broadcasts registered in onCreate and
 * unregistered in onDestroy feed SAML, post-signup, deep-link and onboarding results back in, and
 * each one is matched against this org's id. showLoginOption switches between the secondary login
 * buttons and the username/password container, animating height and fade.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.biometric.BiometricPrompt;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.activities.SAMLLoginActivity;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.models.LoginTheme;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginFeature;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMenuItem;
import com.brivitra.patientengagement.authentication.login.models.menuitems.LoginMethod;
import com.brivitra.patientengagement.authentication.login.utilities.BiometricUtils;
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.PreloginDeeplinkManager;
import com.brivitra.patientengagement.authentication.login.views.UsernameAndLoginContainer;
import com.brivitra.patientengagement.authentication.utilities.RestrictedAccessTokenStore;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.LocalImageDataSource;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.ButtonOrientation;
import com.brivitra.patientengagement.core.ui.buttons.ButtonPriority;
import com.brivitra.patientengagement.core.ui.buttons.ButtonTone;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.List;
import java.util.Optional;

/**
 * Observes the organization list, receives passcode dialog results through the listener attached
 * in onAttachFragment, and gets per-org updates from the listener registered in onCreate.
 */
public class OrgFragment extends Fragment implements Observer<List<OrganizationLogin>>,
        EnterPasscodeDialogFragment.IPasscodeListener, IOrganizationUpdateListener {
    /**
     * Argument keys written by getInstance and read back by getOrganization and isFirstOrg.
     */
    private static final String KEY_ORG_ID = "Org_Id";
    private static final String KEY_FIRST_ORG = "First_Org";
    /**
     * Intent extras read by onHandlePreLoginResult; an intent whose EXTRA_ORG_ID differs from this
     * fragment's org id is ignored.
     */
    public static final String EXTRA_ORG_ID = "OrgFragment#EXTRA_ORG_ID";
    public static final String EXTRA_LAUNCH_CUSTOM_LOGIN = "OrgFragment#EXTRA_LAUNCH_CUSTOM_LOGIN";
    public static final String EXTRA_CUSTOM_LOGIN_URI = "OrgFragment#EXTRA_CUSTOM_LOGIN_URI";
    public static final String EXTRA_LAUNCH_PASSCODE = "OrgFragment#EXTRA_LAUNCH_PASSCODE";
    public static final String EXTRA_LAUNCH_BIOMETRIC = "OrgFragment#EXTRA_LAUNCH_BIOMETRIC";
    public static final String EXTRA_LAUNCH_USERNAME_PASSWORD = "OrgFragment#EXTRA_LAUNCH_USERNAME_PASSWORD";
    /**
     * Local broadcast action handled by launchLoginBroadcastReceiver, which forwards to
     * onHandlePreLoginResult.
     */
    public static final String ACTION_LAUNCH_LOGIN = "com.brivitra.patientengagement.authentication.broadcast.OrgFragment#ACTION_START_LOGIN";
    /**
     * Duration in milliseconds, shared by the height animation and the fade animation.
     */
    private static final int CONTENT_CHANGE_DURATION = 300;

    /**
     * Which login area is shown; NOT_SET means no choice is recorded, so the next populateViews
     * picks one again through setupLoginOptionViews.
     */
    private enum LoginOption {
        NOT_SET,
        SECONDARY,
        USERNAME_PASSWORD,
        HIDE_ALL
    };

    /**
     * Shared with the other organization fragments through the activity's ViewModelProvider; it
     * stays null if onCreate ran without an activity, and then getOrganization returns null and
     * most methods return early.
     */
    private LoginLiveModel _loginModel;
    private MyChartTextView _headerImageText;
    private MyChartTextView _bannerTextView;
    private ImageLoaderImageView _headerImage;
    private CardView _cardView;
    private ScrollView _scrollView;
    private CoreButton _removeOrgButton;
    private ImageView _bannerIcon;
    private View _bannerContainer;
    private LinearLayout _extraFeaturesContainer;
    private LinearLayout _helpFeaturesContainer;
    private LinearLayout _methodContent;
    private UsernameAndLoginContainer _loginWithUsernameContainer;
    private View _secondaryLoginContainer;
    private LinearLayout _secondaryLoginList;
    private CoreButton _changeMode;
    /**
     * Set back to NOT_SET by the error paths and by onLoginMethodsChanged so that the next
     * populateViews recomputes the shown option.
     */
    private LoginOption _showingLoginOption = LoginOption.NOT_SET;
    /**
     * Shared by both pre-login page launchers, so the page is launched at most once per fragment
     * instance.
     */
    private boolean _launchPreloginOnce = false;
    /**
     * True while animateMethodContentSize runs; showLoginOption ignores every request until the
     * animation ends.
     */
    private boolean _animatingContent = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment framework attaches the
        // returned view.
        View v = inflater.inflate(R.layout.wp_login_org, container, false);
        // Fields must be bound before populateViews runs, because it dereferences them without
        // null checks.
        getViews(v);

        populateViews();
        return v;
    }

    /**
     * Only the org id goes into the arguments, so the organization object is always looked up
     * again from the shared model; isFirstOrg only affects the card's start margin.
     */
    public static OrgFragment getInstance(OrganizationLogin organization, boolean isFirstOrg) {
        OrgFragment fragment = new OrgFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ORG_ID, organization.getOrgId());
        args.putBoolean(KEY_FIRST_ORG, isFirstOrg);
        fragment.setArguments(args);
        return fragment;
    }

    private void getViews(View v) {
        _scrollView = v.findViewById(R.id.wp_org_scroll_view);
        _cardView = v.findViewById(R.id.wp_org_card);
        _bannerContainer = v.findViewById(R.id.wp_info_banner);
        _bannerTextView = v.findViewById(R.id.wp_info_banner_text);
        _bannerIcon = v.findViewById(R.id.wp_info_banner_icon);
        _headerImage = v.findViewById(R.id.wp_org_logo);
        _headerImageText = v.findViewById(R.id.wp_org_backup_name);
        _removeOrgButton = v.findViewById(R.id.remove_org_button);
        _secondaryLoginContainer = v.findViewById(R.id.wp_secondary_login_group);
        _secondaryLoginList = v.findViewById(R.id.wp_secondary_login_list);
        _changeMode = v.findViewById(R.id.wp_change_modes);
        _methodContent = v.findViewById(R.id.wp_method_content);
        _loginWithUsernameContainer = v.findViewById(R.id.wp_username_password);
        _helpFeaturesContainer = v.findViewById(R.id.wp_help_container);
        _extraFeaturesContainer = v.findViewById(R.id.wp_feature_container);

    }

    public void scrollToTop() {
        // Scrolls the card's scroll view to its top edge; used when a deep link could not
        // auto-start login.
        _scrollView.fullScroll(View.FOCUS_UP);
    }

    public void populateViews() {
        populateViews(Boolean.FALSE);
    }

    /**
     * Returns false when the organization cannot be resolved; the comparison is case-sensitive,
     * unlike the equalsIgnoreCase checks in the broadcast handlers.
     */
    public boolean isCorrectOrgId(String orgId){
        OrganizationLogin organization = getOrganization();

        if(organization == null) {
            return false;
        }

        return organization.getOrgId()
                .equals(orgId);
    }

    public void toggleEditMode(Boolean editMode) {
        // Edit mode leaves only the remove button visible.
        if (editMode) {
            _removeOrgButton.setVisibility(View.VISIBLE);
            _extraFeaturesContainer.setVisibility(View.GONE);
            _loginWithUsernameContainer.setVisibility(View.GONE);
            _helpFeaturesContainer.setVisibility(View.GONE);
            _bannerContainer.setVisibility(View.GONE);
            _secondaryLoginContainer.setVisibility(View.GONE);
            _methodContent.setVisibility(View.GONE);
            // Hides both login containers and the change-mode button; the call is ignored while a
            // height animation is running.
            showLoginOption(LoginOption.HIDE_ALL, false, false);
        } else {
            _removeOrgButton.setVisibility(View.GONE);
            _extraFeaturesContainer.setVisibility(View.VISIBLE);
            _helpFeaturesContainer.setVisibility(View.VISIBLE);
            _methodContent.setVisibility(View.VISIBLE);
            // NOT_SET matches none of showLoginOption's branches, but when an option was recorded
            // it resets _showingLoginOption to NOT_SET, so the populateViews call below chooses
            // the option again.
            showLoginOption(LoginOption.NOT_SET, false, false);
            populateViews(Boolean.TRUE);
        }
    }

    public void populateViews(Boolean removeOrgClicked) {
        // Does nothing until both a context and a resolvable organization exist, for example
        // before onCreate has created the model.
        if(getContext() == null || getOrganization() == null)
            return;

        // The cast requires the card's parent to be a LinearLayout; the first card gets a 12dp
        // start margin and the others 4dp.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _cardView.getLayoutParams();
        if(isFirstOrg()) {
            layoutParams.setMarginStart((int) UiUtil.convertDPtoPX(getContext(), 12.0f));
        } else {
            layoutParams.setMarginStart((int) UiUtil.convertDPtoPX(getContext(), 4.0f));
        }

        _cardView.setLayoutParams(layoutParams);

        populateBanner(getOrganization());
        // When the image view invokes this listener, the brand-name text is shown in place of the
        // logo.
        _headerImage.setLoadingListener(() -> {
            _headerImageText.setVisibility(View.VISIBLE);
            _headerImage.setVisibility(View.GONE);
        });
        _headerImageText.setText(getOrganization().getPhonebookEntry().getMyChartBrandName());
        // The brand-name text starts hidden and is shown only by the listener above.
        _headerImageText.setVisibility(View.GONE);

        _headerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        _headerImage.setContentDescription(getOrganization().getPhonebookEntry().getMyChartBrandName());
        _headerImage.setVisibility(View.VISIBLE);
        _headerImage.setImage(getOrganization().getOrgLogo(getContext()), null, null, null, null, false);
        // Button lists are rebuilt from scratch on every call, because each populate method starts
        // by removing all existing views.
        populateLoginMethods(getOrganization());
        _loginWithUsernameContainer.bind(getOrganization());
        populateHelpFeatures(getOrganization());
        populateExtraFeatures(getOrganization());

        // Only picks an option when none is recorded, so an option the user chose survives
        // repopulation.
        if(_showingLoginOption == LoginOption.NOT_SET){
            setupLoginOptionViews(false);
        }

        // Opens the branded app's custom pre-login page once the user has viewed the pre-login onboarding
        if(launchPreLoginExtensibilityPage()){
            // Marks the login auto-start on the model right after the pre-login page is launched;
            // the sign-up and login auto-starts below still run.
            _loginModel.markAutoStartLogin();
        }

        // if the sign up page is launched, quit out, because we don't want to log in at the same time
        if(autoStartSignUp()) {
            return;
        }

        // Deep-link login methods are not allowed here; when any auto-start fires, the remove
        // button's description and listener are not set on this pass.
        if(autoStartLogin(false)) {
            return;
        }

        OrganizationLogin organization = getOrganization();
        Resources resources = getResources();
        // The accessibility label for the remove button includes the organization's name.
        _removeOrgButton.setContentDescription(resources
                .getString(R.string.wp_login_remove_org_button_ax_label,
                        organization.getPhonebookEntry().getOrganizationName()));

        // Removal needs the MyChartRef component API; without it a tap does nothing.
        _removeOrgButton.setOnClickListener(v -> {
            IMyChartRefComponentAPI api = (IMyChartRefComponentAPI)
                    ComponentAPIProvider.getComponentAPIProvider()
                            .get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            if (api == null) return;
            AlertUtil.AlertDialogFragment alert = AlertUtil.makeAlertFragment(
                    getContext(),
                    new LoginTheme(),
                    resources.getString(R.string.wp_login_remove_org_button),
                    resources.getString(R.string.wp_login_remove_org_confirmation_message,
                            organization.getPhonebookEntry().getOrganizationName()),
                    true);
            // Cancel goes on the positive button and the destructive confirm on the negative
            // button.
            alert.addPositiveButton(resources.getString(R.string.wp_generic_cancel), null);
            alert.addNegativeButton(resources.getString(R.string.wp_login_remove_org_button_confirm),
                    ((dialog, which) -> Optional.ofNullable(getContext()).ifPresent(context -> {
                        api.removeWebServerFromPreferred(context, organization.getOrgId());
                        BroadcastManager.sendLocalBroadcast(context,
                                "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_ORG_REMOVED");
                    })));
            // Shown on the child fragment manager, so the dialog belongs to this fragment.
            alert.show(getChildFragmentManager(), null);
        });
    }

    /**
     * Returns true only when the org resolves, no launch has happened yet, onboarding was viewed,
     * the application API is present and its submitted-app check passes, the branded org id equals
     * this org's id, and a custom login URL is set.
     */
    private boolean launchPreLoginExtensibilityPage(){
        OrganizationLogin organization = getOrganization();
        if(organization == null) {
            return false;
        }
        if(_launchPreloginOnce) {
            return false;
        }
        IMyChartRefComponentAPI mychartApi =
                ComponentAPIProvider.getComponentAPIProvider().
                        get(ComponentAPIKey.MyChartRef,
                                IMyChartRefComponentAPI.class);
        // Until the user has viewed pre-login onboarding, this returns false without setting the
        // once flag, so a later populateViews can still launch the page.
        if(mychartApi == null || !mychartApi.hasUserViewedPreLoginOnboarding(requireContext())){
            return false;
        }
        // Set before the remaining checks, so from here on any failing check also blocks every
        // later attempt in this fragment instance.
        _launchPreloginOnce = true;
        IApplicationComponentAPI applicationApi =
                ComponentAPIProvider.getComponentAPIProvider().
                        get(ComponentAPIKey.Application,
                                IApplicationComponentAPI.class);
        if (applicationApi == null || !applicationApi.isEpicSubmittedApp() ||
                !applicationApi.getBrandedAppOrgId(getContext()).equals(organization.getOrgId())) {
            return false;
        }
        String preloginPageUrl = organization.getPhonebookEntry().getCustomLoginUrl();
        if (StringUtils.isNullOrWhiteSpace(preloginPageUrl)) {
            return false;
        }
        // The custom URL is appended verbatim as the url query parameter of the pre-login page
        // deep link.
        String deeplinkUri = "epichttp://preloginpage?url=" + preloginPageUrl;
        PreloginDeeplinkManager.handleDeeplink(getContext(), organization, deeplinkUri);
        return true;
    }

    /**
     * Runs from onboardingCompleteBroadcastReceiver, so it skips the onboarding-viewed check; it
     * shares the once flag with launchPreLoginExtensibilityPage and marks the auto-start itself.
     */
    private void launchPreLoginExtensibilityAfterOnboarding() {
        if(_launchPreloginOnce) {
            return;
        }
        // Set before the app checks, so a failing check still blocks later launches from either
        // path.
        _launchPreloginOnce = true;
        IApplicationComponentAPI applicationApi =
                ComponentAPIProvider.getComponentAPIProvider().
                        get(ComponentAPIKey.Application,
                                IApplicationComponentAPI.class);
        OrganizationLogin organization = getOrganization();
        if (applicationApi == null || organization == null || !applicationApi.isEpicSubmittedApp() ||
                !applicationApi.getBrandedAppOrgId(getContext()).equals(organization.getOrgId())) {
            return;
        }
        String preloginPageUrl = organization.getPhonebookEntry().getCustomLoginUrl();
        if (StringUtils.isNullOrWhiteSpace(preloginPageUrl)) {
            return;
        }
        String deeplinkUri = "epichttp://preloginpage?url=" + preloginPageUrl;
        PreloginDeeplinkManager.handleDeeplink(getContext(), organization, deeplinkUri);
        _loginModel.markAutoStartLogin();
    }

    private void populateBanner(OrganizationLogin organization) {
        // The icon and text are kept out of focus and accessibility so TalkBack reads the
        // container as a single item through its content description.
        _bannerIcon.setFocusable(false);
        _bannerIcon.setFocusableInTouchMode(false);
        _bannerIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        _bannerTextView.setFocusable(false);
        _bannerTextView.setFocusableInTouchMode(false);
        _bannerTextView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        _bannerContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        // Without a banner, the else branch hides the container and clears both its text and click
        // listener.
        if(organization.hasInfoBanner()) {
            Context context = getContext();
            _bannerContainer.setVisibility(View.VISIBLE);

            SpannableString bannerText;
            if(organization.hasMoreInfo()) {
                // The resource is formatted twice, once with the banner text and once with an
                // empty string, and the second result is searched for in the first to find the
                // "tap for more" part.
                String fullString = getResources().getString(R.string.wp_login_banner_tap_for_more, organization.getInfoBannerText(getContext()));
                String tapString = getResources().getString(R.string.wp_login_banner_tap_for_more, "");

                bannerText = new SpannableString(fullString);
                int start = fullString.indexOf(tapString);
                int end = start + tapString.length();

                // start is -1 when the empty-argument rendering is not a substring of the full
                // string, for example if the format put text on both sides of the argument; the
                // text is then shown without styling.
                if(start != -1) {
                    int color = organization.getLoginTheme(getContext()).getBrandedColor(context, IPETheme.BrandedColor.LINK_COLOR);
                    // The link color span excludes text inserted at its edges, while the bold span
                    // includes it.
                    bannerText.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    bannerText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }

                // The banner is clickable only when the organization has more-info content.
                _bannerContainer.setOnClickListener(v -> {
                    onBannerSelected();
                });
                _bannerContainer.setClickable(true);
            } else {
                bannerText = new SpannableString(organization.getInfoBannerText(getContext()));
                // The listener is cleared explicitly because the same views are reused across
                // repopulations.
                _bannerContainer.setOnClickListener(null);
                _bannerContainer.setClickable(false);
            }

            _bannerTextView.setText(bannerText);
            // Warning banners use the theme's warning background color; all other banners use the
            // informational color.
            _bannerContainer.setBackgroundColor(organization.isBannerWarning()
                    ? organization.getLoginTheme(context).getBrandedColor(context, IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR)
                    : organization.getLoginTheme(context).getBrandedColor(context, IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
            _bannerIcon.setImageDrawable(getResources().getDrawable(organization.isBannerWarning()
                    ? R.drawable.warning_banner_icon
                    : R.drawable.wp_informationcircle_outline));

            // Warning banners get an accessibility label that wraps the banner text in a warning
            // phrase.
            if (organization.isBannerWarning()) {
                _bannerContainer.setContentDescription(
                        getResources().getString(R.string.wp_login_warning_banner_accessibility, bannerText));
            } else {
                _bannerContainer.setContentDescription(bannerText);
            }

            // Text direction follows the app locale's direction rather than the direction of the
            // text content.
            if(LocaleUtil.isRightToLeft(getContext())) {
                _bannerTextView.setTextDirection(View.TEXT_DIRECTION_RTL);
            } else {
                _bannerTextView.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
        } else {
            _bannerContainer.setVisibility(View.GONE);
            _bannerTextView.setText("");
            _bannerContainer.setOnClickListener(null);
        }
    }

    private void closeKeyboardIfOpen() {
        // Nothing to hide without an activity or a focused view; the focused view's window token
        // is what the input method manager needs.
        if(getActivity() == null || getActivity().getWindow().getCurrentFocus() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager)requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
    }

    private void onBannerSelected() {
        // Both conditions are checked again at tap time, because the organization may have changed
        // since the listener was set.
        if(getOrganization() == null)
            return;

        if(!getOrganization().hasMoreInfo())
            return;

        PreloginDeeplinkManager.handleDeeplink(getContext(), getOrganization(), getOrganization().getMoreInfoEpicHttp());
    }

    /**
     * Clears the list, then adds the biometric button, the passcode button, and each configured
     * login method in its configured order; biometric and passcode buttons always use the primary
     * tone.
     */
    private void populateLoginMethods(OrganizationLogin organization) {
        _secondaryLoginList.removeAllViews();

        if(organization.getPhonebookEntry().hasBiometricsSetUp(getContext())) {
            // The cast requires a bitmap resource; mutate lets the white tint change this drawable
            // without changing other users of the same resource state.
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.wp_icon_biometric);
            drawable.mutate();
            drawable.setTint(getResources().getColor(R.color.wp_White));
            CoreButton button = createLoginMethodButton(organization, getResources().getString(R.string.wp_login_login_with_biometrics), new LocalImageDataSource(drawable), true);
            button.setOnClickListener(v -> {
                onBiometricsSelected();
            });

            addLoginMethodButton(button);
        }

        if(organization.getPhonebookEntry().hasPasscodeSetUp()) {
            BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.wp_icon_keypad);
            drawable.mutate();
            drawable.setTint(getResources().getColor(R.color.wp_White));
            CoreButton button = createLoginMethodButton(organization, getResources().getString(R.string.wp_login_login_with_passcode), new LocalImageDataSource(drawable), true);
            button.setOnClickListener(v -> {
                onPasscodeSelected();
            });

            addLoginMethodButton(button);
        }

        for(LoginMethod method : organization.getLoginMethods()) {
            // SAML methods that SAMLLoginActivity says to hide get no button.
            if (SAMLLoginActivity.shouldHideSamlLoginMethod(method)) {
                continue;
            }

            String loginUri = method.getUri();
            // Internal SAML and OIDC methods get the positive tone, and every other method gets
            // the neutral tone.
            boolean isPrimaryLogin = SAMLLoginActivity.isUriForInternalSaml(Uri.parse(loginUri))
                    || SAMLLoginActivity.isUriForOidcLogin(loginUri);
            CoreButton button = createLoginMethodButton(organization, method.getName(), method.getIcon(requireContext()), isPrimaryLogin);
            addLoginMethodButton(button);
            button.setOnClickListener(v -> {
                // Each tap goes through the pre-login deep link manager with the method's URI.
                handlePreloginDeeplink(loginUri);
            });
        }

        //IF secondary login options were removed, we are already showing topmost option,
        // and secondary login view got hidden.  Make it visible again and animate
        if(_secondaryLoginList.getChildCount() == 0 && _secondaryLoginContainer.getVisibility() == View.VISIBLE){
            // Runs again with animation, so the container is set again by setupLoginOptionViews.
            setupLoginOptionViews(true);
        }
    }

    /**
     * Priority: secondary buttons, then username/password, then nothing; because needsA11yUpdate
     * is false, the option shown is not stored while _showingLoginOption is NOT_SET, so each
     * populateViews recomputes it until the user picks one.
     */
    private void setupLoginOptionViews(boolean animate) {
        Optional.ofNullable(getOrganization()).ifPresent(organization -> {
            if(shouldShowSecondaryLoginMethods(getContext(), organization)) {
                showLoginOption(LoginOption.SECONDARY, animate, false);
            } else if(organization.getPhonebookEntry().isUsernamePasswordLoginAllowed()) {
                showLoginOption(LoginOption.USERNAME_PASSWORD, animate, false);
            } else {
                showLoginOption(LoginOption.HIDE_ALL, animate, false);
            }
        });
    }

    /**
     * Secondary buttons win whenever the organization reports secondary methods; with only custom
     * methods they win unless SAML is marked secondary and username/password is allowed. Example:
     * custom methods, SAML secondary, username allowed gives false, so username/password is shown
     * first.
     */
    private static boolean shouldShowSecondaryLoginMethods(Context context, OrganizationLogin organization) {
        if (organization.areSecondaryLoginMethodsAvailable(context)) {
            return true;
        } else if (organization.areCustomLoginMethodsAvailable()) {
            IPEPhonebookEntry orgPhonebookEntry = organization.getPhonebookEntry();
            return !(orgPhonebookEntry.isSAMLLoginMethodSecondary() && orgPhonebookEntry.isUsernamePasswordLoginAllowed());
        } else {
            return false;
        }
    }

    private void addLoginMethodButton(View button) {
        // The first button gets no top margin and later buttons get the spacing dimension, so no
        // gap appears above the list.
        int loginButtonMargin = getResources().getDimensionPixelSize(R.dimen.wp_login_button_margin);
        int topMargin = getResources().getDimensionPixelSize(R.dimen.wp_login_button_spacing);
        if(_secondaryLoginList.getChildCount() == 0) {
            topMargin = 0;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(loginButtonMargin, topMargin, loginButtonMargin, 0);

        _secondaryLoginList.addView(button, params);
    }

    private void onNeedHelpSelected() {
        if(getOrganization() == null)
            return;

        // The support dialog is shown on the activity's fragment manager, not this fragment's
        // child manager.
        SupportOptionsFragment.getInstance(getOrganization().getOrgId(), null).show(requireActivity().getSupportFragmentManager(), null);
    }

    private void onSignUpSelected() {
        if(getOrganization() == null)
            return;

        // Sign-up is launched through the hosting application; without a hosting application
        // instance nothing happens.
        IAuthenticationComponentHostingApplication authApp = IAuthenticationComponentHostingApplication.getInstance();
        if(authApp == null) {
            return;
        }

        authApp.launchSignUpWorkflow(getActivity(), getOrganization().getPhonebookEntry(), getOrganization().getLoginTheme(getContext()));
    }

    private void onPasscodeSelected() {
        OrganizationLogin organization = getOrganization();
        if(organization == null) {
            return;
        }

        // The dialog is tinted with the org's branded tint color; its result comes back through
        // onPasscodeSuccess or onPasscodeOutOfAttempts via the listener set in onAttachFragment.
        EnterPasscodeDialogFragment fragment = EnterPasscodeDialogFragment.getInstance(organization.getLoginTheme(getContext()).getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR), organization.getOrgId());
        fragment.show(getChildFragmentManager(), null);
    }

    /**
     * Set when the biometric prompt is requested after state was saved; onResume clears it and
     * shows the prompt then.
     */
    private boolean _hasPendingBiometricPrompt = false;
    private void onBiometricsSelected() {
        // Defers the prompt when the fragment's state is already saved.
        if(isStateSaved()) {
            _hasPendingBiometricPrompt = true;
            return;
        }

        OrganizationLogin org = getOrganization();
        if(org == null)
            return;

        BiometricUtils.showBiometricPrompt(this, org.getPhonebookEntry().getMyChartBrandName(),  new BiometricUtils.IOnBiometricLogin() {
            @Override
            public void onFailure() {
                // Unknown failures only show an alert; the biometric login stays registered.
                Context context = getContext();
                if (context == null) {
                    return;
                }

                AlertUtil.AlertDialogFragment errorAlert = AlertUtil.makeAlertFragment(context, null, null,
                        getResources().getString(R.string.wp_login_biometric_unknown_error), true);
                errorAlert.addOKButton(context, null);
                errorAlert.show(getChildFragmentManager(), null);
            }

            // Errors other than unknown failures remove this org's biometric login before showing
            // the given message.
            private void onBiometricsError(int message) {
                Optional.ofNullable(getContext()).ifPresent(context -> {
                    Optional.ofNullable((IMyChartRefComponentAPI)ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class))
                            .ifPresent(api -> api.removeBiometricLogin(context, org.getOrgId()));

                    AlertUtil.AlertDialogFragment errorAlert = AlertUtil.makeAlertFragment(context, null, null,
                            getResources().getString(message), true);
                    errorAlert.addOKButton(OrgFragment.this.getContext(), null);
                    errorAlert.show(getChildFragmentManager(), null);
                });

                // Runs even without a context; populateViews then rebuilds the buttons, or returns
                // early if the context is gone.
                _showingLoginOption = LoginOption.NOT_SET;
                populateViews();
            }

            @Override
            public void onMaxAttempts() {
                onBiometricsError(R.string.wp_login_alert_biometric_max_attempts_error);
            }

            @Override
            public void onPermanentLockout() {
                onBiometricsError(R.string.wp_login_alert_biometric_permanent_lockout);
            }

            @Override
            public void onBiometricsChanged() {
                onBiometricsError(R.string.wp_login_new_alert_biometric_changed_error);
            }

            @Override
            public void onSuccess(BiometricPrompt.AuthenticationResult result) {
                IAuthenticationComponentHostingApplication app = IAuthenticationComponentHostingApplication.getInstance();
                if(app == null)
                    return;

                // A result without a crypto object is handled like changed biometrics, which
                // removes the biometric login.
                BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
                if(cryptoObject == null) {
                    onBiometricsChanged();
                    return;
                }

                String orgId = org.getOrgId();

                // The username and the token come from the hosting application, and the token is
                // read with the cipher that the prompt unlocked.
                String biometricLoginUsername = app.getDeviceTokenLoginUsername(orgId);
                String biometricLoginToken = app.getDeviceBiometricLoginToken(orgId, cryptoObject.getCipher());
                LoginHelper.performDeviceTokenLogin(org, biometricLoginUsername, biometricLoginToken, true);
            }
        }, org.getOrgId());

    }

    /**
     * The button takes the organization's login theme; primary methods get the positive tone and
     * others the neutral tone.
     */
    private CoreButton createLoginMethodButton(OrganizationLogin organization, String text, IImageDataSource icon, boolean isPrimaryLogin) {
        Context context = requireContext();
        CoreButton button = new CoreButton(context);
        button.setThemeOverride(organization.getLoginTheme(getContext()));
        button.setTone(isPrimaryLogin ? ButtonTone.POSITIVE : ButtonTone.NEUTRAL);
        button.setIcon(icon, false, null);
        button.setText(text);
        return button;
    }

    /**
     * Help buttons use fixed grey and black colors instead of the org theme, with tertiary
     * priority and a vertical layout.
     */
    private CoreButton createLoginHelpView(String text, IImageDataSource imageDataSource) {
        Context context = requireContext();
        CoreButton button = new CoreButton(context);
        button.setToneColorOverride(ContextCompat.getColor(context, R.color.wp_DarkGrey));
        button.setIconColorOverride(ContextCompat.getColor(context, R.color.wp_DarkGrey));
        button.setTextColorOverride(ContextCompat.getColor(context, R.color.wp_Black));
        button.setTone(ButtonTone.CUSTOM);
        button.setPriority(ButtonPriority.TERTIARY);
        button.setOrientation(ButtonOrientation.VERTICAL);
        button.setText(text);
        button.setIcon(imageDataSource,true, null);
        return button;
    }

    private void populateHelpFeatures(OrganizationLogin organization) {
        // Cleared first; without a hosting application the container stays empty, including the
        // support button.
        _helpFeaturesContainer.removeAllViews();

        IAuthenticationComponentHostingApplication authApp = IAuthenticationComponentHostingApplication.getInstance();
        if(authApp == null) {
            return;
        }

        // The help button depends on support options; the sign-up button depends on the hosting
        // application allowing sign-up for this phonebook entry.
        if (organization.hasSupportOptions()) {
            CoreButton button = createLoginHelpView(getResources().getString(R.string.wp_login_need_help_button), new LocalImageDataSource(requireContext(), R.drawable.wp_circle_with_question_mark));
            addLoginHelpButton(button);
            button.setOnClickListener(v -> {
                onNeedHelpSelected();
            });
        }

        if (authApp.canLaunchSignUpWorkflow(organization.getPhonebookEntry())) {
            CoreButton button = createLoginHelpView(getResources().getString(R.string.wp_login_sign_up), new LocalImageDataSource(requireContext(), R.drawable.wp_person_with_plus));
            addLoginHelpButton(button);
            button.setOnClickListener(v -> {
                onSignUpSelected();
            });
        }

    }

    private void addLoginHelpButton(View button) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        _helpFeaturesContainer.addView(button, params);
    }

    private void populateExtraFeatures(OrganizationLogin organization) {
        // Cleared first, so repeated populateViews calls do not stack feature views.
        _extraFeaturesContainer.removeAllViews();

        //Sets up covid status widget if a restricted access token for it is available
        boolean isCovidHidden = RestrictedAccessTokenStore.hasRestrictedAccessToken(
                IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                organization.getOrgId());

        // The status widget is built only when a restricted access token of this type exists for
        // the org, and only if the infection-control component API is present.
        if(isCovidHidden) {
            LiveModel covidModel = organization.getPreloginCovidLiveModel();

            IInfectionControlComponentAPI infectionApi =
                    ComponentAPIProvider.getComponentAPIProvider().
							get(ComponentAPIKey.InfectionControl,
									IInfectionControlComponentAPI.class);
            if(infectionApi != null) {
                View covidStatusWidget = infectionApi.makePreloginCovidStatusWidget(getContext(),
                        getActivity(),
                        organization.getPhonebookEntry(),
                        organization.getLoginTheme(getContext()),
                        covidModel);
                if (covidStatusWidget != null) {
                    //add a separator to separate covid status from other features
                    View divider = new View(getContext());
                    // Layout params are in pixels, so the divider is 2 pixels high at every screen
                    // density.
                    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            2 //height of line
                    );

                    divider.setLayoutParams(dividerParams);
                    divider.setBackgroundColor(ResourcesCompat.getColor(
                            getResources(),
                            R.color.wp_VeryLightGrey,
                            null)
                    );

                    _extraFeaturesContainer.addView(divider);
                    addLoginFeatureButton(covidStatusWidget);
                    // When the org has no live model yet and the widget holds one, it is stored on
                    // the organization so later rebuilds pass it to the widget.
                    if (covidModel == null && covidStatusWidget instanceof LiveModel.ILiveModelHolder) {
                        covidModel = ((LiveModel.ILiveModelHolder) covidStatusWidget).getLiveModel();
                        organization.setPreloginCovidLiveModel(covidModel);
                    }
                }
            }
        }

        for(LoginFeature loginFeature : organization.getLoginFeatures()) {
            Context context = getContext();
            // Returning here skips all remaining features, not only the current one.
            if (context == null) {
                return;
            }
             // populateMissingInfo may return a different feature object, which is why the loop
             // variable is reassigned.
             loginFeature = LoginHelper.populateMissingInfo(context, loginFeature);
            View loginFeatureView;
            // The context-based icon is preferred; the no-argument icon getter is the fallback.
            if(loginFeature.getIcon(requireContext()) != null) {
                loginFeatureView = createLoginFeatureView(loginFeature.getName(), organization, loginFeature.getIcon(requireContext()));
            } else {
                loginFeatureView = createLoginFeatureView(loginFeature.getName(), organization, loginFeature.getIcon());
            }
            addLoginFeatureButton(loginFeatureView);
            // The copy is needed because the loop variable is reassigned, so the lambda cannot
            // capture it.
            LoginFeature finalLoginFeature = loginFeature;
            loginFeatureView.setOnClickListener(v -> {
                handlePreloginDeeplink(finalLoginFeature.getUri());
            });
        }
    }

    private void addLoginFeatureButton(View loginFeatureView) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        _extraFeaturesContainer.addView(loginFeatureView, params);
    }

    private View createLoginFeatureView(String featureName, OrganizationLogin organization, IImageDataSource icon) {
        // Inflated without a parent; addLoginFeatureButton supplies the layout params.
        View featureView = LayoutInflater.from(getContext()).inflate(R.layout.wp_login_extra_features, null);
        ImageLoaderImageView featureImage = featureView.findViewById(R.id.wp_feature_icon);
        // The loaded drawable is recolored with the org's branded tint color before it is
        // displayed.
        featureImage.setImage(icon, null, null, null, d -> {
            UiUtil.colorifyDrawable(d, organization.getLoginTheme(getContext()).getBrandedColor(getContext(), IPETheme.BrandedColor.TINT_COLOR));
            return d;
        });
        MyChartTextView featureTitle = featureView.findViewById(R.id.wp_feature_name);
        featureTitle.setText(featureName);
        if(LocaleUtil.isRightToLeft(getContext())) {
            featureTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            featureTitle.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        return featureView;
    }

    /**
     * Resolved from the model on every call, so it reflects the latest list; returns null if the
     * model is missing, the org id argument is absent, or the model cannot find that id.
     */
    private OrganizationLogin getOrganization() {
        if(_loginModel == null)
            return null;

        if(getArguments() == null || !getArguments().containsKey(KEY_ORG_ID))
            return null;

        return _loginModel.getOrganization(getArguments().getString(KEY_ORG_ID));
    }

    private boolean isFirstOrg() {
        // Defaults to false when arguments are missing.
        if(getArguments() == null || !getArguments().containsKey(KEY_FIRST_ORG))
            return false;

        return getArguments().getBoolean(KEY_FIRST_ORG);
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Attaches this fragment as the listener of every passcode dialog attached as a child,
        // including one the framework restores.
        if (childFragment instanceof EnterPasscodeDialogFragment) {
            ((EnterPasscodeDialogFragment) childFragment).setOnPasscodeListener(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getActivity() != null) {
            // Scoped to the activity, so every org fragment in that activity shares the same model
            // and organization list.
            _loginModel = new ViewModelProvider(getActivity())
                    .get(LoginLiveModel.class);
            // Observed with this fragment as lifecycle owner; every list change reaches onChanged,
            // which repopulates.
            _loginModel
                    .getOrganizations(getContext())
                    .observe(this, this);

            // The per-org listener is registered only if the organization resolves at this moment.
            if(getOrganization() != null) {
                _loginModel.addListener(getOrganization(), this);
            }
        }

        // All five receivers are registered here and unregistered in onDestroy.
        Optional.ofNullable(getContext()).ifPresent(context -> {
            BroadcastManager.registerLocalReceiver(context, launchLoginBroadcastReceiver,
                    ACTION_LAUNCH_LOGIN);
            BroadcastManager.registerLocalReceiver(context, samlLoginBroadcastReceiver,
                    "com.brivitra.patientengagement.authentication.broadcast.SAMLLoginActivity#ACTION_SAML_LOGIN");
            BroadcastManager.registerLocalReceiver(context, onboardingCompleteBroadcastReceiver,
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_ONBOARDING_COMPLETE_LAUNCH_PRE_LOGIN_EXTENSIBILITY");
            BroadcastManager.registerLocalReceiver(context, preloginDeepLinkRegisteredReceiver,
                    "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#PRELOGIN_DEEPLINK_REGISTERED");
            BroadcastManager.registerLocalReceiver(context, postSignupLoginBroadcastReceiver,
                    "com.brivitra.patientengagement.authentication.broadcast.POST_SIGNUP_AUTH");
        });

    }

    private final BroadcastReceiver launchLoginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents; onHandlePreLoginResult reads extras from the intent without
            // checking it for null.
            if(intent == null)
                return;

            onHandlePreLoginResult(intent);
        }
    };

    private final BroadcastReceiver samlLoginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)
                return;

            // performSAMLLogin does its own checks on the intent's org id and token.
            performSAMLLogin(intent);
        }
    };

    private final BroadcastReceiver onboardingCompleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) {
                return;
            }
            // The intent content is not read; the broadcast itself signals that onboarding
            // finished.
            launchPreLoginExtensibilityAfterOnboarding();
        }
    };

    private final BroadcastReceiver postSignupLoginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No null check here; performPostSignupLogin checks the intent itself.
            performPostSignupLogin(intent);
        }
    };

    /**
     * Handles a pre-login deep link registered for this organization by trying to start the login automatically,
     * or else scrolling to the top and prompting the user to log in.
     */
    private final BroadcastReceiver preloginDeepLinkRegisteredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IDeepLinkComponentAPI deepLinkComponentAPI =
                    ComponentAPIProvider.getComponentAPIProvider()
                            .get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if(intent == null || deepLinkComponentAPI == null || getOrganization() == null) {
                return;
            }

            // Only the fragment whose org id matches the cached deep-link org id, ignoring case,
            // acts on it.
            String orgIdFromDeepLink = deepLinkComponentAPI.getOrgIdCachePreLogin();
            if(!getOrganization().getOrgId()
                    .equalsIgnoreCase(orgIdFromDeepLink)){
               return;
            }

            // The cache is cleared after a match, so later broadcasts do not act on the same deep
            // link again.
            deepLinkComponentAPI.clearOrgIdCachePreLogin();

            // Tells the shared model to warn about this org id when the user switches
            // organizations.
            _loginModel.setWarnUponSwitching(true);
            _loginModel.setOrgIdToWarnUponSwitching(orgIdFromDeepLink);

            _loginModel.setAutoStartLoginOrgId(orgIdFromDeepLink);
            // Passing true lets external SAML and OIDC methods auto-start, which the populateViews
            // and onResume paths do not allow.
            boolean successfulStart = autoStartLogin(true);
            // When nothing starts automatically, the card is scrolled to its top and a toast
            // prompts the user to log in.
            if(!successfulStart) {
                scrollToTop();
                ToastUtil.makeText(
                        context,
                        R.string.wp_login_deep_link_prompt_message,
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    @SuppressLint("BroadcastReceiverUnregistered") // unregistered in onDestroy()
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same five receivers that onCreate registered.
        Optional.ofNullable(getContext()).ifPresent(context -> {
            BroadcastManager.unregisterReceiver(context, samlLoginBroadcastReceiver);
            BroadcastManager.unregisterReceiver(context, launchLoginBroadcastReceiver);
            BroadcastManager.unregisterReceiver(context, onboardingCompleteBroadcastReceiver);
            BroadcastManager.unregisterReceiver(context, preloginDeepLinkRegisteredReceiver);
            BroadcastManager.unregisterReceiver(context, postSignupLoginBroadcastReceiver);
        });
    }

    public void handlePreloginDeeplink(String link) {
        // The org passed on may be null if it no longer resolves.
        PreloginDeeplinkManager.handleDeeplink(getActivity(), getOrganization(), link);
    }

    public void onHandlePreLoginResult(Intent intent) {
        Optional.ofNullable(getOrganization()).ifPresent(organization -> {
            // Compared with equals, so the extra's org id must match this org's id exactly,
            // including case.
            String orgId = intent.getStringExtra(EXTRA_ORG_ID);
            if(!organization.getOrgId().equals(orgId))
                return;

            // The first branch that matches wins, in the order passcode, biometrics,
            // username/password, custom URI, and each needs that method to be available. Example:
            // both passcode and biometric flags with passcode set up stores only the passcode
            // request.
            if(intent.getBooleanExtra(EXTRA_LAUNCH_PASSCODE, false)
                    && organization.getPhonebookEntry().hasPasscodeSetUp()) {
                // Requests are stored on the shared model and acted on later by
                // handlePreloginExtensibilityAutoStart inside autoStartLogin.
                _loginModel.setShouldAutoStartPreloginPasscode(orgId);
            } else if(intent.getBooleanExtra(EXTRA_LAUNCH_BIOMETRIC, false)
                    && organization.getPhonebookEntry().hasBiometricsSetUp(getContext())) {
                _loginModel.setShouldAutoStartPreloginBiometrics(orgId);
            } else if(intent.getBooleanExtra(EXTRA_LAUNCH_USERNAME_PASSWORD, false)
                    && organization.getPhonebookEntry().isUsernamePasswordLoginAllowed()) {
                _loginModel.setShouldAutoStartPreloginUsernamePassword(orgId);
            } else if(intent.getBooleanExtra(EXTRA_LAUNCH_CUSTOM_LOGIN, false)
                    && intent.hasExtra(EXTRA_CUSTOM_LOGIN_URI)) {
                String deepLink = intent.getStringExtra(EXTRA_CUSTOM_LOGIN_URI);
                _loginModel.setAutoStartLoginMethodUri(orgId, deepLink);
            }
        });
    }

    public void performSAMLLogin(Intent intent) {
        if(intent == null)
            return;

        if(getOrganization() == null)
            return;

        String orgId = intent.getStringExtra("SAMLLoginActivity#EXTRA_SAML_LOGIN_ORG_ID");
        String username = intent.getStringExtra("SAMLLoginActivity#EXTRA_SAML_LOGIN_USERNAME");
        String token = intent.getStringExtra("SAMLLoginActivity#EXTRA_SAML_LOGIN_TOKEN");
        // Needs a non-blank org id and token; the username may be blank or null, and the org id is
        // matched ignoring case.
        if(!StringUtils.isNullOrWhiteSpace(orgId) && !StringUtils.isNullOrWhiteSpace(token)) {
            if(getOrganization().getOrgId().equalsIgnoreCase(orgId)) {
                LoginHelper.performTokenLogin(getOrganization(), username, token, false);
            }
        }
    }

    public void performPostSignupLogin(Intent intent) {
        if(intent == null)
            return;

        if(getOrganization() == null)
            return;

        String orgId = intent.getStringExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_ORG_ID");
        String token = intent.getStringExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_TOKEN");
        String deepLinkUrl = intent.getStringExtra("IAuthenticationComponentAPI#EXTRA_POST_SIGNUP_AUTH_DEEP_LINK_URL");
        // Same matching rules as performSAMLLogin; the deep link URL is optional.
        if(!StringUtils.isNullOrWhiteSpace(orgId) && !StringUtils.isNullOrWhiteSpace(token)) {
            if(getOrganization().getOrgId().equalsIgnoreCase(orgId)) {
                IAuthenticationComponentHostingApplication compAPI =
                        IAuthenticationComponentHostingApplication.getInstance();
                if(!StringUtils.isNullOrWhiteSpace(deepLinkUrl) && compAPI != null ) {
                    // The deep link is handed to the hosting application before the OAuth token
                    // login starts.
                    compAPI.pendPostSignupDeepLink(requireContext(), deepLinkUrl);
                }
                LoginHelper.performOAuthTokenLogin(getOrganization(), token);
            }
        }
    }

    public void putFocusBackBeforeLoginAttempt() {
        // Forwarded to the username/password container.
        _loginWithUsernameContainer.putFocusBackBeforeLoginAttempt();
    }

    public void onLoginMethodsChanged() {
        //Reset login mode to force it check and go to top-menu option)
        if(_showingLoginOption == LoginOption.SECONDARY) {
            _showingLoginOption = LoginOption.NOT_SET;
        }
        populateViews();
    }

    private void showLoginOption(LoginOption optionToShow, boolean animate, boolean needsA11yUpdate) {
        // Requests during a height animation are dropped, not queued.
        if(_animatingContent) {
            return;
        }

        if(_showingLoginOption == optionToShow) {
            return;
        }

        // Heights are read before and after the visibility changes; a view not laid out since it
        // became visible still reports its last height, and a height of 0 skips the animation.
        int currentHeight = 0;
        int newHeight = 0;

        String newChangeMode = "";
        if(optionToShow == LoginOption.USERNAME_PASSWORD) {
            currentHeight = _secondaryLoginContainer.getHeight();
            _loginWithUsernameContainer.setVisibility(View.VISIBLE);
            _secondaryLoginContainer.setVisibility(View.GONE);
            newHeight = _loginWithUsernameContainer.getHeight();

            if(animate) {
                fadeView(_loginWithUsernameContainer, true);
            }

            newChangeMode = getResources().getString(R.string.wp_login_use_other_options);
            // The change-mode button shows only when the org has other login methods.
            _changeMode.setVisibility(getOrganization() != null && getOrganization().areOtherLoginMethodsAvailable(getContext()) ? View.VISIBLE : View.GONE);

            if (needsA11yUpdate && AccessibilityUtil.isTalkBackEnabled(getContext())) {
                // Forces TalkBack to read the focused text field when switching to the username/password container.
                _loginWithUsernameContainer.getUsernameHeaderTextField().sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        } else if(optionToShow == LoginOption.SECONDARY) {
            currentHeight = _loginWithUsernameContainer.getHeight();
            _loginWithUsernameContainer.setVisibility(View.GONE);
            _secondaryLoginContainer.setVisibility(View.VISIBLE);
            newHeight = _secondaryLoginContainer.getHeight();

            if(animate) {
                fadeView(_secondaryLoginContainer, true);
            }

            // The change-mode label names the org's own username and password wording.
            if(getOrganization() != null) {
                newChangeMode = getResources().getString(
                        R.string.wp_login_use_username_or_password,
                        getOrganization().getUsernameText(getContext()),
                        getOrganization().getPasswordText(getContext()));
                _changeMode.setVisibility(getOrganization().getPhonebookEntry().isUsernamePasswordLoginAllowed() ? View.VISIBLE : View.GONE);
            }

            // Focuses the first button in the list so TalkBack reads it when the secondary
            // container is shown.
            if (needsA11yUpdate && AccessibilityUtil.isTalkBackEnabled(getContext())) {
                // Forces TalkBack to read the first login button when switching to the secondary login container.
                _secondaryLoginList.getChildAt(0).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        } else if(optionToShow == LoginOption.HIDE_ALL) {
            // HIDE_ALL leaves both heights at 0, so it never animates, and it leaves the
            // change-mode label empty.
            _loginWithUsernameContainer.setVisibility(View.GONE);
            _secondaryLoginContainer.setVisibility(View.GONE);
            _changeMode.setVisibility(View.GONE);
        }

        // Animates only when both heights are known.
        if(animate && currentHeight != 0 && newHeight != 0) {
            animateMethodContentSize(currentHeight, newHeight);
        }
        _changeMode.setText(newChangeMode);

        if(getOrganization() != null) {
            _changeMode.setThemeOverride(getOrganization().getLoginTheme(getContext()));
        }

        // Rebuilt on every call so the button toggles relative to the option just shown: from
        // USERNAME_PASSWORD to SECONDARY, and from any other option to USERNAME_PASSWORD.
        _changeMode.setOnClickListener(v -> {
            closeKeyboardIfOpen();
        // needsA11yUpdate is true here, so the user's choice is always recorded.
        showLoginOption(optionToShow == LoginOption.USERNAME_PASSWORD ? LoginOption.SECONDARY : LoginOption.USERNAME_PASSWORD, true, true);
        });

        if (needsA11yUpdate || _showingLoginOption != LoginOption.NOT_SET) {
            // Don't update _showingLoginOption if the option hasn't been set yet, since that can make
            // the automatic login fade in/out really ugly. An option selected by the user
            // (needsA11yUpdate is true) is always saved.
            _showingLoginOption = optionToShow;
        }
    }

    /**
     * Sets an explicit height on the method content on every frame; after the end, that fixed
     * height stays in the layout params.
     */
    private void animateMethodContentSize(int startHeight, int endHeight) {
        _animatingContent = true;

        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.addUpdateListener(valueAnimator -> {
            int height = (int) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = _methodContent.getLayoutParams();
            layoutParams.height = height;
            _methodContent.setLayoutParams(layoutParams);
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                // The flag is cleared only here, so showLoginOption accepts requests again once
                // the animation ends.
                _animatingContent = false;
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
            }

            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
            }
        });
        animator.setDuration(CONTENT_CHANGE_DURATION);
        animator.start();
    }

    private void fadeView(View v, boolean show) {
        // Made visible before a fade-in starts so the animation can be seen; a fade-out sets the
        // view to GONE when it ends.
        v.setVisibility(View.VISIBLE);
        Animation animation;
        if(show) {
            animation = new AlphaAnimation(0f, 1f);
        } else {
            animation = new AlphaAnimation(1f, 0f);
        }

        animation.setDuration(CONTENT_CHANGE_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!show) {
                    v.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        v.startAnimation(animation);
    }

    /**
     * Needs a resolvable org with branding data and the model's sign-up flag; a true result makes
     * populateViews skip the login auto-start.
     */
    private boolean autoStartSignUp() {
        OrganizationLogin organization = getOrganization();
        if(organization == null)
            return false;

        if(!organization.hasBrandingData())
            return false;

        // if the sign up page isn't supposed to autostart return false immediately
        if(!_loginModel.shouldAutoStartSignUp(organization)) {
            return false;
        }

        onSignUpSelected();

        return true;
    }

    /**
     * Order: a pending pre-login request first, then the model's auto-start flag, then a one-shot
     * suppress flag that is consumed and cleared, then biometrics, passcode, username/password, or
     * a single login method.
     */
    private boolean autoStartLogin(boolean allowLoginMethodDeeplinks) {
        OrganizationLogin organization = getOrganization();
        if(organization == null)
            return false;

        if(!organization.hasBrandingData())
            return false;

        // Pre-login requests are honored even when the model's regular auto-start flag is off.
        if(handlePreloginExtensibilityAutoStart(organization))
            return true;

        if(!_loginModel.shouldAutoStartLogin(organization))
            return false;

        if(_loginModel.getSuppressAutoStartLogin()) {
            _loginModel.setSuppressAutoStartLogin(false);
            return false;
        }

        if(organization.getPhonebookEntry().hasBiometricsSetUp(getContext())) {
            onBiometricsSelected();
        } else if(organization.getPhonebookEntry().hasPasscodeSetUp()) {
            onPasscodeSelected();
        } else if(organization.getPhonebookEntry().isUsernamePasswordLoginAllowed()) {
            // Username/password login is never started automatically, and nothing is marked.
            return false;
        } else {
            // Logout URIs are ignored; a method auto-starts only if exactly one other remains.
            // Example: [logout, A] picks A; with [A, B], the second pass finds A already set,
            // resets it to null and breaks, so nothing starts.
            String topLoginUri = null;
            for (LoginMethod method : organization.getLoginMethods()) {
                if (SAMLLoginActivity.isUriForSamlLogout(method.getUri())) {
                    continue;
                }
                if (!StringUtils.isNullOrWhiteSpace(topLoginUri)) {
                    // Only a single login method is started automatically
                    topLoginUri = null;
                    break;
                }
                topLoginUri = method.getUri();
            }

            if(StringUtils.isNullOrWhiteSpace(topLoginUri)) {
                return false;
            }

            //If we're not allowing deep links, don't fire for External SAML or OIDC login methods
            if(!allowLoginMethodDeeplinks &&
                    (SAMLLoginActivity.isUriForExternalSaml(topLoginUri) ||
                    SAMLLoginActivity.isUriForOidcLogin(topLoginUri))) {
                return false;
            }

            handlePreloginDeeplink(topLoginUri);
        }

        // Marked only when something started; a biometric prompt deferred by onBiometricsSelected
        // still counts as started.
        _loginModel.markAutoStartLogin();
        return true;
    }

    private boolean handlePreloginExtensibilityAutoStart(OrganizationLogin organization) {
        // Acts only when the model's pre-login auto-start org id matches this org, ignoring case.
        if(!organization.getOrgId().equalsIgnoreCase(_loginModel.getPreloginExtensibilityAutoStartOrgId()))
            return false;

        // Priority is biometrics, then passcode, then username/password, then a stored login
        // method URI.
        if(_loginModel.shouldAutoStartPreloginBiometrics()) {
            onBiometricsSelected();
        } else if(_loginModel.shouldAutoStartPreloginPasscode()) {
            onPasscodeSelected();
        } else if(_loginModel.shouldAutoStartPreloginUsernamePassword()) {
            // This branch returns true even when username/password is not allowed, so the regular
            // auto-start is skipped.
            if(organization.getPhonebookEntry().isUsernamePasswordLoginAllowed()) {
                showLoginOption(LoginOption.USERNAME_PASSWORD, true, true);
            }
        } else {
            String uri = _loginModel.getAutoStartPreloginLoginMethod();

            if(StringUtils.isNullOrWhiteSpace(uri))
                return false;

            // The stored URI must match one of the org's login methods; the matched item's own URI
            // is the one launched.
            LoginMenuItem item = organization.getLoginMethodMatch(uri);
            if(item == null)
                return false;
            handlePreloginDeeplink(item.getUri());
        }

        return true;
    }

    @Override
    public void onChanged(List<OrganizationLogin> orgs) {
        // Any change to the shared list repopulates, even when it concerns other organizations.
        populateViews();
    }

    @Override
    public void onOrgUpdated(OrganizationLogin org) {
        if(getOrganization() == null) {
            return;
        }

        // Repopulates only for an update to this org, matched ignoring case.
        if(org.getOrgId().equalsIgnoreCase(getOrganization().getOrgId()))
            populateViews();
    }

    @Override
    public void onPasscodeSuccess(String username, String token) {
        // Called by the passcode dialog with the username and token for the device token login.
        LoginHelper.performDeviceTokenLogin(getOrganization(), username, token, false);
    }

    @Override
    public void onPasscodeOutOfAttempts() {
        // After the alert, the option is reset and the views are rebuilt.
        AlertUtil.AlertDialogFragment errorAlert = AlertUtil.makeAlertFragment(requireContext(), null, null,
                getResources().getString(R.string.wp_login_alert_passcode_wrong_no_more_tries), true);
        errorAlert.addOKButton(requireContext(), null);
        errorAlert.show(getChildFragmentManager(), null);
        _showingLoginOption = LoginOption.NOT_SET;
        populateViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(getOrganization() != null) {
            // Buttons are rebuilt on every resume, and auto-start is retried with deep-link
            // methods blocked.
            populateLoginMethods(getOrganization());
            autoStartLogin(false);
        }

        // Replays a biometric prompt that was deferred because state had been saved.
        if(_hasPendingBiometricPrompt) {
            _hasPendingBiometricPrompt = false;
            onBiometricsSelected();
        }
    }
}
