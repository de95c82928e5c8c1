/*
 * Drives the pre-login organization carousel: a ViewPager2 of favorited organizations, optionally
 * followed by an add-organization page, with a background, arrows, indicator dots and loading
 * overlays that follow the selected page. An activity-scoped LoginLiveModel supplies the
 * organizations. onChanged, which is this fragment's LiveData observer callback, rebuilds the
 * pages and picks the first page to show: a preselected id first, then a deep link, then the
 * auto-start id, then the last-login org. Two local broadcast receivers, registered in onCreate,
 * route login events, org-select deep links, phonebook changes and preference changes into the
 * same methods. Login events are queued and retried every 100 ms while the model is loading, and
 * held while the fragment is paused until onResume.
 */
package com.brivitra.patientengagement.authentication.login.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.brivitra.patientengagement.authentication.AuthenticationComponentAPI;
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.login.activities.PreloginActivity;
import com.brivitra.patientengagement.authentication.login.models.LoginLiveModel;
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin;
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener;
import com.brivitra.patientengagement.authentication.login.utilities.KeyboardObserver;
import com.brivitra.patientengagement.authentication.login.utilities.LoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.LoginResultCode;
import com.brivitra.patientengagement.authentication.login.utilities.OrgViewPagerAdapter;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.SamlSessionManager;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.locales.PELocale;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.model.ReportableIssue;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.MyChartOrgToOrgJumpManager;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.AlertUtil;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.utilities.tooltips.ToolTipManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

public class LoginFragment extends Fragment implements Observer<List<OrganizationLogin>>, KeyboardObserver.IKeyboardListener, IOrganizationUpdateListener {

    /**
     * Returns null for a null list, or when getOrgIndex finds neither an exact id nor an
     * affiliate. Otherwise it returns the entry getOrgIndex picks, so the returned org's id can
     * differ from orgId.
     */
    private OrganizationLogin getOrgForOrgId(List<OrganizationLogin> organizationLoginList, String orgId) {
        if (organizationLoginList == null) {
            return null;
        }
        int index = getOrgIndex(organizationLoginList, orgId);
        if (index == -1) {
            return null;
        }
        return organizationLoginList.get(index);
    }

    /**
     * Same lookup, restricted to the favorited orgs. It returns null for an org that exists in the
     * phonebook but has not been favorited.
     */
    private OrganizationLogin getOrgForOrgId(String orgId) {
        return getOrgForOrgId(_loginModel.getFavoritedOrgs(getContext()), orgId);
    }

    private String _debugBaseUrl = "";
    private final String[] _debugImageNames = {"Abstract Floral", "Appalachian Exploration", "Arctic Beauty", "Beach Days", "Beirut Skyline", "Boston Skyline", "Bubble Up", "Canyon Mood", "Celebration", "Chalk Stars", "Chicago Skyline", "Conventional Contours", "Cosmos", "Cozy Neighborhood", "Dallas Skyline", "Desert Vista", "Detroit Skyline", "Dimensional Decor", "Enchanted Forest", "Everglades Hang Out", "Farmscape", "Flower Field", "Fruit Explosion", "Fun Forest", "Geo Flower Power", "Gradient Black", "Gradient White", "Handdrawn Floral", "Happy Hearts", "Helsinki Skyline", "Houston Skyline", "Just Dots", "Los Angeles Skyline", "Madison Skyline", "Medical Pattern", "Minneapolis Skyline", "Modern Blocks", "My Community", "New Orleans Skyline", "New York City Skyline", "Pediatric Planets", "Philadelphia Skyline", "Playful Palms", "Rockies", "Saint Louis Skyline", "San Francisco Skyline", "Seattle Skyline", "Serenity Lake", "Staccato Scores", "Starburst", "Sunflowers", "Thick Zig Zag", "Triangles", "Under The Sea", "Upward Paths", "Valley Shores", "Washington DC Skyline", "Watercolor Paper"};
    /**
     * Page count and selected org the indicator strip was last built for. setUpIndicatorDots skips
     * rebuilding when both still match, and _dotListener uses the org to scroll the strip.
     */
    private int _dotsSetUpForNumber;
    private OrganizationLogin _dotsSetUpForOrg;

    /**
     * Actions handled by preferenceChangeBroadcastReceiver. The filter must list every action its
     * switch expects, or those cases never run.
     */
    private IntentFilter getPreferenceChangeBroadcastFilter() {
        ArrayList<String> intentsToListenFor = new ArrayList<>();
        intentsToListenFor.add("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_APP_REVIEW_MODE_CHANGED");
        intentsToListenFor.add("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_DEMO_MODE_CHANGED");
        intentsToListenFor.add("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_CUSTOM_SERVER_STATUS_CHANGED");
        intentsToListenFor.add("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED");
        return BroadcastGlobalsKt.intentFilterOf(intentsToListenFor);
    }

    /**
     * Gets the index of the organization with the given ID in the organization list.
     * If the exact ID cannot be found, returns the index of the first listed affiliate of the ID.
     *
     * @param organizationLoginList the list of organizations
     * @param orgId                 the organization ID that we are searching for
     * @return the index of the matching organization, or -1 if the organization cannot be found
     */
    private int getOrgIndex(List<OrganizationLogin> organizationLoginList, String orgId) {
        // An exact match wins and stops the scan; otherwise the first affiliate seen is kept.
        // Example: for ids [A, B, C] where neither B nor C equals X but both are affiliates of X,
        // besideOrgIndex becomes 1 and 1 is returned. Null entries and entries with a null id are
        // skipped.
        int orgIndex = -1;
        int besideOrgIndex = -1;
        for (int i = 0; i < organizationLoginList.size(); i++) {
            OrganizationLogin organizationLogin = organizationLoginList.get(i);
            if (organizationLogin != null && organizationLogin.getOrgId() != null) {
                if (organizationLogin.getOrgId().equals(orgId)) {
                    orgIndex = i;
                    break;
                } else if (StringUtils.areAffiliates(organizationLogin.getOrgId(), orgId) && besideOrgIndex == -1) {
                    besideOrgIndex = i;
                }
            }
        }
        if (orgIndex != -1) {
            return orgIndex;
        } else {
            return besideOrgIndex;
        }
    }

    public List<Fragment> getVisibleFragments() {
        // Filters the child fragments down to those whose isVisible is true. Callers then pick out
        // the OrgFragment pages, so edit mode, repopulation and login-method updates only reach
        // these.
        List<Fragment> allFragments = getChildFragmentManager().getFragments();
        if (allFragments.isEmpty()) {
            return Collections.emptyList();
        }

        List<Fragment> visibleFragments = new ArrayList<>();
        for (Fragment fragment : allFragments) {
            if (fragment.isVisible()) {
                visibleFragments.add(fragment);
            }
        }
        return visibleFragments;
    }

    private void initViews(View view) {
        // The header, the header content and the content container each get system-bar padding
        // with their own side flags. The two header views are null-checked because findViewById
        // may not have found them.
        if (headerView != null) {
            SystemBarsUtils.applyEdgeToEdgePadding(headerView, false, true, false, false, false);
        }
        if (headerContentView != null) {
            SystemBarsUtils.applyEdgeToEdgePadding(headerContentView, true, false, true, false, false);
        }
        View contentContainer = view.findViewById(R.id.wp_org_content_container_view);
        SystemBarsUtils.applyEdgeToEdgePadding(contentContainer, true, false, true, true, false);
        // The listener runs on every layout pass, so the selected dot is scrolled back into view
        // after the dots are rebuilt.
        _indicatorDots.getViewTreeObserver().addOnGlobalLayoutListener(_dotListener);
        // Constructed with this fragment as its listener. Keyboard show and hide come back through
        // onKeyboardVisibilityChanged, which hides the dots while typing.
        KeyboardObserver keyboardObserver = new KeyboardObserver(view, this);
        // Runs before the adapter exists. With no adapter the dot count is 0, so dots and arrows
        // start hidden and the background uses the default theme's faded color.
        onOrgSelected(null);
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        // The add-organization page is offered by default when no hosting application is
        // registered.
        boolean shouldShowAddOrg = true;
        if (hostingApplication != null) {
            shouldShowAddOrg = !hostingApplication.shouldHideOrgSelection(getContext());
        }
        _orgAdapter = new OrgViewPagerAdapter(this, shouldShowAddOrg);
        _orgPager.setAdapter(_orgAdapter);
        _orgPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The page whose index equals the favorited count comes after the last favorite
                // and is treated as the add-organization page; the add button is hidden there. On
                // other pages the button shows only in edit mode. Example: with 3 favorites,
                // position 3 is that page.
                if (_loginModel.getFavoritedOrgs(getContext()).size() == position) {
                    _addOrgButton.setVisibility(View.GONE);
                    _currentPageIsAddOrg = true;
                } else {
                    _addOrgButton.setVisibility(_isEditingOrgs ? View.VISIBLE : View.GONE);
                    _currentPageIsAddOrg = false;
                }
                // Hides the keyboard on every page change, using the focused view's window token,
                // or the pager's token when nothing has focus.
                if (getContext() != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (getActivity() != null && getActivity().getWindow().getCurrentFocus() != null) {
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                    } else {
                        inputMethodManager.hideSoftInputFromWindow(_orgPager.getWindowToken(), 0);
                    }
                }
                // The pre-login theme follows the selected page and is null on the add page. After
                // that, background, arrows and dots update, and an armed switch warning may pull
                // the user back.
                OrganizationLogin currentOrg = _orgAdapter.getOrgAtPosition(position);
                if (currentOrg != null) {
                    AuthenticationComponentAPI.setCurrentPreLoginTheme(currentOrg.getLoginTheme(getContext()));
                } else {
                    AuthenticationComponentAPI.setCurrentPreLoginTheme(null);
                }
                onOrgSelected(currentOrg);
                showPagingAwayWarning(currentOrg);
            }
        });
        if (hostingApplication != null) {
            _manageOrgButton.setVisibility(hostingApplication.shouldHideOrgSelection(getContext()) ? View.GONE : View.VISIBLE);
        }
        // Toggles edit mode for this screen and for every visible org page.
        _manageOrgButton.setOnClickListener(view1 -> {
            toggleEditMode();
        });
        _manageOrgButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.wp_pencil));
        _addOrgButton.setOnClickListener(v -> OrganizationLoginHelper.Companion.launchOrgSelection(getContext()));
        // The manage button's layout direction follows the locale, so its icon and text order
        // mirror in right-to-left languages.
        if (LocaleUtil.isRightToLeft(getContext())) {
            _manageOrgButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        } else {
            _manageOrgButton.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        // The popup has one handled item, app preferences. Any other item returns false, so the
        // menu treats it as not handled.
        _moreInfoView.setOnClickListener(view1 -> {
            if (getActivity() == null) {
                return;
            }
            PopupMenu popupMenu = new PopupMenu(getActivity(), view1);
            popupMenu.getMenuInflater().inflate(R.menu.wp_login_menu_options, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> {
                if (item.getItemId() == R.id.wp_login_option_preferences) {
                    launchAppPreferences();
                    return true;
                }
                return false;
            });
            popupMenu.show();
        });
        _moreInfoView.setContentDescription(getResources().getString(R.string.wp_login_accessibility_more_options));
        // The more-options button is shown only when the component reports a preferences intent.
        // It stays hidden when the component is absent.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        boolean hasAppPreferences = false;
        if (myChartRefComponentAPI != null) {
            hasAppPreferences = myChartRefComponentAPI.hasAppPreferencesIntent(getContext());
        }
        _moreInfoView.setVisibility(hasAppPreferences ? View.VISIBLE : View.GONE);

        _loadingView.setOnTouchListener((v, event) -> {
            return true; // Consume the event to prevent it from going anywhere else.
        });

        _loadingPhonebookView.setOnTouchListener((v, event) -> {
            return true; // Consume the event to prevent it from going anywhere else.
        });

        _rightArrow.setOnClickListener(v -> {
            rightArrowPressed();
        });

        // Both arrows get a white icon on a dark gray tone, overriding the theme.
        _rightArrow.setIconColorOverride(ContextCompat.getColor(getContext(), R.color.wp_White));
        _rightArrow.setToneColorOverride(Color.rgb(71, 71, 71));
        // Arrows and their descendants are hidden from accessibility. TalkBack users move between
        // pages through the clickable dots set up in setUpIndicatorDots.
        _rightArrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        _leftArrow.setOnClickListener(v -> {
            leftArrowPressed();
        });
        _leftArrow.setIconColorOverride(ContextCompat.getColor(getContext(), R.color.wp_White));
        _leftArrow.setToneColorOverride(Color.rgb(71, 71, 71));
        _leftArrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // One chevron drawable is rotated to make both arrows. Under right-to-left, the right
        // button uses 90 degrees and the left 270, which swaps the 270 and 90 used left-to-right.
        if (LocaleUtil.isRightToLeft(getContext())) {
            _rightArrow.setIcon(UiUtil.rotateDrawable(getContext(), R.drawable.chevrondown, 90));
            _leftArrow.setIcon(UiUtil.rotateDrawable(getContext(), R.drawable.chevrondown, 270));
        } else {
            _rightArrow.setIcon(UiUtil.rotateDrawable(getContext(), R.drawable.chevrondown, 270));
            _leftArrow.setIcon(UiUtil.rotateDrawable(getContext(), R.drawable.chevrondown, 90));
        }
    }

    /**
     * Receiver for global authentication intents.
     */
    private final BroadcastReceiver loginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions arrive wrapped; unwrapAction recovers the plain action string that the cases
            // compare against.
            String action = BroadcastGlobalsKt.unwrapAction(intent);
            switch (action) {
                case ACTION_SUPPRESS_AUTO_START_LOGIN:
                    _loginModel.setSuppressAutoStartLogin(true);
                    break;
                case ACTION_PHONEBOOK_DATA_LOADED:
                    onPhonebookDataLoaded();
                    break;
                case ACTION_ORG_SELECT:
                    String orgId = intent.getStringExtra("IAuthenticationComponentAPI#EXTRA_ORG_SELECT_ORG_ID");
                    // When the phonebook has not loaded successfully, onChanged runs first with
                    // the current favorites, so the pager and loading indicator reflect the state
                    // before the deep link is resolved.
                    if (_loginModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS) {
                        onChanged(_loginModel.getFavoritedOrgs(context));
                    }
                    boolean shouldDisplayChange = intent.getBooleanExtra("IAuthenticationComponentAPI#EXTRA_WARN_UPON_SWITCHING", false);
                    handleOrgSelectDeepLink(orgId, shouldDisplayChange);
                    break;
                case ACTION_ORG_REMOVED:
                    // A removal re-runs the full onChanged pass with all organizations, so pages
                    // and dots are rebuilt without the removed org.
                    onChanged(_loginModel.getOrganizations(context).getValue());
                    break;
                case "com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED":
                    // Returning to the foreground forces a reload. The model's org data is
                    // invalidated, observation is renewed, and the flag makes the next successful
                    // onChanged repopulate the visible org pages.
                    _orgDataNeedsReload = true;
                    _loginModel.invalidateLoginModelOrgs();
                    updateOrgData();
                    break;
                case ACTION_LAUNCH_GET_HELP:
                    LoginFragmentKt.launchGetHelp(LoginFragment.this);
                    break;
                case "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT":
                    // A login event equal to the static pendingLoginEvent is cleared here, so
                    // onResume does not handle it a second time.
                    if (IntentUtil.areIntentsEqual(pendingLoginEvent, intent)) {
                        pendingLoginEvent = null;
                    }
                    // While paused only the latest login event is kept; any earlier held event is
                    // overwritten.
                    if (_isPaused) {
                        _pausedLoginEvent = intent;
                    } else {
                        handleLoginEvent(intent);
                    }
                    break;
            }
        }
    };

    /**
     * Receiver for global preference intents.
     */
    private final BroadcastReceiver preferenceChangeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = BroadcastGlobalsKt.unwrapAction(intent);
            switch (action) {
                case "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_APP_REVIEW_MODE_CHANGED":
                    onLoginMethodsChanged();
                    break;
                case "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_DEMO_MODE_CHANGED":
                    // Toggling demo mode changes which orgs exist. Org data is invalidated and
                    // onChanged runs at once with the current value, before observation is
                    // renewed.
                    _loginModel.invalidateLoginModelOrgs();
                    onChanged(_loginModel.getOrganizations(getContext()).getValue());
                    updateOrgData();
                    break;
                case "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_CUSTOM_SERVER_STATUS_CHANGED":
                    handleCustomServerStatusChanged(context, intent);
                    break;
                case "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED":
                    // Switching the internal phonebook rebuilds the adapter from scratch, with the
                    // same add-page rule as initViews, then asks the model to load the new
                    // phonebook. The reload flag makes the following onChanged repopulate visible
                    // pages.
                    IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
                    boolean shouldShowAddOrg = true;
                    if (hostingApplication != null) {
                        shouldShowAddOrg = !hostingApplication.shouldHideOrgSelection(getContext());
                    }
                    _orgAdapter = new OrgViewPagerAdapter(LoginFragment.this, shouldShowAddOrg);
                    _orgPager.setAdapter(_orgAdapter);
                    _orgDataNeedsReload = true;
                    _loginModel.onPhonebookChanged(getContext());
                    updateOrgData();
            }
        }
    };

    private void handleCustomServerStatusChanged(Context context, Intent customServerStatusChangedIntent) {
        // A missing extra counts as enabled.
        boolean isCustomServerEnabled = customServerStatusChangedIntent.getBooleanExtra("IAuthenticationComponentAPI#EXTRA_CUSTOM_SERVER_STATUS", true);
        if (isCustomServerEnabled) {
            // When tryAddCustomServer returns true, the pager goes back to page 0 and any
            // reload-on-resume request is dropped.
            boolean hasReachedMaxFavoritedOrgs = _loginModel.tryAddCustomServer(context, this);
            if (hasReachedMaxFavoritedOrgs) {
                _orgPager.setCurrentItem(0);
                _tryToReloadOrgsOnResume = false;
            }
        } else {
            boolean wasCustomServerRemoved = _loginModel.tryRemoveCustomServer(context);
            if (wasCustomServerRemoved) {
                // After the custom server is removed: if the phonebook failed, the pager is
                // emptied. Otherwise the pager steps back one page, for example from 2 to 1. On
                // page 0 only the preselection is cleared, so selectFirstOrgToShow picks afresh.
                if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE) {
                    _orgAdapter.setOrgs(new ArrayList<>());
                } else {
                    int previousPage = _orgPager.getCurrentItem();
                    if (previousPage == 0) {
                        _preselectedOrgId = null;
                    } else {
                        _orgPager.setCurrentItem(previousPage - 1);
                    }
                }
            }
        }
    }

    private void onPhonebookDataLoaded() {
        // Ignored while the status is LOADING. Otherwise demo servers are added to the pager
        // without scrolling, and a stored auto-start org id is handled as an org-select deep link
        // with the switching warning on.
        if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING) {
            return;
        }
        addDemoOrgsToFavorites();
        String orgId = _loginModel.getAutoStartLoginOrgId();
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return;
        }
        handleOrgSelectDeepLink(orgId, true);
    }

    private void handleOrgSelectDeepLink(String orgId, boolean shouldDisplayWarningUponSwitchingOrgs) {
        // Nothing happens before pre-login onboarding is complete. In that case
        // checkOnboardingAndLaunchIfRequired starts onboarding and passes the org id along
        // instead.
        boolean hasCompletedOnboarding = checkOnboardingAndLaunchIfRequired(orgId);
        if (!hasCompletedOnboarding) {
            return;
        }
        // Open SupportOptionsFragment dialogs in the parent manager are dismissed so they do not
        // cover the selected org page.
        for (Fragment f : getParentFragmentManager().getFragments()) {
            if (f instanceof SupportOptionsFragment) {
                ((SupportOptionsFragment) f).dismissAllowingStateLoss();
            }
        }
        // A blank id shows the not-found popup with its generic message.
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            hideLoadingPhonebookIndicator();
            showOrgNotFoundPopup(null);
            return;
        }

        // Resolved against all phonebook orgs with exact-or-affiliate matching. With no match the
        // id becomes empty, which leads to the not-found popup naming the requested id.
        String newOrgId = Optional.ofNullable(getOrgForOrgId(_loginModel.getOrganizations(requireContext()).getValue(), orgId))
                .map(OrganizationLogin::getOrgId)
                .orElse("");
        if (StringUtils.isNullOrWhiteSpace(newOrgId)) {
            hideLoadingPhonebookIndicator();
            showOrgNotFoundPopup(orgId);
            return;
        }
        // When the match landed on an affiliate rather than the exact id, a favorited org matching
        // the request is preferred, so an affiliate already in the pager wins. Otherwise the
        // phonebook match stays.
        if (!orgId.equalsIgnoreCase(newOrgId)) {
           newOrgId = Optional.ofNullable(getOrgForOrgId(orgId))
                    .map(OrganizationLogin::getOrgId)
                    .orElse(newOrgId);
        }
        // The preselection is cleared so this org governs the page choice. The warn flag and org
        // id are stored in the model, where showPagingAwayWarning and scrollToOrgFromDeepLink read
        // them.
        hideLoadingIndicator();
        _preselectedOrgId = null;
        _loginModel.setWarnUponSwitching(shouldDisplayWarningUponSwitchingOrgs);
        if (shouldDisplayWarningUponSwitchingOrgs) {
            _loginModel.setOrgIdToWarnUponSwitching(newOrgId);
        }
        addOrgToPager(newOrgId, true);
        scrollToOrgPage(newOrgId);
    }

    /**
     * Adds the organization with the specified org ID to the pager if it has loaded.
     *
     * @param orgId         the ID of the organization to add to the pager
     * @param shouldScroll  true to also make it the organization to automatically start login for, and false otherwise
     */
    private void addOrgToPager(@NonNull String orgId, boolean shouldScroll) {
        // There are three cases. If the org is already a page, only the auto-start id is recorded.
        // If the model knows the org but it is not a page, it is added to the preferred servers
        // and onChanged rebuilds the pages. If it is unknown after a successful load, the
        // not-found popup shows. If it is unknown while loading or after a failure, nothing
        // happens, leaving a later pass to retry.
        Context context = requireContext();

        if (_orgAdapter.containsOrg(orgId)) {
            if (shouldScroll) {
                _loginModel.setAutoStartLoginOrgId(orgId);
            }
            hideLoadingPhonebookIndicator();
        } else if (_loginModel.getOrganization(orgId) != null) {
            OrganizationLoginHelper.Companion.addWebServerToPreferred(context, orgId);
            if (shouldScroll) {
                _loginModel.setAutoStartLoginOrgId(orgId);
            }
            onChanged(_loginModel.getOrganizations(context).getValue());
        } else if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.SUCCESS) {
            hideLoadingPhonebookIndicator();
            showOrgNotFoundPopup(orgId);
        }
    }

    /**
     * Stored statically, so an event set before this fragment exists, or while it is not resumed,
     * is handled by the next onResume.
     */
    public static void setPendingLoginEvent(Intent loginEvent) {
        pendingLoginEvent = loginEvent;
    }

    /**
     * Local broadcast actions handled by loginBroadcastReceiver; senders must use these exact
     * strings.
     */
    public static final String ACTION_SUPPRESS_AUTO_START_LOGIN = "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_SUPPRESS_AUTO_START_LOGIN";
    public static final String ACTION_PHONEBOOK_DATA_LOADED = "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_PHONEBOOK_DATA_LOADED";
    public static final String ACTION_ORG_REMOVED = "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_ORG_REMOVED";
    public static final String ACTION_ORG_SELECT = "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_ORG_SELECTED";
    public static final String SELECTED_ORG_ID = "LoginFragment.Extras_Selected_Org_Id";
    /**
     * Query parameter names that handleTokenLogin reads from the launch URI, matched without
     * regard to case. LOGIN_REPORTABLE_ISSUE_KEY is instead the extra holding a login error's
     * parcelable issue.
     */
    private static final String LOGIN_TOKEN_USERNAME_KEY = "username";
    private static final String LOGIN_TOKEN_AUTH_TOKEN_KEY = "authtoken";
    private static final String LOGIN_TOKEN_OAUTH_TOKEN_KEY = "oauthtoken";
    private static final String LOGIN_REPORTABLE_ISSUE_KEY = "LoginHelper.ReportableIssue";
    private static final String LOGIN_TOKEN_ORG_ID_KEY = "orgid";
    private static final String LOGIN_TOKEN_FEDERATED_LOGIN_KEY = "federatedlogout";
    public static final String ACTION_LAUNCH_GET_HELP = "com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_LAUNCH_GET_HELP";
    /**
     * Actions handled by loginBroadcastReceiver. Each case in its switch needs its action listed
     * here to be delivered.
     */
    private IntentFilter getLoginBroadcastFilter() {
        ArrayList<String> intentsToListenFor = new ArrayList<>();
        intentsToListenFor.add("com.brivitra.patientengagement.application.broadcast.IApplicationComponentAPI#ACTION_APP_FOREGROUNDED");
        intentsToListenFor.add("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_LOGIN_EVENT");
        intentsToListenFor.add(ACTION_ORG_SELECT);
        intentsToListenFor.add(ACTION_ORG_REMOVED);
        intentsToListenFor.add(ACTION_LAUNCH_GET_HELP);
        intentsToListenFor.add(ACTION_PHONEBOOK_DATA_LOADED);
        intentsToListenFor.add(ACTION_SUPPRESS_AUTO_START_LOGIN);
        return BroadcastGlobalsKt.intentFilterOf(intentsToListenFor);
    }

    // Used for the views on Login page
    private ImageLoaderImageView _orgBackground;
    private CoreButton _manageOrgButton;
    private CoreButton _addOrgButton;
    private ViewPager2 _orgPager;
    private View _moreInfoView;
    private ImageLoaderImageView _loadingTokenOrg;
    private MyChartTextView _loadingTokenName;
    private View _loadingView;
    private View _loadingPhonebookView;
    protected View headerView;
    private View headerContentView;
    private ImageView _myChartByEpicLogo;
    private LinearLayout _indicatorDots;
    private HorizontalScrollView _indicatorDotsParent;
    private CoreButton _rightArrow;
    private CoreButton _leftArrow;
    private View _loadingTokenView;
    private OrgViewPagerAdapter _orgAdapter;
    /**
     * Shared across instances; see setPendingLoginEvent.
     */
    private static Intent pendingLoginEvent;
    /**
     * Set by the preferences button in the phonebook failure dialog. onResume then reloads the
     * organizations once and clears it.
     */
    private boolean _tryToReloadOrgsOnResume = false;
    /**
     * Main-thread handler that posts the 100 ms login retries. removeCallbacksAndMessages(null)
     * cancels every pending retry at once.
     */
    private final Handler _loginListenerHandler = new Handler(Looper.getMainLooper());
    /**
     * FIFO of login events waiting for the model to finish loading. The head is peeked while it is
     * handled and removed afterwards, so events keep their arrival order.
     */
    private final Queue<Intent> loginEventQueue = new LinkedList<>();
    private boolean _isEditingOrgs = false;
    private boolean _currentPageIsAddOrg = false;
    private boolean _isPaused = false;
    private Intent _pausedLoginEvent = null;
    private boolean _orgDataNeedsReload = false;
    protected LoginLiveModel _loginModel;
    /**
     * The phonebook failure dialog currently shown. While non-null, a repeated onChanged does not
     * create a second copy.
     */
    private AlertUtil.AlertDialogFragment _pbFailedToLoad;
    /**
     * True while a not-found popup is pending or showing. Until its OK button clears the flag,
     * onChanged does not launch org selection when there are no favorites.
     */
    private boolean _suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup = false;
    /**
     * Set when the not-found popup must wait for onboarding. onChanged then shows it with the
     * stored auto-start id.
     */
    private boolean _shouldShowOrgNotFoundPopupAfterEULAAccepted = false;
    private LinearLayout _indicatorDotsClickControls;
    private View _indicatorDotsClickControlsIncrement;
    private View _indicatorDotsClickControlsDecrement;
    /**
     * Org id the pager should land on. selectFirstOrgToShow checks it first, and it is recorded
     * after successful scrolls so later passes stay on that page.
     */
    private String _preselectedOrgId;

    public static LoginFragment getInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    /**
     * Lets callers ask for the deferred not-found popup, which onChanged shows on its next
     * successful pass.
     */
    public void setShouldShowOrgNotFoundPopupAfterOnboardingCompleted(boolean shouldShow) {
        _shouldShowOrgNotFoundPopupAfterEULAAccepted = shouldShow;
    }

    /**
     * Informs the Organization Fragment containing the organization with the selected ID that it can put focus back
     *
     * @param organizationId The ID of the organization for which to inform the corresponding Organization Fragment
     */
    private void putFocusBackBeforeLoginAttempt(@Nullable String organizationId) {
        // Only a visible org page matching the id is told; with none, nothing happens.
        OrgFragment fragment = getOrgFragment(organizationId);
        if (fragment == null) {
            return;
        }
        fragment.putFocusBackBeforeLoginAttempt();
    }

    private void selectFirstOrgToShow() {
        // Tries each source in turn and stops at the first success: the explicit preselection,
        // then scrollToOrgFromDeepLink, then the auto-start id, then the last-login org. The
        // auto-start id is added without the scroll flag, so the auto-start id is not re-recorded.
        // A successful scroll is remembered in _preselectedOrgId.
        if (_preselectedOrgId != null) {
            scrollToOrgPage(_preselectedOrgId);
            return;
        }

        if (scrollToOrgFromDeepLink()) {
            return;
        }

        String orgId = _loginModel.getAutoStartLoginOrgId();
        if (!StringUtils.isNullOrWhiteSpace(orgId)) {
            addOrgToPager(orgId, false);
            boolean scrollSuccessful = scrollToOrgPage(orgId);
            if (scrollSuccessful) {
                _preselectedOrgId = orgId;
                return;
            }
        }

        orgId = LoginHelper.getLastLoginOrg(getContext());
        if (orgId == null) {
            // No log-in has occured before, default first page.
            return;
        }
        if (scrollToOrgPage(orgId)) {
            _preselectedOrgId = orgId;
        }
    }

    public void updateOrgFragments() {
        // Asks each visible org page to repopulate its views.
        for (Fragment fragment : getVisibleFragments()) {
            if (fragment instanceof OrgFragment) {
                ((OrgFragment) fragment).populateViews();
            }
        }
    }

    void updateAuthenticationComponentAPIFavoriteOrgList() {
        // Publishes the phonebook entries of the current favorites to the authentication
        // component, skipped when it is not registered. It runs on every onChanged and before the
        // main activity launches after a successful login.
        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        Optional.ofNullable(authenticationComponentAPI)
                .ifPresent(api -> api.setFavoritedOrgs(
                        _loginModel.getFavoritedOrgs(getContext())
                                .stream()
                                .map(OrganizationLogin::getPhonebookEntry)
                                .collect(Collectors.toCollection(ArrayList::new))
                ));
    }

    public void setPreselectedOrgId(String orgId) {
        _preselectedOrgId = orgId;
    }

    private OrgFragment getOrgFragment(@Nullable String orgId) {
        // A null id returns null. Otherwise it returns the first visible OrgFragment whose
        // isCorrectOrgId accepts the id.
        if (orgId == null) {
            return null;
        }

        for (Fragment fragment : getVisibleFragments()) {
            if (fragment instanceof OrgFragment) {
                OrgFragment orgFragment = (OrgFragment) fragment;
                if (orgFragment.isCorrectOrgId(orgId)) {
                    return orgFragment;
                }
            }
        }
        return null;
    }

    private void toggleEditMode() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Leaving edit mode restores the pencil icon and hides the add button. Entering it shows
        // the checkmark, and shows the add button except on the add page. The new state is pushed
        // to the visible org pages.
        if (_isEditingOrgs) {
            _manageOrgButton.setText(context.getString(R.string.wp_login_manage_organizations));
            _manageOrgButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.wp_pencil));
            _isEditingOrgs = false;
            _addOrgButton.setVisibility(View.GONE);
        } else {
            _manageOrgButton.setText(context.getString(R.string.wp_login_manage_organizations_done));
            _manageOrgButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.wp_checkmark));
            _addOrgButton.setVisibility(_currentPageIsAddOrg ? View.GONE : View.VISIBLE);
            _isEditingOrgs = true;
        }

        for (Fragment fragment : getVisibleFragments()) {
            if (fragment instanceof OrgFragment) {
                ((OrgFragment) fragment).toggleEditMode(_isEditingOrgs);
            }
        }
    }

    private void launchAppPreferences() {
        // Like launchOrgSelection, does nothing when a component is missing or pre-login
        // onboarding has not been viewed.
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (myChartRefComponentAPI == null || hostingApplication == null) {
            return;
        }
        if (!myChartRefComponentAPI.hasUserViewedPreLoginOnboarding(requireContext())) {
            return;
        }
        Intent i = myChartRefComponentAPI.getAppPreferencesIntent(getContext());
        startActivity(i);
    }

    private void launchOrgSelection() {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        if (hostingApplication == null || myChartRefComponentAPI == null) {
            return;
        }
        if (!myChartRefComponentAPI.hasUserViewedPreLoginOnboarding(requireContext())) {
            return;
        }
        Intent i = hostingApplication.getOrgSelectionIntent(getContext());
        startActivity(i);
    }

    /**
     * Returns false without launching anything if either component is missing. If onboarding has
     * not been viewed, it starts pre-login onboarding with extras flagging a pending org select
     * and carrying the org id, then returns false.
     */
    private boolean checkOnboardingAndLaunchIfRequired(@Nullable String orgId) {
        Context context = getContext();
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        IOnboardingComponentAPI onboardingComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Onboarding, IOnboardingComponentAPI.class);
        if (myChartRefComponentAPI == null || onboardingComponentAPI == null) {
            return false;
        }
        boolean hasCompletedOnboarding = myChartRefComponentAPI.hasUserViewedPreLoginOnboarding(context);
        if (!hasCompletedOnboarding) {
            Intent intent = onboardingComponentAPI.getPreLoginActivityIntent(context);
            intent.putExtra("PendingOrgSelectDeeplink", true);
            intent.putExtra("IAuthenticationComponentAPI#EXTRA_ORG_SELECT_ORG_ID", orgId);
            context.startActivity(intent);
        }
        return hasCompletedOnboarding;
    }

    private void launchMainActivity(IDeepLink deepLink) {
        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            Intent intent = myChartRefComponentAPI.getMainActivityIntent(getContext(), deepLink);
            // New-task plus clear-task flags, followed by finish, leave no login screen behind the
            // main activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            requireActivity().finish();
        }
    }

    private void setUpIndicatorDots(OrganizationLogin organization) {
        // One dot per adapter page. A null org selects the last dot, the add page; otherwise the
        // org's index among the favorites is used. Example: 3 favorites plus the add page give 4
        // dots, and null fills dot 3. An org not among the favorites gives -1, so no dot is
        // filled.
        int numberToSetUp = this._orgAdapter == null ? 0 : this._orgAdapter.getItemCount();
        int indexToSelect;
        if (organization == null) {
            indexToSelect = numberToSetUp - 1;
        } else {
            indexToSelect = _loginModel.getFavoritedOrgs(getContext()).indexOf(organization);
        }
        int width = getResources().getDimensionPixelSize(R.dimen.wp_indictor_dot_size);
        int margin = getResources().getDimensionPixelSize(R.dimen.wp_general_margin);
        // Rebuilds only when the page count or the selected org, compared by reference, has
        // changed.
        if (_dotsSetUpForNumber == numberToSetUp && _dotsSetUpForOrg == organization) {
            return;
        }

        _dotsSetUpForNumber = numberToSetUp;
        _dotsSetUpForOrg = organization;
        _indicatorDots.removeAllViews();
        _indicatorDotsClickControls.setVisibility(View.GONE);
        // With fewer than two pages there is nothing to page between, so dots, click controls and
        // both arrows are hidden.
        if (numberToSetUp < 2) {
            _indicatorDotsParent.setVisibility(View.GONE);
            _indicatorDotsClickControls.setVisibility(View.GONE);
            _rightArrow.setVisibility(View.GONE);
            _leftArrow.setVisibility(View.GONE);
            return;
        }
        _rightArrow.setVisibility(View.VISIBLE);
        _leftArrow.setVisibility(View.VISIBLE);
        _indicatorDotsParent.setVisibility(View.VISIBLE);
        String orgName;
        if (organization != null) {
            orgName = organization.getPhonebookEntry().getMyChartBrandName();
        } else {
            orgName = getResources().getString(R.string.wp_login_accessibility_add_org_card);
        }
        // The whole strip announces the selected org's name (or the add card) and the page count.
        // It is placed after the manage button in accessibility traversal.
        _indicatorDots.setContentDescription(getResources().getString(R.string.wp_login_accessibility_view_pager, orgName, String.valueOf(numberToSetUp)));
        _indicatorDots.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        _manageOrgButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        _indicatorDots.setAccessibilityTraversalAfter(_manageOrgButton.getId());
        for (int i = 0; i < numberToSetUp; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageDrawable(i == indexToSelect ? ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.wp_indicator_filled, null)
                    : ResourcesCompat.getDrawable(requireContext().getResources(), R.drawable.wp_indicator_outline, null));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            dot.setElevation(margin);
            // Each dot has full margins except on the right, which is halved for all but the last
            // dot. Example: an 8 px margin gives 8 on the last dot and 4 between the others.
            params.setMargins(margin, margin, (i == numberToSetUp - 1) ? margin : margin / 2, margin);
            _indicatorDots.addView(dot, params);
            // Under TalkBack, each unselected dot becomes a click target that jumps to its page
            // and describes its org or the add card. j copies i because the lambda needs an
            // effectively final value.
            if (AccessibilityUtil.isTalkBackEnabled(requireContext()) && (i != indexToSelect)) {
                int j = i;
                dot.setOnClickListener(v -> {
                    _orgPager.setCurrentItem(j, true);
                });
                OrganizationLogin orgLogin = _orgAdapter.getOrgAtPosition(i);
                String descriptionOrgName = orgLogin != null
                        ? orgLogin.getPhonebookEntry().getMyChartBrandName()
                        : getResources().getString(R.string.wp_login_accessibility_add_org_card);
                String contentDescription = getResources().getString(R.string.wp_login_accessibility_view_pager_dot_selection, descriptionOrgName);
                dot.setContentDescription(contentDescription);
            }
        }
        // Without TalkBack, the click controls step one page at a time. Increment stops below the
        // item count and decrement stops at 0.
        if (!AccessibilityUtil.isTalkBackEnabled(getContext())) { //Setup dot listeners
            _indicatorDotsClickControls.setVisibility(View.VISIBLE);
            _indicatorDotsClickControlsIncrement.setOnClickListener((View v) -> {
                int curr = _orgPager.getCurrentItem() + 1;
                if (curr < _orgAdapter.getItemCount()) {
                    _orgPager.setCurrentItem(curr, true);
                }
            });
            _indicatorDotsClickControlsDecrement.setOnClickListener((View v) -> {
                int curr = _orgPager.getCurrentItem() - 1;
                if (curr >= 0) {
                    _orgPager.setCurrentItem(curr, true);
                }
            });
        }
    }

    private void updateBackground(OrganizationLogin org) {
        if (org != null) {
            // For an org, the background uses the header color from its login theme plus its
            // background image. For null, it uses the default theme's bar tint faded by 10, with
            // no image.
            setUpBackground(org.getLoginTheme(getContext()).getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_BACKGROUND_COLOR), org.getBackgroundImage());
        } else {
            int gray = OrganizationLoginHelper.Companion.getFadedColor(getDefaultTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BAR_TINT_COLOR), 10);
            setUpBackground(gray, null);
        }
    }

    private void setUpBackground(int color, @Nullable IImageDataSource imageSource) {
        // The color view is shown and the window reset to white immediately, so the previous org's
        // image does not linger while the new one loads.
        _orgBackground.setVisibility(View.VISIBLE);
        _orgBackground.setBackgroundColor(color);
        requireActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        if (imageSource == null) {
            return;
        }

        ImageLoader.loadImage(requireContext(), imageSource, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable bitmapDrawable, IImageDataSource imageDataSource) {
                // The callback can arrive after the views are gone or the page has changed, so
                // every reference is checked before use.
                if (_orgAdapter == null || _orgPager == null || _orgBackground == null || getActivity() == null || getActivity().getWindow() == null) {
                    return;
                }
                if (bitmapDrawable.getBitmap() == null) {
                    return;
                }
                if (imageDataSource == null || imageDataSource.getImageURL() == null) {
                    return;
                }
                OrganizationLogin currentOrg = _orgAdapter.getOrgAtPosition(_orgPager.getCurrentItem());
                if (currentOrg == null || currentOrg.getBackgroundImage() == null || currentOrg.getBackgroundImage().getImageURL() == null) {
                    return;
                }
                // The image is applied only if its URL matches the current page org's background
                // URL, ignoring case. This stops a slow load for a page the user has left from
                // overwriting the background.
                if (!currentOrg.getBackgroundImage().getImageURL().equalsIgnoreCase(imageDataSource.getImageURL())) {
                    return;
                }
                // On a usable drawable, the color view is hidden and the image-based drawable
                // becomes the window background.
                Drawable background = UiUtil.getWindowDrawableForImage(LoginFragment.this.getActivity(), bitmapDrawable.getBitmap(), color);
                if (background != null) {
                    _orgBackground.setVisibility(View.GONE);
                    getActivity().getWindow().setBackgroundDrawable(background);
                }

            }

            @Override
            public void onImageLoadFailed(IImageDataSource imageDataSource) {
            }
        });
    }

    private void showOrgNotFoundPopup(String orgId) {
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        IMyChartRefComponentAPI myChartRefApi = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (hostingApplication != null && myChartRefApi != null) {
            Context context = requireContext();
            // Set first so that onChanged holds off launching org selection while the popup is
            // pending.
            _suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup = true;
            if (myChartRefApi.hasUserViewedPreLoginOnboarding(requireContext())) {
                String message;
                if (StringUtils.isNullOrWhiteSpace(orgId)) {
                    message = context.getString(R.string.wp_login_organization_not_found_null_message);
                } else {
                    message = context.getString(R.string.wp_login_organization_not_found_message, orgId);
                }
                AlertUtil.AlertDialogFragment orgNotFoundFragment = AlertUtil.makeAlertFragment(context, null, context.getString(R.string.wp_login_organization_not_found_title), message, true);
                // OK clears the auto-start id and both flags, launches org selection when the
                // loaded list has no favorites, and hides the loading overlay.
                orgNotFoundFragment.addOKButton(context, (dialog, which) -> {
                    _loginModel.setAutoStartLoginOrgId(null);
                    _shouldShowOrgNotFoundPopupAfterEULAAccepted = false;
                    _suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup = false;

                    if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.SUCCESS) {
                        if (_loginModel.getFavoritedOrgs(requireContext()).isEmpty()) {
                            launchOrgSelection();
                        }
                    }
                    hideLoadingIndicator();
                });
                // Committing while allowing state loss lets the popup be added even when a
                // broadcast arrives after the state has been saved.
                getChildFragmentManager().beginTransaction().add(orgNotFoundFragment, null).commitAllowingStateLoss();
            } else {
                // Before onboarding, the popup is deferred: the id is stored as the auto-start id,
                // and onChanged later passes it back to this method.
                _shouldShowOrgNotFoundPopupAfterEULAAccepted = true;
                _loginModel.setAutoStartLoginOrgId(orgId);
            }
        }
    }

    private void showPagingAwayWarning(@Nullable OrganizationLogin newOrg) {
        // Does nothing unless a warning is armed for an org that is favorited. Paging to an
        // affiliate of that org does not count as leaving it. Any other page, including the add
        // page where newOrg is null, shows the dialog, scrolls back and disarms the warning.
        String orgId = _loginModel.getOrgIdToWarnUponSwitching();
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            return;
        }
        OrganizationLogin org = getOrgForOrgId(orgId);
        Context context = getContext();
        if (org == null || context == null) {
            return;
        }
        boolean hasAffiliate = Optional.ofNullable(newOrg)
                .map(OrganizationLogin::getOrgId)
                .map(otherOrgId -> StringUtils.areAffiliates(otherOrgId, orgId))
                .orElse(false);
        if (hasAffiliate) {
            return;
        }
        String brandName = org.getPhonebookEntry().getMyChartBrandName();
        String message;
        IMyChartRefComponentAPI api = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef,
                IMyChartRefComponentAPI.class);
        // The wording differs when the deep link came from a push notification.
        if (api != null && api.isDeepLinkComingFromPushNotification()) {
            message = getResources().getString(R.string.wp_login_organization_change_message, brandName);
        } else {
            message = getResources().getString(R.string.wp_deep_link_wrong_org_selection_message, brandName);
        }

        AlertUtil.AlertDialogFragment warning = AlertUtil.makeAlertFragment(context, null,
                getResources().getString(R.string.wp_login_organization_change_title),
                message,
                true);
        warning.addOKButton(context, null);
        warning.show(getParentFragmentManager(), null);

        scrollToOrgPage(orgId);
        _loginModel.setOrgIdToWarnUponSwitching(null);
    }

    /**
     * Throws NullPointerException if the application component is not registered.
     */
    IPETheme getDefaultTheme() {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        return Objects.requireNonNull(applicationComponentAPI).getDefaultTheme();
    }

    private void updateOrgData() {
        // Observation is renewed only while the fragment is visible.
        if (isVisible()) {
            _loginModel.getOrganizations(getContext()).observe(this, this);
        }
    }

    private void addDemoOrgsToFavorites() {
        // Does nothing while the list is null. Each demo server entry is added to the pager
        // without touching the auto-start id.
        List<OrganizationLogin> organizationLoginList = _loginModel.getOrganizations(getContext()).getValue();
        if (organizationLoginList == null) {
            return;
        }
        List<OrganizationLogin> demoServers = organizationLoginList.stream()
                .filter(orgLogin -> orgLogin.getPhonebookEntry().isDemoServer())
                .collect(Collectors.toList());
        for (OrganizationLogin org : demoServers) {
            addOrgToPager(org.getOrgId(), false);
        }
    }

    private void handleTokenLogin() {
        // Runs only after the phonebook has loaded. The launch URI is taken and cleared here, so
        // it is consumed even when a later check returns early.
        if (_loginModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS) {
            return;
        }
        Uri uri = MyChartOrgToOrgJumpManager.getAndClearLaunchUri();
        if (uri == null) {
            return;
        }

        String userName = null;
        String authToken = null;
        String oauthToken = null;
        String orgId = null;
        // federatedlogout defaults to true. parseBoolean yields false for anything other than
        // "true" in any case, and only false clears the external logout URL. This happens before
        // the id and token checks.
        boolean shouldLogoutOfFederatedProvider = true;
        Set<String> parameterNames = uri.getQueryParameterNames();
        for (String parameterName : parameterNames) {
            if (StringUtils.isEqualIgnoreCase(parameterName, LOGIN_TOKEN_USERNAME_KEY)) {
                userName = Uri.decode(uri.getQueryParameter(parameterName));
            } else if (StringUtils.isEqualIgnoreCase(parameterName, LOGIN_TOKEN_AUTH_TOKEN_KEY)) {
                authToken = Uri.decode(uri.getQueryParameter(parameterName));
            } else if (StringUtils.isEqualIgnoreCase(parameterName, LOGIN_TOKEN_OAUTH_TOKEN_KEY)) {
                oauthToken = Uri.decode(uri.getQueryParameter(parameterName));
            } else if (StringUtils.isEqualIgnoreCase(parameterName, LOGIN_TOKEN_ORG_ID_KEY)) {
                orgId = Uri.decode(uri.getQueryParameter(parameterName));
            } else if (StringUtils.isEqualIgnoreCase(parameterName, LOGIN_TOKEN_FEDERATED_LOGIN_KEY)) {
                shouldLogoutOfFederatedProvider = Boolean.parseBoolean(uri.getQueryParameter(parameterName));
            }
        }

        if (!shouldLogoutOfFederatedProvider) {
            SamlSessionManager.clearExternalLogoutUrl();
        }

        if (_loginModel == null || StringUtils.isNullOrWhiteSpace(orgId)) {
            return;
        }

        // At least one token is required, and the org must be known to the model. An OAuth token
        // wins when both are present. After login starts, the org is made a favorite.
        if (StringUtils.isNullOrWhiteSpace(authToken) && StringUtils.isNullOrWhiteSpace(oauthToken)) {
            return;
        }
        OrganizationLogin org = _loginModel.getOrganization(orgId);
        if (org == null) {
            return;
        }

        if (!StringUtils.isNullOrWhiteSpace(oauthToken)) {
            LoginHelper.performOAuthTokenLogin(org, oauthToken);
        } else {
            LoginHelper.performTokenLogin(org, userName, authToken, true);
        }
        _loginModel.ensureOrgIsFavorited(getContext(), org);
    }

    private void handleLoginEvent(Intent intent) {
        // A null intent means process the queue head. A new intent while the queue is non-empty is
        // appended, pending retries are cancelled and the head is processed, so events never
        // overtake earlier ones. Example: events E1 and E2 arrive while loading; E1 waits at the
        // head with retries every 100 ms, E2 queues behind it, and both are handled in order once
        // loading ends.
        boolean wasLoginIntentFromQueue = false;
        if (intent == null) {
            if (loginEventQueue.size() == 0) {
                return;
            }
            wasLoginIntentFromQueue = true;
            intent = loginEventQueue.peek();
        } else if (loginEventQueue.size() > 0) {
            loginEventQueue.add(intent);
            _loginListenerHandler.removeCallbacksAndMessages(null);
            handleLoginEvent(null);
            return;
        }
        LoginHelper.LoginEventCode code = LoginHelper.getEventCode(intent);
        if (code == LoginHelper.LoginEventCode.UNKNOWN) {
            if (wasLoginIntentFromQueue) {
                loginEventQueue.remove();
            }
            return;
        }

        // If the login model is still loading, wait on the event until it has loaded
        if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING) {
            // Only a fresh event is enqueued; a queued head stays in place and is peeked again on
            // the retry.
            if (!wasLoginIntentFromQueue) {
                loginEventQueue.add(intent);
            }
            // Postpone the handling of the event for 100ms, then check again to see if it needs to be handled.
            _loginListenerHandler.postDelayed(() -> {
                handleLoginEvent(null);
            }, 100);

            return;
        }

        // Loading has finished, so pending retries are cancelled; this pass drains the queue
        // itself.
        _loginListenerHandler.removeCallbacksAndMessages(null);
        switch (code) {
            // On success, the favorites are published to the authentication component and the main
            // activity opens with the event's deep link.
            case LOGIN_SUCCESS:
                hideLoadingIndicator();
                updateAuthenticationComponentAPIFavoriteOrgList();
                launchMainActivity(LoginHelper.getDeepLink(intent));
                break;
            case LOGIN_ERROR:
                // On error, the session is cleared, the overlay hidden and an alert shown. The
                // visible pages then recompute their login methods.
                clearLoginSession();
                hideLoadingIndicator();
                LoginResultCode resultCode = LoginHelper.getResultCode(intent);
                String orgId = LoginHelper.getOrgId(intent);
                ReportableIssue issue;
                if (intent.getExtras() != null) {
                    issue = intent.getExtras().getParcelable(LOGIN_REPORTABLE_ISSUE_KEY);
                    showLoginErrorAlert(resultCode, orgId, issue);
                } else {
                    showLoginErrorAlert(resultCode, orgId, null);
                }
                onLoginMethodsChanged();
                break;
            case START_LOGIN:
                // A starting login shows an overlay and hides the keyboard, falling back to the
                // pager's window token when nothing has focus.
                showLoadingIndicator(intent);
                InputMethodManager inputMethodManager =
                        (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity() != null && getActivity().getWindow().getCurrentFocus() != null){
                    inputMethodManager.hideSoftInputFromWindow(
                            getActivity().getWindow().getCurrentFocus().getWindowToken(), 0);
                } else {
                    inputMethodManager.hideSoftInputFromWindow(_orgPager.getWindowToken(), 0);
                }
                break;
        }

        // A queued head is removed only after it has been handled. Remaining events are drained
        // recursively, one per call.
        if (wasLoginIntentFromQueue) {
            loginEventQueue.remove();
        }

        if (loginEventQueue.peek() != null) {
            handleLoginEvent(null);
        }
    }

    private void clearLoginSession() {
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI != null) {
            applicationComponentAPI.clearLoginSession(getContext());
        }
    }

    private void showLoadingIndicator(Intent intent) {
        // Enabling the callback swallows back presses while the overlay is up;
        // hideLoadingIndicator disables it again.
        _backPressedCallback.setEnabled(true);
        boolean isTokenAuthEvent = LoginHelper.isTokenAuthEvent(intent);
        String orgId = LoginHelper.getOrgId(intent);
        OrganizationLogin org = _loginModel.getOrganization(orgId);
        // Token-auth events for a known org show a branded overlay: the logo is visible and the
        // name hidden until the loading listener swaps them, with a TalkBack announcement naming
        // the org. Other events use the plain overlay.
        if (isTokenAuthEvent && org != null) {
            _loadingTokenView.setVisibility(View.VISIBLE);
            _loadingTokenOrg.setLoadingListener(() -> {
                _loadingTokenName.setVisibility(View.VISIBLE);
                _loadingTokenOrg.setVisibility(View.GONE);
            });
            _loadingTokenName.setText(org.getPhonebookEntry().getMyChartBrandName());
            _loadingTokenName.setVisibility(View.GONE);
            _loadingTokenOrg.setVisibility(View.VISIBLE);
            _loadingTokenOrg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            _loadingTokenOrg.setContentDescription(org.getPhonebookEntry().getMyChartBrandName());
            _loadingTokenOrg.setVisibility(View.VISIBLE);
            _loadingTokenOrg.setImage(org.getOrgLogo(getContext()), null, null, null, null, false);
            String announcementText = requireContext().getResources().getString(R.string.wp_login_logging_in_user_ax, org.getPhonebookEntry().getMyChartBrandName());
            AccessibilityUtil.announceWithTalkBack(requireContext(), announcementText);
        } else {
            _loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingIndicator() {
        _backPressedCallback.setEnabled(false);
        _loadingView.setVisibility(View.GONE);
        _loadingTokenView.setVisibility(View.GONE);
    }

    private void hideLoadingPhonebookIndicator() {
        _loadingPhonebookView.setVisibility(View.GONE);
    }

    private void showLoadingPhonebookIndicator() {
        _loadingPhonebookView.setVisibility(View.VISIBLE);
    }

    private void showLoginErrorAlertHelper(LoginResultCode resultCode, OrganizationLogin org, String errorMessage, String title, ReportableIssue issue) {
        if (org == null) {
            return;
        }
        Context context = requireContext();
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlertFragment(context, null, title, errorMessage, true);
        // Max-password failures get reset and cancel buttons when the host can launch the reset
        // workflow. Otherwise there is an OK button that returns focus to the org page, a Play
        // Store button for a too-low app version, and a Get Help button when there is an issue and
        // the org has support options.
        if (resultCode == LoginResultCode.MAX_PASSWORD_EXCEEDED_CAN_RESET && hostingApplication != null && hostingApplication.canLaunchResetPasswordWorkflow(getContext(), org.getPhonebookEntry())) {
            dialog.addPositiveButton(getString(R.string.wp_login_max_attempts_exceeded_can_reset_password_button, org.getPasswordText(getContext())), (dialog1, which) -> {
                hostingApplication.launchResetPasswordWorkflow(getContext(), org.getPhonebookEntry(), org.getLoginTheme(getContext()));
            });
            dialog.addNegativeButton(getString(R.string.wp_generic_cancel), null);
        } else {
            if (resultCode == LoginResultCode.APP_VERSION_TOO_LOW && hostingApplication != null) {
                dialog.addNeutralButton(getString(R.string.wp_login_update_in_play_store), (dialog1, which) -> hostingApplication.launchPlayStoreForAppUpdate(getActivity()));
            }
            dialog.addOKButton(context, (dialog12, which) -> {
                if (!StringUtils.isNullOrWhiteSpace(org.getOrgId())) {
                    putFocusBackBeforeLoginAttempt(org.getOrgId());
                }
            });
            if (issue != null && org.hasSupportOptions()) {
                dialog.addNeutralButton(getString(R.string.wp_login_get_help_button), (dialogInterface, i) -> showGetHelp(org, issue));
            }
        }
        dialog.show(getChildFragmentManager(), null);
    }

    private void showLoginErrorAlert(LoginResultCode resultCode, String orgId, ReportableIssue reportableIssue) {
        // Cancellations and two-factor failures return without any alert.
        if (resultCode == LoginResultCode.USER_CANCELED) {
            return;
        }
        if (resultCode == LoginResultCode.TWO_FACTOR_FAILED) {
            return;
        }
        IApplicationComponentAPI applicationComponentApi = ComponentAPIProvider.getComponentAPIProvider().get(
                ComponentAPIKey.Application, IApplicationComponentAPI.class);
        // An invalid secondary token disables the secondary method on that org's page unless app
        // review mode is on. A missing application component counts as not in review mode.
        if (resultCode == LoginResultCode.SECONDARY_LOGIN_INVALID_AUTH_TOKEN &&
                (applicationComponentApi == null || !applicationComponentApi.isAppReviewModeEnabled())) {
            disableSecondaryLoginMethodForFailedAttempt(orgId);
        }
        OrganizationLogin org = null;
        Context context = requireContext();
        String title = null;
        // Without an org, the message is a general failure when there is no reportable issue, or a
        // server error when there is one. A known org replaces title and message with the result
        // code's own. A null message means no alert at all.
        String errorMessage = reportableIssue == null ? context.getResources().getString(R.string.wp_login_failed_general) :
                context.getResources().getString(R.string.wp_generic_failed_servererror);

        if (!StringUtils.isNullOrWhiteSpace(orgId)) {
            org = _loginModel.getOrganization(orgId);
            if (org != null) {
                title = resultCode.getErrorTitle(context, org, null);
                errorMessage = resultCode.getErrorMessage(context, org, null);
            }
        }
        if (errorMessage == null) {
            return;
        }
        AlertUtil.AlertDialogFragment dialog = AlertUtil.makeAlertFragment(context, null, title, errorMessage, true);
        // When the org is unknown, only an OK button is offered, which returns focus to the org
        // page.
        if (org == null) {
            dialog.addOKButton(context, (dialog1, which) -> putFocusBackBeforeLoginAttempt(orgId));
            dialog.show(getChildFragmentManager(), null);
            return;
        }
        showLoginErrorAlertHelper(resultCode, org, errorMessage, title, reportableIssue);
    }

    private void disableSecondaryLoginMethodForFailedAttempt(@Nullable String organizationId) {
        // Asks the visible page for that org to recompute its login methods.
        OrgFragment fragment = getOrgFragment(organizationId);
        if (fragment == null) {
            return;
        }

        fragment.onLoginMethodsChanged();
    }

    private void showGetHelp(OrganizationLogin org, ReportableIssue issue) {
        // The support dialog is shown through the activity's fragment manager, not this fragment's
        // child manager.
        SupportOptionsFragment supportOptions = SupportOptionsFragment.getInstance(org.getOrgId(), issue);
        FragmentManager fragmentManager = requireActivity().getSupportFragmentManager();
        supportOptions.show(fragmentManager, null);
    }

    private void onLogoClicked(View view) {
        // Spins the header logo one full turn about its center over 300 ms, easing with
        // fast-out-slow-in.
        Animation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new FastOutSlowInInterpolator());
        anim.setDuration(300);
        _myChartByEpicLogo.startAnimation(anim);

        DEBUGIncrementTheBackgroundImage();
    }

    private int _debugCurrentImage = 0;

    private void DEBUGIncrementTheBackgroundImage() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        if (applicationComponentAPI == null) {
            return;
        }
        // The locale is captured before recomputeLocales, so the comparison detects a change. On a
        // change, the activity is recreated when no login is in progress and the user is not fully
        // authenticated, or always for a branded app.
        PELocale locale = LocaleUtil.currentPELocale();
        applicationComponentAPI.recomputeLocales(getContext());
        //If we've changed locales and we're not in the middle of traditional log-in, refresh to update the localization.
        if (!locale.equals(LocaleUtil.currentPELocale())) {
            boolean logInRestartRequired = !LoginHelper.getAlreadyLoggingIn() && !applicationComponentAPI.isFullyAuthenticated();
            boolean isBranded = applicationComponentAPI.isBrandedApp();
            if (logInRestartRequired || isBranded) {
                requireActivity().recreate();
                return;
            }
        }

        //Otherwise, refresh the background for the current page.
        int position = _orgPager.getCurrentItem();
        OrganizationLogin org = _orgAdapter.getOrgAtPosition(position);
        updateBackground(org);

        // After 200 ms the pager jumps to page 0 and back without animation. When the position is
        // not 0, onPageSelected runs again for the original page and reapplies theme, background
        // and dots.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            _orgPager.setCurrentItem(0, false);
            _orgPager.setCurrentItem(position, false);
        }, 200);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getViews must run before initViews, which uses the fields it fills.
        View v = inflater.inflate(R.layout.wp_login_fragment, container, false);
        getViews(v);
        initViews(v);

        return v;
    }

    private void getViews(View view) {
        _orgPager = view.findViewById(R.id.wp_org_pager);
        _orgBackground = view.findViewById(R.id.wp_org_background);
        _manageOrgButton = view.findViewById(R.id.wp_manage_organizations);
        _addOrgButton = view.findViewById(R.id.add_org_button);
        _myChartByEpicLogo = view.findViewById(R.id.wp_mychart_header_icon);
        _loadingView = view.findViewById(R.id.wp_loading_view);
        _loadingPhonebookView = view.findViewById(R.id.wp_loading_phonebook_view);
        _loadingTokenView = view.findViewById(R.id.wp_token_loading_view);
        _loadingTokenName = view.findViewById(R.id.wp_token_loading_name);
        _loadingTokenOrg = view.findViewById(R.id.wp_token_loading_org);
        _indicatorDots = view.findViewById(R.id.wp_org_indicator_dots);
        _indicatorDotsParent = view.findViewById(R.id.wp_org_indicator_dots_parent);
        _moreInfoView = view.findViewById(R.id.wp_more_info);
        _indicatorDotsClickControls = view.findViewById(R.id.wp_org_indicator_dots_click_controls);
        _indicatorDotsClickControlsIncrement = view.findViewById(R.id.wp_org_indicator_dots_click_increment);
        _indicatorDotsClickControlsDecrement = view.findViewById(R.id.wp_org_indicator_dots_click_decrement);
        _rightArrow = view.findViewById(R.id.wp_right_arrow);
        _leftArrow = view.findViewById(R.id.wp_left_arrow);

        headerView = view.findViewById(R.id.header_view);
        headerContentView = view.findViewById(R.id.header_content_view);
    }

    /**
     * Starts disabled. When enabled, back presses are consumed and do nothing, which blocks back
     * while the login overlay shows.
     */
    private final OnBackPressedCallback _backPressedCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() { }
    };

    /**
     * Scrolls the dot strip so the selected org's dot sits at its left edge. On the add page the
     * org is null and nothing scrolls. An index of -1 passes the count check, but getChildAt then
     * yields null.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener _dotListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (getContext() == null) {
                return;
            }
            View childAtIndex = null;
            if (_dotsSetUpForOrg != null) {
                LoginLiveModel model = _loginModel;
                List<OrganizationLogin> orgs = model.getFavoritedOrgs(getContext());
                int index = orgs.indexOf(_dotsSetUpForOrg);
                if (_indicatorDots.getChildCount() > index) {
                    childAtIndex = _indicatorDots.getChildAt(index);
                }
            }
            if (childAtIndex != null && _indicatorDotsParent != null) {
                _indicatorDotsParent.scrollTo((int) childAtIndex.getX(), 0);
            }
        }
    };

    public void onLoginMethodsChanged() {
        // Forwards to every visible org page so each recomputes its login methods.
        for (Fragment fragment : getVisibleFragments()) {
            if (fragment instanceof  OrgFragment) {
                ((OrgFragment) fragment).onLoginMethodsChanged();
            }
        }
    }

    @Override
    public void onChanged(List<OrganizationLogin> organizationLogins) {
        // Published before the status checks, so it runs even on passes that return early.
        updateAuthenticationComponentAPIFavoriteOrgList();
        IAuthenticationComponentHostingApplication hostingApplication = IAuthenticationComponentHostingApplication.getInstance();
        Context context = getContext();
        try {
            // With a null list or a status other than SUCCESS, the only action is on FAILURE. Once
            // the EULA is accepted and no copy is showing, a retry dialog appears.
            if (organizationLogins == null || _loginModel.getLoadingStatus() != LiveModel.LoadingStatus.SUCCESS) {
                if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.FAILURE && hostingApplication != null && context != null && hostingApplication.isEULAAccepted(context) && _pbFailedToLoad == null) {
                    _pbFailedToLoad = AlertUtil.makeAlertFragment(context, null, getResources().getString(R.string.wp_login_server_error_title), getResources().getString(R.string.wp_login_failed_to_load_phonebook), false);
                    // Try again clears the guard, hides the indicator and reloads the
                    // organizations.
                    _pbFailedToLoad.addNeutralButton(getResources().getString(R.string.wp_login_failed_to_load_phonebook_try_again), (dialog, which) -> {
                        _pbFailedToLoad = null;
                        dialog.dismiss();
                        hideLoadingPhonebookIndicator();
                        _loginModel.tryToReloadOrganizations(context);
                    });
                    IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
                    IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
                    // A preferences button is added only for internal or submitted builds that
                    // have a preferences intent. It arms a reload for when this fragment resumes.
                    if (applicationComponentAPI != null && myChartRefComponentAPI != null &&
                            (applicationComponentAPI.isInternalBuild() || applicationComponentAPI.isEpicSubmittedApp()) &&
                            myChartRefComponentAPI.hasAppPreferencesIntent(context)) {
                        _pbFailedToLoad.addButton(getResources().getString(R.string.wp_login_menu_preferences), (dialog, which) -> {
                            _tryToReloadOrgsOnResume = true;
                            _pbFailedToLoad = null;
                            dialog.dismiss();
                            context.startActivity(myChartRefComponentAPI.getAppPreferencesIntent(context));
                            hideLoadingPhonebookIndicator();
                        });
                    }
                    _pbFailedToLoad.show(getChildFragmentManager(), "");
                }
                return;
            }

            // Visibility of the manage button and the add page follows the host's org-selection
            // setting.
            if (hostingApplication != null && context != null) {
                boolean shouldHideOrgAddingFeatures = hostingApplication.shouldHideOrgSelection(context);
                _manageOrgButton.setVisibility(shouldHideOrgAddingFeatures ? View.GONE : View.VISIBLE);
                _orgAdapter.setShowAddOrg(!shouldHideOrgAddingFeatures);
            }
            String autoStartLoginOrgId = _loginModel.getAutoStartLoginOrgId();

            if (_shouldShowOrgNotFoundPopupAfterEULAAccepted) {
                showOrgNotFoundPopup(autoStartLoginOrgId);
            }

            List<OrganizationLogin> favoritedOrgs = _loginModel.getFavoritedOrgs(getContext());

            // A cached pre-login deep link is handled first and ends the pass. getAndClear ensures
            // it is handled only once.
            IDeepLinkComponentAPI deepLinkComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
            if (deepLinkComponentAPI != null) {
                String preloginOrgId = deepLinkComponentAPI.getAndClearOrgIdCachePreLogin();
                if (!StringUtils.isNullOrWhiteSpace(preloginOrgId)) {
                    handleOrgSelectDeepLink(preloginOrgId, true);
                    return;
                }
            }

            // With no favorites, the pager is emptied and org selection launched, unless an
            // auto-start id is pending or a not-found popup is waiting.
            if (favoritedOrgs.size() == 0) {
                if (StringUtils.isNullOrWhiteSpace(autoStartLoginOrgId) && !_suppressOrgSelectLaunchUntilAfterOrgNotFoundPopup) {
                    // An offscreen limit of favorites plus one keeps every page alive, including
                    // the add page.
                    _orgPager.setOffscreenPageLimit(favoritedOrgs.size() + 1);
                    _orgAdapter.setOrgs(favoritedOrgs);
                    launchOrgSelection();
                }
            } else {
                if (_orgDataNeedsReload) {
                    _orgDataNeedsReload = false;
                    updateOrgFragments();
                }
                _loginModel.ensureOrganizationsAreLoaded(getContext());
                _orgPager.setOffscreenPageLimit(favoritedOrgs.size() + 1);
                _orgAdapter.setOrgs(favoritedOrgs);
                selectFirstOrgToShow();
                onOrgSelected(_orgAdapter.getOrgAtPosition(_orgPager.getCurrentItem()));
                // The one-shot auto org-selection flag is reset before org selection launches.
                if (_loginModel.shouldAutoStartOrgSelection()) {
                    _loginModel.setAutoStartOrgSelection(false);
                    launchOrgSelection();
                }
                // Token login is attempted when there is a launch URI or a deep link is waiting
                // for login.
                boolean hasDeepLinkPendedForLogin = deepLinkComponentAPI != null && deepLinkComponentAPI.getDeepLinkPendedForLogin() != null;
                if (MyChartOrgToOrgJumpManager.hasLaunchUri() || hasDeepLinkPendedForLogin) {
                    handleTokenLogin();
                }
            }
        } finally {
            // The finally block runs on every return path, keeping the phonebook indicator in step
            // with the status. It is shown while loading and hidden on success. On failure it is
            // left as is, and the retry dialog hides it.
            if (_loginModel.getLoadingStatus() == LiveModel.LoadingStatus.LOADING) {
                showLoadingPhonebookIndicator();
            } else if (_loginModel.getLoadingStatus() != LiveModel.LoadingStatus.FAILURE) {
                hideLoadingPhonebookIndicator();
            }
        }
    }

    /** -- Paging Management -- */

    private void leftArrowPressed() {
        // ViewPager2 clamps the target to the valid range, so pressing an arrow at either end
        // leaves the page unchanged.
        int position = _orgPager.getCurrentItem();
        _orgPager.setCurrentItem(position - 1);
    }

    private void rightArrowPressed() {
        int position = _orgPager.getCurrentItem();
        _orgPager.setCurrentItem(position + 1);
    }

    private void onOrgSelected(@Nullable OrganizationLogin org) {
        PreloginActivity activity = (PreloginActivity) getActivity();
        LoginFragmentKt.setStatusBarColor(this, org);
        // For an org, the left arrow is disabled only on the first favorite and the right arrow
        // stays enabled. On the add page, where the org is null, the right arrow is disabled and
        // the left enabled.
        if (org != null) {
            _manageOrgButton.setThemeOverride(org.getLoginTheme(getContext()));
            OrganizationLogin selected = org;
            int index = _loginModel.getFavoritedOrgs(getContext()).indexOf(selected);
            _leftArrow.setDisabled(index == 0);
            _rightArrow.setDisabled(false);
        } else {
            if (activity != null) {
                LoginFragmentKt.setStatusBarColor(this, null);
            }
            _rightArrow.setDisabled(true);
            _leftArrow.setDisabled(false);
        }
        // Background, pencil icon and dots are refreshed for every selection, including null.
        updateBackground(org);
        _manageOrgButton.setIcon(ContextCompat.getDrawable(requireContext(), R.drawable.wp_pencil));
        setUpIndicatorDots(org);
    }

    /**
     * Scrolls the pager to the page of the organization with the given ID, or to the first listed affiliate
     * of that ID if the exact organization is not in the pager.
     *
     * @return true if a matching page was found, false otherwise
     */
    private boolean scrollToOrgPage(@NonNull String orgId) {
        // Same exact-then-first-affiliate matching as getOrgIndex, but over the adapter's pages,
        // so the add page is skipped.
        int orgIndex = -1;
        int affiliateOrgIndex = -1;
        for (int i = 0; i < _orgAdapter.getItemCount(); i++) {
            OrganizationLogin organizationLogin = _orgAdapter.getOrgAtPosition(i);
            if (organizationLogin != null && organizationLogin.getOrgId() != null) {
                if (organizationLogin.getOrgId().equals(orgId)) {
                    orgIndex = i;
                    break;
                } else if (StringUtils.areAffiliates(organizationLogin.getOrgId(), orgId) && affiliateOrgIndex == -1) {
                    affiliateOrgIndex = i;
                }
            }
        }
        if (orgIndex == -1) {
            orgIndex = affiliateOrgIndex;
        }
        if (orgIndex == -1) {
            return false;
        }

        _orgPager.setCurrentItem(orgIndex);

        // The page fragment is looked up by the tag "f" followed by the index and, if it is an org
        // page, scrolled to its top.
        Fragment fragment = getChildFragmentManager().findFragmentByTag("f" + orgIndex);
        if (fragment instanceof OrgFragment) {
            ((OrgFragment) fragment).scrollToTop();
        }
        return true;
    }

    /**
     * Attempts to scroll to the organization specified by the auto-start login org ID or the cached deep link org ID,
     * if one is provided and can be matched to an org in the phonebook.
     *
     * @return True if we successfully handled the deep link, false otherwise
     */
    private boolean scrollToOrgFromDeepLink() {
        IDeepLinkComponentAPI deepLinkManager = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class);
        if (deepLinkManager == null) {
            return false;
        }

        // The org id comes from the model's auto-start id, with the model's warn flag, or else
        // from the cached pre-login id, which always arms the warning. It must match a phonebook
        // org and scroll successfully. On success the warning is armed, the page preselected and
        // the cache cleared; on failure the cache stays for a later attempt.
        boolean shouldDisplayWarningUponSwitchingOrgs = _loginModel.getWarnUponSwitching();
        String orgId = _loginModel.getAutoStartLoginOrgId();
        if (StringUtils.isNullOrWhiteSpace(orgId)) {
            orgId = deepLinkManager.getOrgIdCachePreLogin();
            if (StringUtils.isNullOrWhiteSpace(orgId)) {
                return false;
            }
            shouldDisplayWarningUponSwitchingOrgs = true;
        }

        OrganizationLogin org = getOrgForOrgId(_loginModel.getOrganizations(requireContext()).getValue(), orgId);
        if (org == null) {
            return false;
        }

        orgId = org.getOrgId();
        addOrgToPager(orgId, true);
        boolean success = scrollToOrgPage(orgId);
        if (!success) {
            return false;
        }

        if (shouldDisplayWarningUponSwitchingOrgs) {
            _loginModel.setOrgIdToWarnUponSwitching(orgId);
        }
        _preselectedOrgId = orgId;
        deepLinkManager.clearOrgIdCachePreLogin();
        return true;
    }

    /** -- Other Stuff -- */

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardIsVisible) {
        // With fewer than two pages the dots stay hidden whatever the keyboard does. Otherwise the
        // strip hides while the keyboard is up, and the click controls also hide under TalkBack,
        // where the dots themselves are clickable.
        if (_dotsSetUpForNumber < 2) {
            _indicatorDotsParent.setVisibility(View.GONE);
            _indicatorDotsClickControls.setVisibility(View.GONE);
        } else {
            _indicatorDotsParent.setVisibility(keyboardIsVisible ? View.GONE : View.VISIBLE);
            _indicatorDotsClickControls.setVisibility(keyboardIsVisible | AccessibilityUtil.isTalkBackEnabled(requireContext()) ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onOrgUpdated(OrganizationLogin organization) {
        // Only an update to the org on the current page, compared by id, triggers a refresh.
        if (_orgAdapter == null || _orgPager == null || getContext() == null) {
            return;
        }
        OrganizationLogin currentOrg = _orgAdapter.getOrgAtPosition(_orgPager.getCurrentItem());
        if (currentOrg == null) {
            return;
        }
        if (!currentOrg.getOrgId().equals(organization.getOrgId())) {
            return;
        }
        onOrgSelected(organization);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receivers registered in onCreate and clears the cached pre-login org id.
        // The adapter is then detached from the pager.
        Optional.ofNullable(getContext()).ifPresent(context -> {
            BroadcastManager.unregisterReceiver(context, loginBroadcastReceiver);
            BroadcastManager.unregisterReceiver(context, preferenceChangeBroadcastReceiver);
            Optional.ofNullable((IDeepLinkComponentAPI) ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI.class))
                    .ifPresent(IDeepLinkComponentAPI::clearOrgIdCachePreLogin);
        });
        _orgPager.setAdapter(null);
        _orgAdapter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, login events are held rather than handled. Edit mode is left so the pages
        // return in normal mode.
        _isPaused = true;
        if (_isEditingOrgs) {
            toggleEditMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        _isPaused = false;
        // Order on resume: token login, the held paused event, then the static pending event, a
        // reload if one was armed, the deep-link scroll, tooltips, and the status bar color for
        // the current page.
        handleTokenLogin();
        if (_pausedLoginEvent != null) {
            handleLoginEvent(_pausedLoginEvent);
            _pausedLoginEvent = null;
        }
        if (pendingLoginEvent != null) {
            handleLoginEvent(pendingLoginEvent);
            pendingLoginEvent = null;
        }
        if (_tryToReloadOrgsOnResume) {
            _tryToReloadOrgsOnResume = false;
            _loginModel.tryToReloadOrganizations(getContext());
        }
        scrollToOrgFromDeepLink();
        ToolTipManager.createToolTips(getActivity());
        OrganizationLogin currentOrg = _orgAdapter.getOrgAtPosition(_orgPager.getCurrentItem());
        LoginFragmentKt.setStatusBarColor(this, currentOrg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model comes from an activity-scoped ViewModelProvider, so it is shared with other
        // fragments of the activity. The back callback is bound to this fragment's lifecycle. With
        // no activity, nothing is registered.
        Optional.ofNullable(getActivity())
                .ifPresent(activity -> {
                    _loginModel = (new ViewModelProvider(activity)).get(LoginLiveModel.class);
                    _loginModel.getOrganizations(activity).observe(this, this);
                    _loginModel.listenForOrgUpdates(this);
                    BroadcastManager.registerLocalReceiver(activity, loginBroadcastReceiver, getLoginBroadcastFilter());
                    BroadcastManager.registerLocalReceiver(activity, preferenceChangeBroadcastReceiver, getPreferenceChangeBroadcastFilter());
                    activity.getOnBackPressedDispatcher().addCallback(this, _backPressedCallback);
                });
    }
}
