/*
 * Links the active user's account to an external health data source, either Google Fit through
 * Google Sign-In or Health Connect through its permission contract, and keeps the background sync
 * job in step with the user's choices. onCreate reads the saved link settings from
 * GoogleFitJobScheduler and starts one or two account info loads. tryFinishLoad waits for both
 * loads, may offer Health Connect onboarding or warn about an existing job, and then setUpScreen
 * builds the rows and starts the connect path for the current workflow. Row choices live in the
 * requestedRows, enabledRows and disabledRows sets, and onDataChanged reschedules the job with a
 * bundle from buildSyncBundle. applyLinkState is where linking and unlinking end: it fetches or
 * clears the linked ID, fills the result intent for the host activity and starts the post-linking
 * alerts.
 */
package epic.mychart.android.library.healthlinks;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.permission.HealthPermission;

import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.permissions.PermissionProminentDisclosure;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.buttons.CoreButton;
import com.brivitra.patientengagement.core.ui.buttons.CoreButtonSet;
import com.brivitra.patientengagement.core.utilities.AuditUtil;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PhonebookError;
import epic.mychart.android.library.dialogs.DialogUtil;
import epic.mychart.android.library.fragments.BaseFragment;
import epic.mychart.android.library.general.AuditEntry;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.DeepLinkDestination;
import epic.mychart.android.library.general.DeepLinkManager;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource;
import epic.mychart.android.library.trackmyhealth.FlowsheetSourceUtils;
import epic.mychart.android.library.utilities.AccountDeviceProvider;
import epic.mychart.android.library.utilities.AuditLog;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.PreferenceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.reflect.KClass;

/**
 * A unified fragment for linking user accounts with health data sources
 */
public class HealthLinksFragment extends BaseFragment {
    // Request codes
    private static final int GOOGLE_FIT_SIGN_IN_REQUEST_CODE = 1979;
    /**
     * onActivityResult dispatches only on these request codes, so each one has to stay distinct.
     */
    private static final int INSTALL_OR_UPDATE_REQUEST_CODE = 2023;
    private static final int MANAGE_DATA_REQUEST_CODE = 7783;
    private static final int ONBOARDING_REQUEST_CODE = 9791;

    // App resources
    private String clientId = ""; // The Google OAuth client ID
    /**
     * The client ID and secret are passed to the token exchange and to Google Fit syncs, and are
     * stored in the job bundle.
     */
    private String clientSecret = ""; // The Google OAuth client secret
    private String orgId = ""; // The organization the active user belongs to
    private String wprId = ""; // The active user's account ID
    /**
     * Keyed by row type. bindDataTypeRows clears and refills this map, so it only holds subtitle
     * views from the latest binding.
     */
    private final Map dataTypeSubtitles = new HashMap<>(); // Labels for row last reading dates
    /**
     * Only Google Fit rows get an entry, because Health Connect rows hide their switch, so
     * refreshSwitches leaves those rows alone.
     */
    private final Map dataTypeSwitches = new HashMap<>(); // Widgets for row enable switches

    // Account variables
    private String accountEmail = ""; // The user account email address
    /**
     * Tokens from exchangeAuthCode are kept here until a linked ID exists. The refresh token goes
     * into the job bundle for Google Fit only, and the access token is saved when a new linked ID
     * is created.
     */
    private String refreshToken = ""; // The refresh token used for accessing Google APIs
    private String accessToken = ""; // The access token used for accessing Google APIs
    private long tokenExpiry = 0; // The expiration of the access token
    private HealthLinksActivity.SourceWorkflow sourceWorkflow =
            HealthLinksActivity.SourceWorkflow.OTHER; // What workflow this fragment is part of

    // Data variables
    private HealthConnectClient healthConnectClient; // Cached health connect client for permission requests
    /**
     * Each callback is stored next to its launcher because HealthConnectUtils receives both when
     * it starts a request.
     */
    private ActivityResultLauncher permissionLauncher; // Launcher for requesting permissions for health connect
    private ActivityResultCallback permissionCallback; // Permissions callback for the launcher
    private ActivityResultLauncher backgroundLauncher; // Launcher for requesting background access permission for health connect
    private ActivityResultCallback backgroundCallback; // Background access callback for the launcher
    private GoogleSignInClient googleSignInClient; // Initiates a Google Sign-In Activity
    /**
     * requestedRows is what the account info offers. enabledRows and disabledRows record the
     * user's choice and are kept disjoint by every method that moves a row. A requested row in
     * neither set is still undecided, and requestPermissions asks only for those.
     */
    private final Set requestedRows = new HashSet<>(); // Row types offered for sync
    private final Set enabledRows = new HashSet<>(); // Row types that are enabled for flowsheet sync
    private final Set disabledRows = new HashSet<>(); // Row types that are disabled for flowsheet sync
    /**
     * Snapshot of Google Fit scopes taken before a reconnect. onAccountSignedIn compares it with
     * the new grant to re-enable rows whose scope was only just granted, then replaces it with the
     * new grant.
     */
    private final Set grantedScopes = new HashSet<>(); // GoogleFit scopes that have been granted
    private FlowsheetReadingExternalSource externalSource; // The external source synced flowsheet readings come from
    /**
     * resolvePostLinkingAlert sets this, and showPostLinkingAlert resets it to NONE after each
     * call, so an alert that has been resolved is shown at most once.
     */
    private PostLinkingAlertType postLinkingAlert = PostLinkingAlertType.NONE; // Which alert to show after linking the account
    private String linkedId; // The linked ID for the account
    /**
     * startLink sets this and linkSource clears it. While it is true, applyLinkState skips
     * updating the connection buttons.
     */
    private boolean awaitingLink; // Whether to reconnect the account after removing the existing connection
    private boolean wifiOnly; // True if only sync over Wifi

    // Status variables
    private boolean isLinked = false; // Tracks whether the account is linked or not
    /**
     * Guards syncNow against starting a second sync. The accessibility description of the link
     * container also reads it.
     */
    private boolean syncInProgress; // Whether or not the user has initiated a sync
    private boolean syncCompleted; // Whether an account was just linked and not synced since
    private final Intent resultIntent = new Intent(); // The intent that will be returned to the caller activity
    /**
     * Starts true when account info for the source is already cached. In that case loadData does
     * nothing and onViewCreated builds the screen right away.
     */
    private boolean initialDataLoaded = false; // Whether or not the initial data needed for setup has been loaded

    // Manages the background job and the saved link settings
    private GoogleFitJobScheduler connectionHelper;

    // UI variables
    private View loadingView; // The loading view
    private TextView loadingText; // The loading text
    private ProgressBar progressBar; // The progress bar
    private View contentRoot; // The parent of all of the content views
    private View googleFitContainer; // Container for the Google Fit permissions
    private LinearLayout onboardingBanner; // Banner that prompts user to set up Health Connect
    private TextView helpTextView; // Help text to try linking
    private CoreButton linkHealthConnectButton; // Button to connect Health Connect
    private CoreButtonSet connectedButtonSet; // Row of the disconnect and launch Health Connect buttons
    private CoreButton launchHealthConnectButton; // Button to launch Health Connect intent to manage data
    private CoreButton disconnectButton; // Button to disconnect the account
    private ImageView deviceImage; // Image of the linked source
    private ImageView connectingImage; // Image for connecting the source with MyChart
    private TextView syncSourceText; // Name of the current linked app
    private View dataSwitchRoot; // The switch container view
    private SwitchCompat dataSwitch; // Switch to update the sync setting
    private LinearLayout availableRowsRoot; // The container for the data types
    private TextView availableRowsHeader; // The title of the data types
    private LinearLayout availableRows; // A row showing a data type and whether it is enabled or not
    private TextView checkPermissionsHelpText; // Help text describing where to visit to check individual permissions
    private TextView lastSyncText; // Time of the last sync
    private LinearLayout linkedDevicesRoot; // The container for the linked devices
    private TextView linkedDevicesHeader; // The title of the linked devices
    
    /**
     * onAttach Fragment lifecycle callback
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * onCreate Fragment lifecycle callback
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // Request menu so we can add the Sync Now button

        // One permission contract backs both launchers. They differ only in which callback handles
        // the granted set.
        ActivityResultContract contract = PermissionController.createRequestPermissionResultContract();

        // Initialize the permission launcher
        permissionLauncher = registerForActivityResult(contract,
                permissionCallback = (ActivityResultCallback<Set>) permGranted -> {
                    // A result can arrive after the fragment has detached, and then there is no
                    // activity to show dialogs in.
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    // If not linked yet, show an error if no permission was granted,
                    // or apply the permissions and link the device if permissions were accepted
                    if (!connectionHelper.isLinked()) {
                        // An empty set means nothing was granted. The denied dialog's button keeps
                        // whatever was granted, without marking undecided rows disabled, and then
                        // records Health Connect as unlinked.
                        if (permGranted.isEmpty()) {
                            String message;
                            message = getString(R.string.wp_health_links_permissions_denied_message,
                                    getSourceName(),
                                    getString(R.string.wp_launch_health_connect_button));
                            DialogUtil.showAlert(activity,
                                    getString(R.string.wp_health_links_permissions_denied_title, getSourceName()), message, null,
                                    new PermissionsDeniedCallback(this, permGranted, activity));
                        } else {
                            // The link is applied with the alert held back. handlePermissionResult
                            // then picks the alert, the background-denied warning or the
                            // background disclosure, based on the stored background access status.
                            applyPermissionsAndLink(permGranted, activity, false);
                            handlePermissionResult();
                        }
                    } else {
                        // Otherwise, apply the changes immediately
                        boolean showAlertNow = true;
                        // enabledRows is read here before this grant is applied. If a linked user
                        // already has enabled rows and background access was never asked (status
                        // UNKNOWN), the alert waits and the disclosure is shown first; its outcome
                        // shows the alert later.
                        if (!enabledRows.isEmpty() &&
                                HealthConnectUtils.getBackgroundAccessStatus() == IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.UNKNOWN) {
                            showAlertNow = false;
                        }
                        applyPermissionsAndLink(permGranted, activity, showAlertNow);
                        if (!showAlertNow) {
                            showBackgroundDisclosure();
                        }
                    }
                });

        // Initialize the background permission launcher
        backgroundLauncher = registerForActivityResult(contract,
                backgroundCallback = (ActivityResultCallback<Set>) permGranted -> {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    // An empty result counts as a decline. The status is stored before the
                    // warning, and dismissing the warning continues to the post-linking alert.
                    if (permGranted.isEmpty()) {
                        // User denied the permission, so show the warning about not getting readings in the background
                        AuditLog.log(new AuditEntry(
                                AuditUtil.LogType.PatientEnteredFlowsheet,
                                AuditUtil.CommandActionType.Put,
                                "Declined Health Connect background access permission"));
                        HealthConnectUtils.setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED);
                        showBackgroundPermissionDenied();
                    } else {
                        // User granted the permission
                        AuditUtil.logFeatureUse(AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PERMISSION_GRANTED);
                        AuditLog.log(new AuditEntry(
                                AuditUtil.LogType.PatientEnteredFlowsheet,
                                AuditUtil.CommandActionType.Put,
                                "Granted Health Connect background access permission"));
                        HealthConnectUtils.setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED);
                        // The alert comes after the grant, so a FIRST_LINK alert for Health
                        // Connect now passes its GRANTED check.
                        showPostLinkingAlert();
                    }
                    ((HealthLinksActivity)activity).setBackgroundAccessChanged(true);
                });

        // Setup based on if a workflow was provided
        Bundle args = getArguments();
        if (args != null) {
            // With no arguments the workflow keeps its default of OTHER.
            sourceWorkflow = HealthLinksActivity.SourceWorkflow.getEnum(args.getString("extras_health_links_source_workflow"));
        }

        // Get everything needed for the background job

        // Client information
        Context context = getContext();
        // Returning here skips everything below, including the job scheduler setup and the data
        // load.
        if (context == null) {
            return;
        }
        // Client credentials, organization and account IDs are read once here and reused for token
        // exchange, syncs and the job bundle.
        clientId = HealthDataUploader.getClientId(context);
        clientSecret = HealthDataUploader.getClientSecret(context);
        orgId = CustomStrings.getOrgId();
        MyChartPerson person = WPUser.getActivePersonOrNull();
        if (person != null) {
            wprId = person.accountId;
        }

        // Set up the background job manager
        connectionHelper = new GoogleFitJobScheduler(context);
        // The Wi-Fi preference and the link flag are seeded from the saved job settings, so the
        // switch and menu match what is stored.
        wifiOnly = connectionHelper.isWifiRequired();
        isLinked = connectionHelper.isLinked();

        // Init and load the source
        externalSource = HealthConnectUtils.getExternalSource(context, connectionHelper);
        // Cached account info counts as already loaded, which makes loadData return at once.
        initialDataLoaded = ExternalAccountInfo.forSource(externalSource) != null;

        // Starts the network loads. Their listeners later call tryFinishLoad, which runs the rest
        // of the setup.
        loadData();
    }
    
    /**
     * Primary load listener. Success marks the account info as loaded and tries to finish. Failure
     * goes straight to the error view, because the screen cannot be built without this data.
     */
    private final HealthDataUploader.LoadCallback loadListener = new HealthDataUploader.LoadCallback() {
        @Override
        public void onLoaded() {
            initialDataLoaded = true;

            tryFinishLoad();
        }

        @Override
        public void onLoadFailed(PhonebookError error) {
            showLoadError();
        }
    };

    // Additional preflight load listener
    private boolean dataReady = true;
    /**
     * dataReady starts true, so tryFinishLoad only waits on this secondary load when loadData
     * actually starts it. Failure is treated as success, so this load can never block the screen.
     */
    private final HealthDataUploader.LoadCallback secondaryLoadListener = new HealthDataUploader.LoadCallback() {
        @Override
        public void onLoaded() {
            dataReady = true;

            tryFinishLoad();
        }

        @Override
        public void onLoadFailed(PhonebookError error) {
            // Even if we receive an error, don't block the loading screen. It is acceptable for the page to be
            // slightly out of date and we don't want to deny the user access over an inconsistency
            onLoaded();
        }
    };
    
    /**
     * Does nothing once the data is in. Otherwise it loads account info for the current source
     * under the saved linked ID.
     */
    private void loadData() {
        if (initialDataLoaded) {
            return;
        }
        
        HealthDataUploader.loadAccountInfo(connectionHelper.getLinkedId(), externalSource, loadListener);
        
        // Load Health Connect data for the onboarding check
        if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT && HealthConnectUtils.isHealthConnectEnabled(getContext())) {
            // Cleared before the second request so tryFinishLoad waits for both replies. Only
            // Health Connect info is loaded, with an empty linked ID, because it is needed just to
            // decide on onboarding.
            dataReady = false;
            HealthDataUploader.loadAccountInfo("", FlowsheetReadingExternalSource.HEALTH_CONNECT, secondaryLoadListener);
        }
    }

    /**
     * Both listeners call this, and it continues only after the last of the two loads has
     * finished, so the order in which they reply does not matter.
     */
    private void tryFinishLoad() {
        if (!initialDataLoaded || !dataReady) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        ExternalAccountInfo accountInfo = ExternalAccountInfo.forSource(externalSource);
        if (accountInfo == null) {
            return;
        }

        // Runs before the loaded check, so it sees the account info even when that load failed.
        connectionHelper.promptForNewRows(accountInfo, this, null);

        // Display an error screen if the load failed
        if (!accountInfo.isLoaded()) {
            showLoadError();
            return;
        }

        // Offer Health Connect onboarding to Google Fit users when Health Connect is available
        if (externalSource == FlowsheetReadingExternalSource.GOOGLE_FIT && (connectionHelper.isLinked() || connectionHelper.isSourceLinked(externalSource))) {
            // Onboarding is offered only when the current source is Google Fit and already linked,
            // Health Connect info has loaded, and Health Connect is available on the device. Its
            // result returns through onActivityResult under ONBOARDING_REQUEST_CODE.
            ExternalAccountInfo healthConnectInfo = ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.HEALTH_CONNECT);
            if (healthConnectInfo != null && healthConnectInfo.isLoaded() && HealthConnectUtils.isHealthConnectAvailable(activity)) {
                launchOnboarding();
                return;
            }
        }

        // Normal path: warn about an existing background job if there is one, then set up the
        // screen.
        handleExistingJob(activity);
    }

    private void launchOnboarding() {
        // Launched for a result so onActivityResult can switch the workflow to onboarding on
        // RESULT_OK, or fall back to handleExistingJob otherwise.
        DeepLinkDestination destination = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_ONBOARDING, null);
        DeepLinkManager.launchForResult(requireContext(), destination, Integer.valueOf(ONBOARDING_REQUEST_CODE), this);
    }

    /**
     * Reuses the loading view with the spinner hidden and a cannot-load message, and hides the
     * content.
     */
    private void showLoadError() {
        progressBar.setVisibility(View.GONE);
        loadingText.setText(R.string.wp_generic_data_cannot_be_loaded_message);
        loadingView.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.GONE);
    }

    /**
     * onActivityResult callback
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The sign-in result is unpacked into a Task, and onSignInResult handles both success and
        // failure.
        if (requestCode == GOOGLE_FIT_SIGN_IN_REQUEST_CODE) {
            onSignInResult(activity, GoogleSignIn.getSignedInAccountFromIntent(data));
        } else if (requestCode == INSTALL_OR_UPDATE_REQUEST_CODE) {
            // Health Connect may have just been installed or updated. The unlinked view is shown
            // again so the button text reflects the new SDK status, and permissions are requested
            // only once the SDK reports AVAILABLE.
            setConnectedView(activity, false);
            if (HealthConnectUtils.getSdkStatus(activity) == HealthConnectUtils.HealthConnectSdkStatus.AVAILABLE) {
                requestPermissions();
            }
        } else if (requestCode == MANAGE_DATA_REQUEST_CODE) {
            // Returning from the Health Connect settings screen starts the permission request
            // again.
            requestPermissions();
        } else if (requestCode == ONBOARDING_REQUEST_CODE) {
            // Accepted onboarding reruns setUpScreen under the onboarding workflow, which switches
            // the source to Health Connect. Any other result goes on with the normal existing-job
            // check.
            if (resultCode == Activity.RESULT_OK) {
                sourceWorkflow = HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING;
                setUpScreen();
            } else {
                handleExistingJob(activity);
            }
        }
    }

    /**
     * onCreateOptionsMenu callback
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Show the sync now option if linked
        if (isLinked && menu.findItem(R.id.wp_health_links_sync_now) == null) {
            // applyLinkState calls invalidateOptionsMenu, so this runs again after each link
            // change. The findItem check keeps the Sync Now item from being inflated twice into
            // the same menu.
            inflater.inflate(R.menu.wp_health_links_sync, menu);
        }
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        UiUtil.applyThemeToMenuItems(getContext(), menu, theme);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * onCreateView callback
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view
        View rootView = layoutInflater.inflate(R.layout.wp_health_links, container, false);

        // Setup the loading view
        loadingView = rootView.findViewById(R.id.wp_health_links_loading_view);
        loadingText = loadingView.findViewById(R.id.wp_loading_message);
        progressBar = loadingView.findViewById(R.id.Loading_Progress);
        contentRoot = rootView.findViewById(R.id.wp_health_links_root);
        // If data was loaded before the view existed, the content is shown directly. Otherwise the
        // spinner stays until setUpScreen calls showContent.
        if (!initialDataLoaded) {
            showLoading();
        }
        
        // Setup the Google Fit link button
        googleFitContainer = rootView.findViewById(R.id.wp_google_fit_connection_container);

        helpTextView = rootView.findViewById(R.id.wp_health_links_help_text_view);

        // Init button controls
        linkHealthConnectButton = rootView.findViewById(R.id.wp_link_health_connect_button);
        connectedButtonSet = rootView.findViewById(R.id.wp_health_links_connected_button_set);
        launchHealthConnectButton = rootView.findViewById(R.id.wp_launch_health_connect_button);
        disconnectButton = rootView.findViewById(R.id.wp_health_links_disconnect_button);

        // Setup the image elements
        deviceImage = rootView.findViewById(R.id.wp_health_links_device);
        connectingImage = rootView.findViewById(R.id.wp_google_mychart_connecting);
        syncSourceText = rootView.findViewById(R.id.wp_health_data_sync_source);
        
        // Handle clicks
        googleFitContainer.setOnClickListener(v -> handleExistingConnection(getActivity()));

        // Both link entry points go through handleExistingConnection, which may ask before
        // replacing a connection left by a scheduled job.
        linkHealthConnectButton.setOnClickListener(v -> handleExistingConnection(getActivity()));

        // Opens the Health Connect settings for a result. The return is handled under
        // MANAGE_DATA_REQUEST_CODE, which requests permissions again.
        launchHealthConnectButton.setOnClickListener(v -> {
            // Open the Health Connect settings
            DeepLinkDestination destination = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.HEALTH_CONNECT_SETTINGS, null);
            DeepLinkManager.launchForResult(requireContext(), destination, Integer.valueOf(MANAGE_DATA_REQUEST_CODE), this);
        });

        disconnectButton.setOnClickListener(v -> confirmDisconnectAccount(getActivity()));
        if (LocaleUtil.isRightToLeft(getContext())) {
            connectingImage.setScaleX(-1); // Flip horizontally
            connectingImage.setScaleY(-1); // Flip vertically
        }
        
        TextView nicknameText = rootView.findViewById(R.id.wp_patient_nickname);
        // Falls back to a new WPUser so the nickname call has an object when no person is active.
        MyChartPerson activePerson = Optional.ofNullable(WPUser.getActivePersonOrNull())
                .orElse(new WPUser());
        nicknameText.setText(activePerson.getNickname());
        
        // Setup the data switch
        dataSwitchRoot = rootView.findViewById(R.id.wp_data_switch_root);
        View dataSwitchContainer = rootView.findViewById(R.id.wp_data_switch_container);
        dataSwitch = rootView.findViewById(R.id.wp_data_switch);
        dataSwitch.setChecked(wifiOnly);
        // The container, not the switch itself, handles taps. It inverts the current switch state,
        // stores it as wifiOnly and reschedules the job through onDataChanged.
        dataSwitchContainer.setOnClickListener(v -> {
            wifiOnly = !dataSwitch.isChecked();
            dataSwitch.setChecked(wifiOnly);
            onDataChanged();
        });
        
        // Set the banner click
        onboardingBanner = rootView.findViewById(R.id.wp_health_connect_onboarding_banner);
        rootView.findViewById(R.id.wp_health_links_launch_onboarding_button).setOnClickListener((view) -> {
            launchOnboarding();
        });
        TextView onboardingText = rootView.findViewById(R.id.wp_health_connect_onboarding_banner_title);
        Object[] onboardingFormatParams = { MyChartManager.getApplicationName(getContext()) };
        onboardingText.setText(getString(R.string.wp_health_connect_onboarding_banner_title, onboardingFormatParams));
        
        // Setup the available data types
        availableRowsRoot = rootView.findViewById(R.id.wp_health_links_available_rows_root);
        availableRowsHeader = rootView.findViewById(R.id.wp_health_links_available_rows_header);
        availableRows = rootView.findViewById(R.id.wp_health_links_available_rows);

        checkPermissionsHelpText = rootView.findViewById(R.id.wp_health_links_check_permissions_help_text);
        checkPermissionsHelpText.setText(getString(R.string.wp_health_links_check_permissions_help_text, 
                MyChartManager.getApplicationName(getContext()),
                getString(R.string.wp_health_connect_name)));

        lastSyncText = rootView.findViewById(R.id.wp_health_links_last_sync);

        // Setup the linked devices if linked
        linkedDevicesRoot = rootView.findViewById(R.id.wp_health_links_linked_devices_root);
        linkedDevicesHeader = rootView.findViewById(R.id.wp_health_links_linked_devices_header);

        // Get the current theme
        IPETheme theme = ContextProvider.getThemeForCurrentOrganization();
        if (theme != null) {
            rootView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            availableRowsHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            linkedDevicesHeader.setTextColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.HEADER_TEXT_COLOR));
            onboardingBanner.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
        }

        View linkContainer = rootView.findViewById(R.id.wp_health_links_link_container);
        linkContainer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The description is built whenever accessibility services query the node, so it reflects
        // syncInProgress at that moment rather than when the view was created.
        ViewCompat.setAccessibilityDelegate(linkContainer, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Resource strings need an attached fragment, so a detached host gets only the
                // default node info.
                Context context = getContext();
                if (context == null) {
                    return;
                }
                if (syncInProgress) {
                    info.setContentDescription(getString(R.string.wp_health_links_acc_healthapp_is_syncing, MyChartManager.getApplicationName(context), getSourceName()));
                } else {
                    info.setContentDescription(getString(R.string.wp_health_links_acc_healthapp_sync, MyChartManager.getApplicationName(context), getSourceName()));
                }
            }
        });

        return rootView;
    }

    /**
     * Shows the spinner with the generic loading text and hides the content.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.wp_generic_loading_message);
        loadingView.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.GONE);
    }

    /**
     * Same layout as loading, but the text names the source being synced.
     */
    private void showSyncing() {
        progressBar.setVisibility(View.VISIBLE);
        loadingText.setText(getString(R.string.wp_health_links_syncing, getSourceName()));
        loadingView.setVisibility(View.VISIBLE);
        contentRoot.setVisibility(View.GONE);
    }

    /**
     * onDetach Fragment lifecycle callback
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * onOptionsItemSelected callback
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu sync keeps the activity open, so results are shown as a snackbar or dialog.
        if (item.getItemId() == R.id.wp_health_links_sync_now) {
            syncNow(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * onViewCreated callback - Starts the sign in and loads the UI with the current account data
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (!initialDataLoaded) {
            // Wait until data is loaded before taking further action
            return;
        }
        
        setUpScreen();
    }
    
    /**
     * Builds the screen from the loaded account info and then starts the action for the current
     * workflow. It is reached from onViewCreated, from an accepted onboarding result, or from
     * handleExistingJob.
     */
    private void setUpScreen() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        if (sourceWorkflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
            // Onboarding switches the source to Health Connect first, so the rows, sign-in client
            // and views below are built for it.
            publishSource(activity, FlowsheetReadingExternalSource.HEALTH_CONNECT);
        }
        
        boolean linked = connectionHelper.isLinked();
        // Status 2: the Health Connect provider needs an update
        boolean healthConnectNeedsUpdate = isHealthConnect() && HealthConnectClient.getSdkStatus(activity) == 2;
       
        // Prepare view elements
        prepareRows(activity);
        // buildSignInClient reads requestedRows, which prepareRows has just filled.
        buildSignInClient(activity);
        populateLinkedDevices(activity);
        updateConnectionViews();
        // The linked layout is also shown for any workflow other than OTHER, even with no saved
        // link, unless Health Connect needs an update. For example, NEW_PERMISSIONS_REQUIRED shows
        // the connected buttons straight away.
        setConnectedView(activity, (linked || sourceWorkflow != HealthLinksActivity.SourceWorkflow.OTHER) && !healthConnectNeedsUpdate);
        updateHelpText();

        // Every workflow except onboarding resets itself to OTHER before acting, so later link
        // handling treats the screen as a normal visit.
        switch (sourceWorkflow) {
            case HEALTH_CONNECT_ONBOARDING:
                // An existing link is removed and relinked through startLink, which reconnects
                // once the old link is cleared.
                if (linked) {
                    startLink(activity);
                    break;
                }
                // With no link, the stored Google Fit linked user is forgotten and the connect
                // flow starts, now for Health Connect because the source was switched above.
                PreferenceUtils.remove("epic.mychart.android.library.trackmyhealth#KEY_GOOGLE_FIT_LINKED_USER");
                connectAccount(activity);
                break;
            case JOB_SCHEDULER_DISCONNECT:
                // The user chose to replace the existing job, so the linked user key for this
                // source is removed before connecting again.
                sourceWorkflow = HealthLinksActivity.SourceWorkflow.OTHER;
                PreferenceUtils.remove(FlowsheetSourceUtils.getLinkedUserKey(externalSource));
                connectAccount(activity);
                break;
            case NEW_PERMISSIONS_REQUIRED:
                sourceWorkflow = HealthLinksActivity.SourceWorkflow.OTHER;
                reconnectGoogleFit(activity);
                break;
            case REQUEST_BACKGROUND_ACCESS:
                sourceWorkflow = HealthLinksActivity.SourceWorkflow.OTHER;
                // Background access is only asked for on top of an existing link. Connecting first
                // makes sure the permission client and rows are in place.
                if (linked) {
                    connectAccount(activity);
                    showBackgroundDisclosure();
                }
                break;
            default:
                // Plain visit: a saved link is reconnected quietly, and an unlinked screen waits
                // for the user to tap link.
                if (linked) {
                    connectAccount(activity);
                }
                break;
        }
        showContent();
    }

    /**
     * Launches the flow for connecting an account with the currently-set source, per external source. 
     * @param activity The activity hosting the calling fragment
     */
    private void connectAccount(Activity activity) {
        // Health Connect: an install or update prompt, or a permission request, depending on the
        // SDK status. Any other status does nothing.
        if (isHealthConnect()) {
            HealthConnectUtils.HealthConnectSdkStatus status = HealthConnectUtils.getSdkStatus(activity);
            switch (status) {
                case UNINSTALLED:
                case UPDATE_REQUIRED:
                    showInstallPrompt(activity, status);
                    break;
                case AVAILABLE:
                    requestPermissions();
                    break;
                default:
                    break;
            }
        } else {
            // Google Fit: a new sign-in starts unless there is a signed-in account, a saved link
            // and a saved refresh token. In that case the existing account is reused with
            // updateJobNow false, so no auth code is exchanged.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            boolean linked = connectionHelper.isLinked();
            boolean hasRefreshToken = !StringUtils.isNullOrWhiteSpace(connectionHelper.getRefreshToken());

            if (account == null || !linked || !hasRefreshToken) {
                startActivityForResult(googleSignInClient.getSignInIntent(), GOOGLE_FIT_SIGN_IN_REQUEST_CODE);
            } else {
                onAccountSignedIn(activity, account, false);
            }
        }
    }

    /**
     * Removes the existing connection and links the account again
     *
     * @param activity The activity hosting this fragment
     */
    private void startLink(Activity activity) {
        // The linked source is captured before unlink so the same source is relinked afterwards.
        FlowsheetReadingExternalSource linkedSource = connectionHelper.getExternalSource();
        connectionHelper.unlink();
        // Reconnect the account once the existing connection is removed
        awaitingLink = true;
        // For Google Fit this revokes access first. Either way it ends in linkSource, which sees
        // awaitingLink and reconnects.
        linkWithSource(activity, linkedSource);
    }

    /**
     * Reads the isLinked field set by setConnectedView, not the saved settings.
     */
    private void updateHelpText() {
        if (isLinked) {
            helpTextView.setVisibility(View.GONE);
        } else {
            Context context = getContext();
            ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
            // The help text stays as it was when the fragment is detached or no account info is
            // cached.
            if (context == null || info == null) {
                return;
            }
            
            Object[] params = new Object[] { MyChartManager.getApplicationName(getContext()), getSourceName() };
            String helpText = getString(R.string.wp_health_links_help_text, params);
            helpTextView.setText(helpText);
            helpTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the last sync time for the current linked ID. A value of 0 or less counts as never
     * synced and hides the label.
     */
    private void updateLastSyncText() {
        if (getContext() == null) {
            return;
        }
        
        long lastSyncTime = FlowsheetSyncTask.getLastSync(linkedId);
        // Only a positive timestamp is formatted; 0 or less hides the label.
        if (lastSyncTime > 0) {
            Object[] formatParams = new Object[] { DateUtil.formatDate(getContext(), new Date(lastSyncTime), DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME) };
            String lastSyncStr = getString(R.string.wp_health_links_last_sync_date_time_text, formatParams);
            lastSyncText.setText(lastSyncStr);
            lastSyncText.setVisibility(View.VISIBLE);
        } else {
            lastSyncText.setVisibility(View.GONE);
        }
    }

    /**
     * Only updates rows that have a bound subtitle and a positive reading time. A row with no
     * reading keeps its current text.
     */
    private void updateRowReadingDates() {
        // Early return if detached
        if (getContext() == null) {
            return;
        }
        
        // Uses the same mapped row types as bindDataTypeRows, so the map lookups use matching
        // keys.
        for (int syncableRow : getSyncedRowTypes()) {
            TextView readingDate = (TextView) dataTypeSubtitles.get(syncableRow);
            if (readingDate != null) {
                long latestReading = FlowsheetSyncTask.getLastReading(linkedId, syncableRow);
                if (latestReading > 0) {
                    Object[] formatParams = new Object[] { DateUtil.formatDate(getContext(), new Date(latestReading), DateUtil.DateFormatType.MEDIUM_DATE_AND_TIME) };
                    String readingText = getString(R.string.wp_health_links_enabled_row_text_latest_reading_date_time, formatParams);
                    readingDate.setText(readingText);
                }
            }
        }
    }

    private void refreshRowDetails() {
        updateRowReadingDates();
        updateLastSyncText();
    }
    
    /**
     * Switches the shared layout between the Health Connect and Google Fit presentations of the
     * current source, including the header and source name.
     */
    private void updateConnectionViews() {
        String sourceName = getSourceName();
        syncSourceText.setText(sourceName);
        availableRowsHeader.setText(getString(R.string.wp_health_links_enabled_rows_header, sourceName));
        if (isHealthConnect()) {
            connectedButtonSet.setVisibility(View.VISIBLE);
            googleFitContainer.setVisibility(View.GONE);
            deviceImage.setImageResource(R.drawable.wp_health_connect_device);
            checkPermissionsHelpText.setVisibility(View.VISIBLE);
            onboardingBanner.setVisibility(View.GONE);
        } else {
            googleFitContainer.setVisibility(View.VISIBLE);
            connectedButtonSet.setVisibility(View.GONE);
            deviceImage.setImageResource(R.drawable.wp_gft_device);
            checkPermissionsHelpText.setVisibility(View.GONE);

            // Show the onboarding banner when Health Connect is available
            ExternalAccountInfo healthConnectInfo = ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.HEALTH_CONNECT);
            // Google Fit users see the onboarding banner once the Health Connect info has loaded.
            if (healthConnectInfo != null && healthConnectInfo.isLoaded()) {
                onboardingBanner.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Disconnecting uses the same path as relinking, but awaitingLink is false, so it ends with
     * the source recorded as unlinked.
     */
    private void disconnectAccount(Activity activity) {
        linkWithSource(activity, externalSource);
    }

    /**
     * Disables permissions for the user's Google account
     * @param activity The activity containing this fragment
     */
    private void revokeGoogleAccess(Activity activity) {
        // Success, no exception, or SIGN_IN_REQUIRED (already signed out) all count as revoked and
        // lead to the unlinked state. Any other failure only makes the content visible again.
        googleSignInClient.revokeAccess().addOnCompleteListener(activity, task -> {
            ApiException ex = (ApiException) task.getException();
            if (task.isSuccessful() || ex == null || ex.getStatus().getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                // Clear credentials and saved user state
                clearAccountState();
                linkSource(activity, FlowsheetReadingExternalSource.GOOGLE_FIT);
            } else {
                // On failure, set the view back to being visible
                contentRoot.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Package-private so DialogCallbackListener can call it. It does nothing unless a link is
     * saved.
     */
    final void reconnectGoogleFit(Activity activity) {
        if (!connectionHelper.isLinked()) {
            return;
        }
        
        // Save the granted scopes
        if (grantedScopes.isEmpty()) {
            // Captured only when the set is empty, so onAccountSignedIn can tell which scopes are
            // new after the fresh sign-in.
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
            if (account != null) {
                grantedScopes.addAll(account.getGrantedScopes());
            }
        }
        
        // Revoke access so that the sign-in asks for the permissions again
        googleSignInClient.revokeAccess().addOnCompleteListener(activity, task -> {
            // Clear state and relink account to prompt for permissions
            clearAccountState();
            // Keeping the linked ID across unlink lets applyLinkState reuse it on relink instead
            // of requesting a new one from the server.
            linkedId = connectionHelper.getLinkedId();
            connectionHelper.unlink();
            // With access revoked and the saved link removed, connectAccount takes the sign-in
            // branch, and that sign-in asks for the scopes again.
            connectAccount(activity);
        });
    }

    private void onSignInResult(Activity activity, Task<GoogleSignInAccount> task) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled. The error is
            // reported and Google Fit is shown unlinked, so the link button is offered again.
            GoogleSignInAccount account = (GoogleSignInAccount) task.getResult(ApiException.class);
            onAccountSignedIn(activity, account, true);
        } catch (ApiException e) {
            RowNameFormatter.reportSignInError(activity, orgId, e);
            setLinkState(activity, false, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
        }
    }

    /**
     * updateJobNow is true only for a fresh sign-in, which carries a server auth code to exchange
     * for tokens before the link is applied.
     */
    private void onAccountSignedIn(Activity activity, GoogleSignInAccount account,
                                   boolean updateJobNow) {
        if (account.getAccount() == null) {
            // Activate the Link button again so that the user can try signing in again
            setLinkState(activity, false, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
            return;
        }
        
        // The local set shadows the field. The code below uses this. for the earlier snapshot.
        Set<Scope> grantedScopes = account.getGrantedScopes();
        
        // If the granted scopes were modified, adjust rows to reflect the new values
        if (!this.grantedScopes.isEmpty()) {
            // A snapshot exists only after a reconnect. Disabled rows whose scope was missing
            // before but is granted now move to enabled. For example, a row disabled because its
            // scope was denied, then granted on reconnect, becomes enabled.
            Set scopesToAdd = new HashSet<>();
            for (Integer syncableRow : (Set<Integer>) disabledRows) {
                GoogleFitScope scope = GoogleFitTypes.getScope(syncableRow);
                if (scope == null) {
                    continue;
                }
                
                Scope googleScope = scope.getScope();
                if (!this.grantedScopes.contains(googleScope) && grantedScopes.contains(googleScope)) {
                    scopesToAdd.add(syncableRow);
                }
            }
            for (Integer syncableRow : (Set<Integer>) scopesToAdd) {
                enabledRows.add(syncableRow);
                disabledRows.remove(syncableRow);
            }
            // Cleared so the fresh grant below fully replaces the old snapshot.
            this.grantedScopes.clear();
        }
        
        // Now that old permissions have been added, set the new permissions and disable any ungranted scopes
        this.grantedScopes.addAll(grantedScopes);
        // Every enabled row must be backed by a granted scope. Rows with no scope mapping, or
        // whose scope was not granted, move to disabled.
        Set scopesToRemove = new HashSet<>();
        for (Integer syncableRow : (Set<Integer>) enabledRows) {
            GoogleFitScope scope = GoogleFitTypes.getScope(syncableRow);
            if (scope == null) {
                scopesToRemove.add(syncableRow);
            } else if (!this.grantedScopes.contains(scope.getScope())) {
                scopesToRemove.add(syncableRow);
            }
        }
        for (Integer syncableRow : (Set<Integer>) scopesToRemove) {
            enabledRows.remove(syncableRow);
            disabledRows.add(syncableRow);
        }
        // Only switches bound for Google Fit rows are updated to match enabledRows.
        refreshSwitches();

        // Set the local account email to update the view
        accountEmail = account.getEmail();
        
        // Request an access token and refresh token from the server auth code
        String authCode = account.getServerAuthCode();
        // Without a fresh auth code, the link is applied with the saved tokens and the job is not
        // rescheduled here.
        if (updateJobNow && !StringUtils.isNullOrWhiteSpace(authCode)) {
            HealthDataUploader.exchangeAuthCode(activity, orgId, clientId, clientSecret, authCode, new HealthDataUploader.TokenCallback() {
                @Override
                public void onTokensReceived(TokenRecord result) {
                    // The refresh token comes from the record's prefix, the access token from its
                    // value and the expiry from its timestamp. The link is applied only after they
                    // are stored.
                    refreshToken = result.getPrefix();
                    accessToken = result.getValue();
                    tokenExpiry = result.getTimestamp();
                    
                    setLinkState(activity, true, true, FlowsheetReadingExternalSource.GOOGLE_FIT);
                }

                @Override
                public void onFailed() {
                    // Close the activity on failure and display an error
                    DialogUtil.showResourceAlert(getContext(), 0, R.string.wp_generic_servererror, 0, new DialogUtil.AlertDialogListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            activity.finish();
                        }

                        @Override
                        public void onButtonClicked(DialogInterface dialog, int which) { }
                    });
                }
            });
        } else {
            // The reused account links with updateJobNow false. applyLinkState still schedules the
            // job if it has to create a new linked ID.
            setLinkState(activity, true, false, FlowsheetReadingExternalSource.GOOGLE_FIT);
        }
    }

    /**
     * Google Fit must revoke its access before the unlinked state is applied. Other sources go
     * straight to linkSource.
     */
    private void linkWithSource(Activity activity, FlowsheetReadingExternalSource source) {
        if (source == FlowsheetReadingExternalSource.GOOGLE_FIT) {
            revokeGoogleAccess(activity);
        } else {
            linkSource(activity, source);
        }
    }

    /**
     * Always records the source as unlinked first. If startLink is waiting, the flag is cleared
     * and a new connection starts.
     */
    private void linkSource(Activity activity, FlowsheetReadingExternalSource source) {
        setLinkState(activity, false, false, source);
        if (awaitingLink) {
            awaitingLink = false;
            connectAccount(activity);
        }
    }

    /**
     * Sets each bound switch from enabledRows, for example after onAccountSignedIn moves rows
     * between the sets.
     */
    private void refreshSwitches() {
        for (Integer rowType : (Set<Integer>) dataTypeSwitches.keySet()) {
            SwitchCompat dataTypeSwitch = (SwitchCompat) dataTypeSwitches.get(rowType);
            if (dataTypeSwitch != null) {
                dataTypeSwitch.setChecked(enabledRows.contains(rowType));
            }
        }
    }

    /**
     * A grouped row switches the fixed default group together, while any other row moves alone
     * between the two sets. Either way the background job is rescheduled.
     */
    private void enableRow(int rowType) {
        if (FlowsheetSourceUtils.isGroupedRow(rowType)) {
            enableDefaultRows();
        } else {
            enabledRows.add(rowType);
            disabledRows.remove(rowType);
        }
        onDataChanged();
    }

    private void disableRow(int rowType) {
        if (FlowsheetSourceUtils.isGroupedRow(rowType)) {
            disableDefaultRows();
        } else {
            enabledRows.remove(rowType);
            disabledRows.add(rowType);
        }
        onDataChanged();
    }

    /**
     * Each grouped row is added to one set and removed from the other, so the sets stay disjoint.
     */
    private void enableDefaultRows() {
        enabledRows.add(32007);
        enabledRows.add(32008);
        enabledRows.add(32105);
        disabledRows.remove(32007);
        disabledRows.remove(32008);
        disabledRows.remove(32105);
    }

    /**
     * Mirror of enableDefaultRows: the same group moves to disabled.
     */
    private void disableDefaultRows() {
        enabledRows.remove(32007);
        enabledRows.remove(32008);
        enabledRows.remove(32105);
        disabledRows.add(32007);
        disabledRows.add(32008);
        disabledRows.add(32105);
    }

    private enum PostLinkingAlertType { NONE, FIRST_LINK, HEALTH_CONNECT_ONBOARDING }

    /**
     * Shows the message picked by resolvePostLinkingAlert. FIRST_LINK for Health Connect waits
     * until background access is GRANTED, and is otherwise dropped because the value is cleared
     * below.
     */
    private void showPostLinkingAlert() {
        switch (postLinkingAlert) {
            case FIRST_LINK:
                // For Health Connect, only show once background access has been granted
                if (!isHealthConnect() || HealthConnectUtils.getBackgroundAccessStatus() ==
                        IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED) {
                    String alertMessage = getString(R.string.wp_health_links_sync_enabled,
                            getString(R.string.wp_health_links_data_switch_text),
                            getSourceName());
                    DialogUtil.showMessage(getContext(), alertMessage);
                }
                break;
            case HEALTH_CONNECT_ONBOARDING:
                String alertMessage = getString(R.string.wp_health_connect_app_permissions_google_fit_message);
                DialogUtil.showMessage(getContext(), alertMessage);
                break;
            case NONE:
                break;
        }

        // Always clear the alert to prevent events out of order
        postLinkingAlert = PostLinkingAlertType.NONE;
    }

    /**
     * Warns that readings will not arrive in the background. Dismissing the warning continues to
     * the post-linking alert, so the two do not appear together.
     */
    private void showBackgroundPermissionDenied() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        Object[] params = new Object[]{MyChartManager.getApplicationName(activity),
                getString(R.string.wp_health_connect_name),
                getString(R.string.wp_launch_health_connect_button)};
        String message = getString(R.string.wp_health_links_background_access_permission_denied_message, params);

        DialogUtil.showAlert(activity,
                getString(R.string.wp_health_links_background_access_permission_denied_title),
                message,
                null,
                new DialogUtil.AlertDialogListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showPostLinkingAlert();
            }

            @Override
            public void onButtonClicked(DialogInterface dialog, int which) {}
        });
    }

    /**
     * Shows the disclosure before the system background permission request. Accepting starts that
     * request, whose result lands in backgroundCallback. Dismissing records the decline, flags the
     * change for the activity and shows the post-linking alert.
     */
    private void showBackgroundDisclosure() {
        // Declare that we are prompting the user
        AuditUtil.logFeatureUse(AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PD_SHOWN);
        // Show the background access prominent disclosure
        PermissionUtil.showProminentDisclosures(requireActivity(), PermissionProminentDisclosure.READ_HEALTH_DATA_IN_BACKGROUND.getPermissions(),
                false,
                new IOnProminentDisclosuresCompleted() {
            @Override
            public void onCompleted() {
                // The request reuses the client that requestPermissions created, and the
                // background launcher and callback set up in onCreate.
                AuditUtil.logFeatureUse(AuditUtil.FeatureTrackingMetric.HEALTH_CONNECT_BACKGROUND_ACCESS_PD_ACCEPTED);
                // Request the background access permission
                HealthConnectUtils.requestBackgroundPermission(healthConnectClient, HealthLinksFragment.this, backgroundLauncher, backgroundCallback);
            }

            @Override
            public void onDismissed() {
                // Audit log the denial
                AuditLog.log(new AuditEntry(
                        AuditUtil.LogType.PatientEnteredFlowsheet,
                        AuditUtil.CommandActionType.Put,
                        "Declined Health Connect background access prominent disclosure"));
                HealthConnectUtils.setBackgroundAccessStatus(IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PROMINENT_DISCLOSURE_DECLINED);

                HealthLinksActivity activity = (HealthLinksActivity) getActivity();
                if (activity != null) {
                    activity.setBackgroundAccessChanged(true);
                }

                // Show the post-linking alert
                showPostLinkingAlert();
            }
        });
    }

    /**
     * Onboarding takes priority and is used up here by resetting the workflow. Otherwise
     * isFirstTimePrompt, which also updates its preference, decides FIRST_LINK. If neither
     * applies, the current value stays.
     */
    private void resolvePostLinkingAlert() {
        // Check if it is the first prompt or if health connect onboarding is to be shown
        if (sourceWorkflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
            sourceWorkflow = HealthLinksActivity.SourceWorkflow.OTHER;
            postLinkingAlert = PostLinkingAlertType.HEALTH_CONNECT_ONBOARDING;
        } else if (isFirstTimePrompt()) {
            postLinkingAlert = PostLinkingAlertType.FIRST_LINK;
        }
    }

    /**
     * Loads the row sets before binding, because binding reads enabledRows for the switch states.
     */
    private void prepareRows(Activity activity) {
        loadSelectedRows();
        bindDataTypeRows(activity);
    }

    private void requestPermissions() {
        // Create the health connect client if needed
        if (healthConnectClient == null) {
            try {
                // If the client cannot be created, the request stops quietly and no dialog is
                // shown.
                healthConnectClient = HealthConnectClient.getOrCreate(requireContext());
            } catch (Exception e) {
                return;
            }
        }

        // Only undecided rows are passed. For example, requested {A, B, C} with A enabled and C
        // disabled sends just {B}.
        Set<Integer> notSet = new HashSet<>();
        for (Integer rowType : (Set<Integer>) requestedRows) {
            if (!enabledRows.contains(rowType) && !disabledRows.contains(rowType)) {
                notSet.add(rowType);
            }
        }
        HealthConnectUtils.requestPermissions(notSet, healthConnectClient, this, permissionLauncher, permissionCallback);
    }

    /**
     * Checks what follow-up action to take for a successful permission grant
     */
    private void handlePermissionResult() {
        // Show the post linking alert or request the prominent disclosure
        if (HealthConnectUtils.isBackgroundAccessNotRequired()) {
            // When the platform does not need a separate background permission, linking goes
            // straight to the alert.
            showPostLinkingAlert();
            return;
        }

        // The stored status decides the next step after a successful grant.
        switch (HealthConnectUtils.getBackgroundAccessStatus()) {
            case GRANTED:
                showPostLinkingAlert();
                break;
            case PERMISSION_DECLINED:
                showBackgroundPermissionDenied();
                break;
            default:
            // Any other status, including an earlier declined disclosure, shows the disclosure
            // again.
            case PROMINENT_DISCLOSURE_DECLINED:
            case UNKNOWN:
                showBackgroundDisclosure();
                break;
        }
    }

    /**
     * check is true, so undecided rows whose permission is missing become disabled. updateJobNow
     * is false; if a linked ID still has to be created, its success handler schedules the job.
     */
    private void applyPermissionsAndLink(Set permGranted, Activity activity, boolean showPostLinkingAlert) {
        applyPermissions(permGranted, true);

        // Also link the device
        applyLinkState(activity, true, false, FlowsheetReadingExternalSource.HEALTH_CONNECT, showPostLinkingAlert);
    }

    /**
     * Fills the refresh token and linked ID from saved settings when this instance has none yet,
     * so the job bundle built next is complete.
     */
    private void onDataChanged() {
        // Update the refresh token if Google Fit
        if (!isHealthConnect() && StringUtils.isNullOrWhiteSpace(refreshToken)) {
            refreshToken = connectionHelper.getRefreshToken();
        }
        if (StringUtils.isNullOrWhiteSpace(linkedId)) {
            linkedId = connectionHelper.getLinkedId();
        }
        updateBackgroundJob();
    }

    /**
     * Adds a removable cell for each other device linked to the account. It does nothing when
     * there is no account info or the list is empty.
     */
    private void populateLinkedDevices(final Activity activity) {
        ExternalAccountInfo info = ExternalAccountInfo.forSource(externalSource);
        if (info == null) {
            return;
        }

        List connectedDevices = info.getLinkedDevices();

        if (connectedDevices.isEmpty()) {
            return;
        }

        linkedDevicesRoot.setVisibility(View.VISIBLE);

        LayoutInflater inflater = activity.getLayoutInflater();
        // Walks the list from the end, so the cells appear in reverse list order.
        for (int i = connectedDevices.size() - 1; i >= 0; --i) {
            // Set the data for the current device
            LinkedDevice device = (LinkedDevice) connectedDevices.get(i);
            LinearLayout deviceView = (LinearLayout) inflater.inflate(R.layout.wp_health_links_device_cell,
                    linkedDevicesRoot, false);
            ImageView deviceImage = deviceView.findViewById(R.id.wp_health_links_device_image);
            // Non-Android devices get a different image and, when one is present, their version as
            // a subtitle.
            if (!device.isAndroid()) {
                deviceImage.setImageResource(R.drawable.wp_health_links_ios_device);
            }
            TextView deviceName = deviceView.findViewById(R.id.wp_health_links_device_title);
            deviceName.setText(device.getName());

            String deviceVersion = device.getVersion();
            if (!device.isAndroid() && !StringUtils.isNullOrWhiteSpace(deviceVersion)) {
                TextView deviceVersionText = deviceView.findViewById(R.id.wp_health_links_device_subtitle);
                deviceVersionText.setText(deviceVersion);
                deviceVersionText.setVisibility(View.VISIBLE);
            }
            
            // Add the click listener for the current device
            ImageButton removeDeviceBtn = deviceView.findViewById(R.id.wp_health_links_unlink_device_button);
            // Asks first. Only a confirmed tap unlinks the device and slides its cell away.
            removeDeviceBtn.setOnClickListener(view -> {
                String title = getString(R.string.wp_health_links_disconnect_other_connection_title);
                String message = getString(R.string.wp_health_links_disconnect_other_connection_message, device.getName());
                String positiveText = getString(R.string.wp_health_links_disconnect_other_connection_positive);
                String negativeText = getString(R.string.wp_health_links_disconnect_other_connection_negative);
                DialogUtil.showConfirmation(getContext(), title, message, positiveText, negativeText,
                        new DialogUtil.ConfirmationDialogListener() {
                    @Override
                    public void onPositiveClicked(DialogInterface dialog, int which) {
                        showLinkedDeviceRemoved(activity, device, deviceView);
                    }

                    @Override
                    public void onNegativeClicked(DialogInterface dialog, int which) {}

                    @Override
                    public void onDismiss(DialogInterface dialog) {}
                });
            });

            // Add the built device layout to the parent container
            linkedDevicesRoot.addView(deviceView);
        }
    }

    /**
     * Returns true only the first time for this user, and only if the older Google Fit screen's
     * flag is still unset. The first key is set to false on that first call, so later calls return
     * false. If the older flag was false, it is removed instead and false is returned.
     */
    private boolean isFirstTimePrompt() {
        String firstTimeKey = PreferenceUtils.getUserPrefix()
                + "epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_SHOW_FIRST_TIME_PROMPT";

        // Show the first time prompt if there was no value set for the user
        if (PreferenceUtils.getBoolean(firstTimeKey, true)) {
            // Written before the second check, so this user never sees the prompt twice through
            // this method.
            PreferenceUtils.putBoolean(firstTimeKey, false);
            
            // Don't show it if the Google Fit screen already showed it
            firstTimeKey = PreferenceUtils.getUserPrefix()
                    + "epic.mychart.android.library.googlefit.GoogleFitLinksFragment#ARG_FIRST_TIME_PROMPT";
            if (PreferenceUtils.getBoolean(firstTimeKey, true)) {
                return true;
            } else {
                // Clear the preference so it can be set again
                PreferenceUtils.remove(firstTimeKey);
            }
        }
        
        return false;
    }
    
    /**
     * Maps each requested row to its record type and read permission, and skips rows with no
     * record type. update records whether any set actually changed, so the job is rescheduled only
     * for real changes on a linked account.
     */
    public void applyPermissions(Set permGranted, boolean check) {
        boolean update = false;
        for (Integer rowType : (Set<Integer>) requestedRows) {
            KClass rowRecord = GoogleFitTypes.getRecordType(rowType);
            if (rowRecord == null) {
                continue;
            }
            // A granted read permission moves the row to enabled. The |= keeps update true once
            // any set has changed.
            if (permGranted.contains(HealthPermission.getReadPermission(rowRecord))) {
                update |= enabledRows.add(rowType);
                update |= disabledRows.remove(rowType);
            } else if (check) {
                // Disable the row only if it was not enabled before
                if (enabledRows.contains(rowType) || !disabledRows.add(rowType)) {
                    continue;
                }
                update = true;
            }
        }
        if (update && connectionHelper.isLinked()) {
            onDataChanged();
        }

        // The background status changes only when this grant includes the background permission
        // (GRANTED), or when an earlier GRANTED is missing from it (PERMISSION_DECLINED).
        // Otherwise the method returns and the status stays as stored.
        IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus bgStatus;
        if (permGranted.contains("android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND")) {
            bgStatus = IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED;
        } else if (HealthConnectUtils.getBackgroundAccessStatus() == IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.GRANTED) {
            bgStatus = IMyChartRefComponentAPI.HealthConnectBackgroundAccessStatus.PERMISSION_DECLINED;
        } else {
            return;
        }

        HealthConnectUtils.setBackgroundAccessStatus(bgStatus);

        HealthLinksActivity activity = (HealthLinksActivity) getActivity();
        if (activity != null) {
            activity.setBackgroundAccessChanged(true);
        }
    }

    /**
     * onCreate reads the workflow string back under the same key.
     */
    public static HealthLinksFragment newInstance(HealthLinksActivity.SourceWorkflow sourceWorkflow) {
        HealthLinksFragment fragment = new HealthLinksFragment();
        Bundle args = new Bundle();
        args.putString("extras_health_links_source_workflow", sourceWorkflow.getValue());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns whether an account was just linked and not synced since
     * @return True if an account was just linked and not synced since
     */
    public boolean isSyncCompleted() {
        return syncCompleted;
    }

    /**
     * Both arrays follow the sets' iteration order, which is unspecified.
     */
    private int[] getEnabledRowsArray() {
        return toIntArray(enabledRows);
    }

    private int[] getDisabledRowsArray() {
        return toIntArray(disabledRows);
    }
    
    /**
     * Returns null rather than an empty array for an empty set. buildSyncBundle checks for null
     * before storing it.
     */
    private int[] toIntArray(Set values) {
        if (values.isEmpty()) {
            return null;
        }
        
        int[] rows = new int[values.size()];
        int index = 0;
        for (Integer rowType : (Set<Integer>) values) {
            rows[index] = rowType;
            ++index;
        }
        return rows;
    }

    private String getEnabledRowsString() {
        return GoogleFitJobScheduler.joinIdCollection((Collection) enabledRows);
    }
    
    /**
     * Without account info for the source no bundle can be built, so the job is left unchanged.
     */
    private void updateBackgroundJob() {
        ExternalAccountInfo accountInfo = ExternalAccountInfo.forSource(externalSource);
        if (accountInfo == null) {
            return;
        }
        connectionHelper.scheduleJob(buildSyncBundle(accountInfo));
    }

    /**
     * Gets an array of ints representing the type of all rows being queried, or an empty array if no rows
     * @return An array of ints representing the type of all rows being queried, or an empty array if no rows
     */
    private int[] getSyncedRowTypes() {
        // The account info's row types are mapped before use. Both a missing and an empty list
        // give an empty array, never null.
        ExternalAccountInfo accountInfo = ExternalAccountInfo.forSource(externalSource);
        if (accountInfo == null) {
            return new int[0];
        }
        
        int[] rows = accountInfo.getRowTypes();
        if (rows == null || rows.length == 0) {
            return new int[0];
        }
        
        return FlowsheetSourceUtils.mapRowTypes(rows);
    }

    /**
     * Builds the Google Sign-In client with the scopes required for the queried data types
     */    
    private void buildSignInClient(Context context) {
        // Scopes are collected in a set, so rows sharing a scope add it once.
        Set scopes = new HashSet<>();

        // requestScopes must include at least one scope, so reduce the array size by one
        // in case one is removed for the top level scope
        for (Integer rowType : (Set<Integer>) requestedRows) {
            GoogleFitScope scope = GoogleFitTypes.getScope(rowType);
            if (scope != null) {
                scopes.add(scope);
            }
        }

        Scope topScope = null;
        // One scope goes first and the rest fill the array. For example, three distinct scopes
        // give a top scope and a two-element array, and none gives an empty array and no
        // requestScopes call.
        Scope[] subScopes = new Scope[Math.max(scopes.size() - 1, 0)];
        int index = 0;
        for (GoogleFitScope fitScope : (Set<GoogleFitScope>) scopes) {
            if (topScope == null) {
                topScope = fitScope.getScope();
            } else {
                subScopes[index] = fitScope.getScope();
                ++index;
            }
        }
        
        // Configure sign-in to request the user's ID, email address, basic
        // profile, and authorization code that can be exchanged for an access
        // token and refresh token on the backend, as well as all granted Google Fit permissions.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(clientId, true); // Used to request refresh token
        // With no Google Fit scope among the rows there is no top scope to request.
        if (topScope != null) {
            builder.requestScopes(topScope, subScopes);
        }
        googleSignInClient = GoogleSignIn.getClient(context, builder.build());
    }

    /**
     * Triggers a sync. If finishActivity is true, the status is shown as a toast and the activity will be closed when the sync completes.
     * @param finishActivity Whether to close the activity when the sync completes.
     */
    public void syncNow(boolean finishActivity) {
        // Results are shown through the activity, so a detached fragment cannot sync.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        // The current server supplies the brand name for messages.
        if (WebServer.current == null) {
            return;
        }

        // A second tap while syncing is ignored. Each callback path below releases the flag.
        if (syncInProgress) {
            return;
        }
        syncInProgress = true;

        // Clears the skip-initial-sync flag that the linked ID success handler sets.
        PreferenceUtils.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", false);

        // Show the progress bar and hide the content
        showSyncing();
        contentRoot.setVisibility(View.INVISIBLE);

        // Update refresh token in case a user switched devices without the GoogleFit connection updating on both devices
        if (!isHealthConnect() && StringUtils.isNullOrWhiteSpace(refreshToken)) {
            refreshToken = connectionHelper.getRefreshToken();
        }
        
        View rootView = getView();
        ExternalAccountInfo accountInfo = ExternalAccountInfo.forSource(externalSource);
        // With no account info the sync is abandoned, and the guard is released so a later tap can
        // try again.
        if (accountInfo == null) {
            syncInProgress = false;
            showContent();
            return;
        }
        
        String brandName = WebServer.current.getMyChartBrandName();

        // The sync task reports through this callback. onDataReady uploads the readings, and
        // onSyncDone covers the cases with nothing to upload.
        FlowsheetSyncTask.SyncCallback syncCallback = new FlowsheetSyncTask.SyncCallback() {
            @Override
            public void onDataReady(final Map queriedRows, final Map exportSummary) {
                // Sync to the server
                String url = MyChartManager.getUrlForWebServices();
                String deviceId = AccountDeviceProvider.getDeviceId();
                // Uploads with the same Wi-Fi preference and enabled row list as the background
                // job. syncInProgress is released only when the upload replies.
                HealthDataUploader.uploadReadings(url, deviceId, linkedId, queriedRows, wifiOnly, getEnabledRowsString(), true, externalSource, response -> {
                    syncInProgress = false;
                    
                    ((HealthLinksActivity) activity).setDataChanged(true);
                    
                    // When finishing, the content stays hidden because the activity is about to
                    // close.
                    if (!finishActivity) {
                        showContent();
                    }
                    
                    // Update the activity result and show the result
                    String appName = MyChartManager.getApplicationName(activity);
                    // The response and export summary become one result, which picks the message
                    // below.
                    FlowsheetReadingsSyncResult syncResult = HealthDataSyncService.processSyncResult(response, exportSummary, linkedId, externalSource);
                    refreshRowDetails();
                    String message;
                    // The reload flag tells the caller to refresh its readings.
                    if (syncResult == FlowsheetReadingsSyncResult.SUCCESS) {
                        resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_RELOAD_READINGS", true);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                        
                        // Show success message
                        Object[] formatParams = { getSourceName(), brandName };
                        message = activity.getString(R.string.wp_health_links_sync_now_message, formatParams);
                        // A toast is used when the activity is closing or the view is gone,
                        // because a snackbar needs a live view.
                        if (finishActivity || rootView == null) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        } else {
                            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
                        }
                    } else {
                        // BAD_VERSION and DISCONNECTED also unlink the source before the message
                        // is shown.
                        switch (syncResult) {
                            case BAD_VERSION:
                                // Disconnect
                                disconnectAccount(activity);
                                message = activity.getString(R.string.wp_background_sync_upgrade_message, appName);
                                break;
                            case DISCONNECTED:
                                // Disconnect
                                disconnectAccount(activity);
                                Object[] formatParams = { getSourceName(), brandName };
                                message = activity.getString(R.string.wp_health_links_disconnected_another_device, formatParams);
                                break;
                            case PARTIAL_SUCCESS:
                                message = activity.getString(R.string.wp_background_sync_partial_success_message, appName);
                                break;
                            case INVALID_DATA:
                                message = activity.getString(R.string.wp_background_sync_invalid_data_message, appName);
                                break;
                            case TIMEOUT:
                                message = activity.getString(R.string.wp_background_sync_network_error_message, appName);
                                break;
                            case FAILURE:
                                message = activity.getString(R.string.wp_background_sync_failure_message, appName);
                                break;
                            default:
                                // Any other result gets an empty message.
                                message = "";
                        }
                        
                        // Show error message
                        if (finishActivity) {
                            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                        } else {
                            DialogUtil.showMessage(activity, message);
                        }
                    }
                    
                    // Any finished sync clears the just-linked marker reported by isSyncCompleted.
                    syncCompleted = false;
                    
                    if (finishActivity) {
                        activity.finish();
                    }
                });
            }

            /**
             * Called when there were no readings to upload or the readings could not be queried
             */
            @Override
            public void onSyncDone(boolean noNewData) {
                // Reached when there was nothing to upload or the readings could not be read.
                // noNewData tells the two apart.
                syncInProgress = false;
                syncCompleted = false;

                if (!finishActivity) {
                    showContent();
                    
                    // Only the no-new-data case refreshes the last sync label.
                    if (noNewData) {
                        updateLastSyncText();
                    }
                }
                
                // Show a snackbar for no new flowsheet readings or the error
                int messageId = noNewData
                        ? R.string.wp_health_links_sync_now_no_new_data_message
                        : R.string.wp_health_links_sync_now_error_message;
                Object[] formatParams = { getSourceName() };
                String message = activity.getString(messageId, formatParams);
                if (!finishActivity && rootView != null) {
                    Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();    
                } else {
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                }
                
                if (finishActivity) {
                    activity.finish();
                }
            }

        };

        // Health Connect reads on the device. Google Fit also needs the refresh token and client
        // credentials.
        if (isHealthConnect()) {
            FlowsheetSyncTask.startHealthConnectSync(activity, orgId, linkedId, accountInfo.getMaxSyncDays(),
                    getEnabledRowsArray(), accountInfo.getRowUnits(), null, syncCallback);
        } else {
            FlowsheetSyncTask.startGoogleFitSync(activity, orgId, linkedId, refreshToken, clientId,
                    clientSecret, accountInfo.getMaxSyncDays(), getEnabledRowsArray(), accountInfo.getRowUnits(), null, syncCallback);
        }
    }

    /**
     * Packs everything the background job needs into a PersistableBundle, keyed by the job
     * scheduler's key strings.
     */
    private PersistableBundle buildSyncBundle(ExternalAccountInfo accountInfo) {
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#serverurl", MyChartManager.getUrlForWebServices());
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#linkedid", linkedId);
        // Health Connect needs no refresh token, so the key is left out.
        if (!isHealthConnect()) {
            bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#refreshtoken", refreshToken);
        }
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientid", clientId);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#clientsecret", clientSecret);
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#maxsyncdays", accountInfo.getMaxSyncDays());
        int[] fitRows = getEnabledRowsArray();
        if (fitRows != null && fitRows.length > 0) {
            bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#enabledrows", fitRows);
        }
        int[] disabledRows = getDisabledRowsArray();
        if (disabledRows != null && disabledRows.length > 0) {
            bundle.putIntArray("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#disabledrows", disabledRows);
        }
        // wifiOnly is stored as the int 1 or 0.
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wifionly", wifiOnly ? 1 : 0);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#unit", GoogleFitJobScheduler.serializeRowUnits(accountInfo));
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#orgid", orgId);
        bundle.putString("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#wprid", wprId);
        bundle.putInt("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#externalsource", externalSource.getValue());
        return bundle;
    }
    
    /**
     * Resets the account fields to empty strings and a zero expiry, so a later link cannot reuse
     * old tokens.
     */
    private void clearAccountState() {
        accountEmail = "";
        refreshToken = "";
        accessToken = "";
        tokenExpiry = 0;
    }

    /**
     * Shorthand that allows the post-linking alert.
     */
    private void setLinkState(Activity activity, boolean isLinked, boolean updateJobNow,
                              FlowsheetReadingExternalSource toggledSource) {
        applyLinkState(activity, isLinked, updateJobNow, toggledSource, true);
    }

    /**
     * Handles the visibility and UX logic for displaying the account as linked or unlinked
     * 
     * @param activity The activity the calling fragment is attached to
     * @param isLinked Whether the account is now linked
     * @param updateJobNow Whether to update the background job right away
     * @param toggledSource The source type that was just enabled or disabled
     * @param showPostLinkingAlert Shows the post linking alert if enabled and linked
     */
    private void applyLinkState(Activity activity, boolean isLinked, boolean updateJobNow,
                                FlowsheetReadingExternalSource toggledSource, boolean showPostLinkingAlert) {
        // Update the connection buttons
        if (!awaitingLink) {
            // When Google Fit is being unlinked and Health Connect is enabled with its info
            // loaded, the screen switches to Health Connect so the user can link it next.
            boolean googleFitUnlinked = !isLinked && toggledSource == FlowsheetReadingExternalSource.GOOGLE_FIT;
            boolean healthConnectReady = HealthConnectUtils.isHealthConnectEnabled(activity)
                    && ExternalAccountInfo.forSource(FlowsheetReadingExternalSource.HEALTH_CONNECT) != null;
            if (googleFitUnlinked && healthConnectReady) {
                // Switch to Health Connect once Google Fit is unlinked
                publishSource(activity, FlowsheetReadingExternalSource.HEALTH_CONNECT);
                setConnectedView(activity, isLinked);
                updateConnectionViews();
            } else {
                setConnectedView(activity, isLinked);
            }
        }

        // Update the help text
        updateHelpText();
        
        contentRoot.setVisibility(View.VISIBLE);

        // Get account and link information
        ExternalAccountInfo accountInfo = ExternalAccountInfo.forSource(toggledSource);
        // No account info for the toggled source means only the views above change.
        if (accountInfo == null) {
            return;
        }
        // Stores orgId plus wprId when linked and is removed when unlinked. It records which user
        // linked this source.
        String firstTimeKey = FlowsheetSourceUtils.getLinkedUserKey(toggledSource);
        
        // Update view components
        if (isLinked) {
            connectingImage.setImageResource(R.drawable.wp_health_links_arrow);
            if (!StringUtils.isNullOrWhiteSpace(accountEmail)) {
                syncSourceText.setText(accountEmail);
            }
            dataSwitchRoot.setVisibility(View.VISIBLE);
            
            // A confirmed link with a known linked ID only refreshes details and, when asked,
            // reschedules the job. No server request is made in that case.
            if (accountInfo.getLinkStatus().isLinked() && accountInfo.getLinkStatus().isConfirmed()) {
                // Get the saved linked ID
                if (StringUtils.isNullOrWhiteSpace(linkedId)) {
                    linkedId = connectionHelper.getLinkedId();
                }

                if (!StringUtils.isNullOrWhiteSpace(linkedId)) {
                    refreshRowDetails();

                    // Remember which user linked this source
                    PreferenceUtils.putString(firstTimeKey, orgId + wprId);

                    if (updateJobNow) {
                        updateBackgroundJob();
                    }
                    
                    availableRowsRoot.setVisibility(View.VISIBLE);
                    
                    resolvePostLinkingAlert();
                    if (showPostLinkingAlert) {
                        showPostLinkingAlert();
                    }
                }
            }

            // Still no linked ID, either none saved or none found, so a new one is requested. The
            // rest of linking runs in its success handler.
            if (StringUtils.isNullOrWhiteSpace(linkedId)) {
                // Hide rows until request has completed
                availableRowsRoot.setVisibility(View.INVISIBLE);
                
                // Request a linked ID if none is saved
                HealthDataUploader.createLinkedId(toggledSource, new HealthDataUploader.UploadCallback() {
                    @Override
                    public void onFailed(PhonebookError error) {
                        availableRowsRoot.setVisibility(View.VISIBLE);
                        onWebServiceTaskFailed(error, true);
                    }

                    @Override
                    public void onSucceeded(String newLinkedId) {
                        // Set the new linked ID and start the background task
                        linkedId = newLinkedId;
                        
                        ((HealthLinksActivity) activity).setDataChanged(true);
                        // Reading dates and the last sync label now use the new linked ID.
                        refreshRowDetails();
                        
                        // Skip the initial background sync
                        PreferenceUtils.putBoolean("epic.mychart.android.library.googlefit.GoogleFitJobScheduler#skipinitialsync", true);
                        
                        // Remember which user linked this source
                        PreferenceUtils.putString(firstTimeKey, orgId + wprId);

                        // Update the account information
                        accountInfo.getLinkStatus().setLinked(true);
                        accountInfo.getLinkStatus().setConfirmed(true);

                        // Report the new connection to the caller
                        resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", 1);
                        activity.setResult(Activity.RESULT_OK, resultIntent);

                        // Marks a link that has not synced yet. It is reported by isSyncCompleted
                        // and cleared by syncNow's callbacks.
                        syncCompleted = true;
                        // Saving the access token is wrapped so a failure only reports an error
                        // and linking still finishes.
                        try {
                            if (!StringUtils.isNullOrWhiteSpace(accessToken)) {
                                HealthDataUploader.saveAccessToken(linkedId, accessToken, tokenExpiry);
                            }
                        } catch (Exception e) {
                            Optional.ofNullable(getContext())
                                    .ifPresent(RowNameFormatter::reportTokenError);
                        }

                        // Create the background task now that the linked ID is available
                        updateBackgroundJob();
                        
                        // Show the rows
                        availableRowsRoot.setVisibility(View.VISIBLE);
                        
                        // Show the post-linking alert
                        resolvePostLinkingAlert();
                        if (showPostLinkingAlert) {
                            showPostLinkingAlert();
                        }
                    }
                });
            }
        } else {
            // Clear the saved link
            connectionHelper.unlink();
            
            // Forget which user linked this source
            PreferenceUtils.remove(firstTimeKey);
            
            // Prepare the data type settings
            if (sourceWorkflow != HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                // Rows go back to their unlinked defaults, except during onboarding.
                prepareRows(activity);
            }
            
            connectingImage.setImageResource(R.drawable.wp_health_links_arrow_dotted);
            syncSourceText.setText(getSourceName());
            this.dataSwitchRoot.setVisibility(View.GONE);

            if (sourceWorkflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING) {
                // During onboarding, unlink this device without waiting for the result
                linkedId = null;
                // The request carries no callback, so nothing here changes when it finishes.
                HealthDataUploader.unlinkDevice(AccountDeviceProvider.getDeviceId(), toggledSource, (HealthDataUploader.UploadCallback) null);
            } else if (!StringUtils.isNullOrWhiteSpace(linkedId)) {
                // Unlink this device from the linked account
                HealthDataUploader.unlinkDevice(AccountDeviceProvider.getDeviceId(), toggledSource, new HealthDataUploader.UploadCallback() {
                    @Override
                    public void onFailed(PhonebookError error) {
                        onWebServiceTaskFailed(error, true);
                    }

                    @Override
                    public void onSucceeded(String result) {
                        // Clear the linked ID and reset the metadata
                        linkedId = null;
                        
                        ((HealthLinksActivity) activity).setDataChanged(true);
                        
                        // Local link metadata and the result intent change only after the server
                        // confirms the unlink.
                        accountInfo.getLinkStatus().setLinked(false);
                        accountInfo.getLinkStatus().setConfirmed(false);
                       
                        // Update the intent after the disconnect
                        resultIntent.putExtra("epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_CONNECTION_STATUS", -1);
                        activity.setResult(Activity.RESULT_OK, resultIntent);
                    }
                });
            }
            
            // The data type rows are hidden for any unlinked state.
            availableRowsRoot.setVisibility(View.GONE);
        }

        // Rebuilds the menu so the Sync Now item matches the new isLinked.
        activity.invalidateOptionsMenu();
        // Set again at the end, so the caller gets the intent even when no server call was made.
        activity.setResult(Activity.RESULT_OK, resultIntent);
    }

    private void bindDataTypeRows(Activity activity) {
        // Every row view is rebuilt, so the maps are cleared first and keep no views from an
        // earlier binding.
        dataTypeSubtitles.clear();
        dataTypeSwitches.clear();
        availableRows.removeAllViews();

        LayoutInflater inflater = activity.getLayoutInflater();
        for (int rowType : HealthConnectUtils.getSupportedRowTypes(activity, getSyncedRowTypes())) {

            // Setup the row cell
            int imageId = GoogleFitTypes.getImageResource(rowType);
            // Rows without an image resource are not shown and get no map entries.
            if (imageId == 0) {
                continue;
            }

            LinearLayout dataTypeView = (LinearLayout) inflater.inflate(R.layout.wp_health_links_data_type_cell,
                    availableRows, false);
            
            ImageView dataTypeImage = dataTypeView.findViewById(R.id.wp_health_links_data_type_image);
            dataTypeImage.setImageResource(imageId);
            TextView dataTypeTitle = dataTypeView.findViewById(R.id.wp_health_links_data_type_title);
            String rowName = GoogleFitTypes.getRowName(rowType, activity);
            // This row type has its own title string in place of the shared row name.
            if (rowType == 32007) {
                rowName = activity.getString(R.string.wp_trackmyhealth_link_row_name_blood_pressure);
            }
            dataTypeTitle.setText(rowName);
            
            TextView dataTypeSubtitle = dataTypeView.findViewById(R.id.wp_health_links_data_type_subtitle);
            dataTypeSubtitles.put(rowType, dataTypeSubtitle);
            SwitchCompat dataTypeSwitch = dataTypeView.findViewById(R.id.wp_health_links_data_type_switch);
            // Health Connect rows have no switch. Their state comes from permissions applied in
            // the permission callbacks.
            if (isHealthConnect()) {
                dataTypeSwitch.setVisibility(View.GONE);
            } else {
                dataTypeSwitch.setChecked(enabledRows.contains(rowType));
                dataTypeSwitches.put(rowType, dataTypeSwitch);
                // A tap does nothing if the row has no scope or no account is signed in.
                dataTypeView.setOnClickListener(view -> {
                    GoogleFitScope columnScope = GoogleFitTypes.getScope(rowType);
                    if (columnScope == null) {
                        return;
                    }

                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
                    if (account == null) {
                        return;
                    }

                    // Toggle the switch and enable permissions if there are available permissions for it
                    boolean isChecked = dataTypeSwitch.isChecked();
                    // The switch flips before the permission check. If permission is missing,
                    // DialogCallbackListener turns it back off on cancel, or reconnects on
                    // confirm.
                    dataTypeSwitch.setChecked(!isChecked);

                    if (!isChecked) {
                        // Enable the data type if there are permissions for that row
                        if (GoogleSignIn.hasPermissions(account, columnScope.getScope())) {
                            enableRow(rowType);
                        } else {
                            Object[] formatParams = new Object[]{MyChartManager.getApplicationName(activity),
                                    GoogleFitTypes.getRowName(rowType, activity),
                                    WebServer.current.getMyChartBrandName()};
                            String message = activity.getString(R.string.wp_google_fit_missing_permissions_message, formatParams);
                            
                            DialogUtil.showConfirmation(activity, activity.getString(R.string.wp_google_fit_missing_permissions_title), message, null, null,
                                    new DialogCallbackListener(HealthLinksFragment.this, activity, dataTypeSwitch));
                        }
                    } else {
                        disableRow(rowType);
                    }
                });
            }

            // Add the last read date and time to the reading date
            long readDate = FlowsheetSyncTask.getLastReading(linkedId, rowType);
            // A non-positive timestamp leaves the subtitle text as inflated.
            if (readDate > 0) {
                Object[] formatParams = new Object[] { DateUtil.formatDate(activity, new Date(readDate),
                        DateUtil.DateFormatType.DATETIME) };
                String readingText = getString(R.string.wp_health_links_enabled_row_text_latest_reading_date_time,
                        formatParams);
                dataTypeSubtitle.setText(readingText);
            }
            
            // Add the cell
            availableRows.addView(dataTypeView);
        }
    }

    /**
     * Leaves the previous sets as they were when there is no account info or it has no row types.
     */
    private void loadSelectedRows() {
        // Get the row data from the saved values
        ExternalAccountInfo accountInfo = ExternalAccountInfo.forSource(externalSource);
        if (accountInfo == null) {
            return;
        }

        int[] requestedTypes = accountInfo.getRowTypes();
        if (requestedTypes == null || requestedTypes.length == 0) {
            return;
        }

        requestedRows.clear();
        enabledRows.clear();
        disabledRows.clear();

        requestedRows.addAll(Arrays.stream(requestedTypes).boxed().collect(Collectors.toSet()));
        // During onboarding the saved enabled rows are ignored, so Health Connect does not inherit
        // the Google Fit choices.
        int[] enabledRowsArray =   sourceWorkflow == HealthLinksActivity.SourceWorkflow.HEALTH_CONNECT_ONBOARDING ? null : connectionHelper.getEnabledRows();
        int[] disabledRowsArray = connectionHelper.getDisabledRows();

        // Restore the saved row settings when linked
        boolean healthLinked = connectionHelper.isLinked();
        // When linked, a saved disabled row wins. Google Fit enables every other row, while Health
        // Connect enables only rows saved as enabled. For example, Health Connect with rows {A, B,
        // C}, saved enabled {A} and disabled {C} gives enabled {A}, disabled {C}, and B undecided.
        if (healthLinked) {
            for (int rowType : requestedTypes) {
                if (ArrayUtils.contains(disabledRowsArray, rowType)) {
                    disabledRows.add(rowType);
                } else if (!isHealthConnect() || ArrayUtils.contains(enabledRowsArray, rowType)) {
                    enabledRows.add(rowType);
                }
            }
        } else {
            // When not linked, Google Fit enables every row, while Health Connect leaves them all
            // undecided so requestPermissions asks for each one.
            for (int rowType : requestedTypes) {
                if (!isHealthConnect()) {
                    // Enable all rows for Google Fit by default
                    enabledRows.add(rowType);
                }
            }
        }
    }

    /**
     * Button handler for the permissions-denied dialog. It keeps any permissions that were granted
     * without disabling undecided rows, then shows Health Connect as unlinked.
     */
    private static class PermissionsDeniedCallback implements DialogUtil.AlertDialogListener {
        final HealthLinksFragment fragment;
        final Set perms;
        final Activity activity;

        PermissionsDeniedCallback(HealthLinksFragment fragment,
                                  Set perms,
                                  Activity activity) {
            this.fragment = fragment;
            this.perms = perms;
            this.activity = activity;
        }

        @Override
        public void onButtonClicked(DialogInterface dialog, int which) {
            fragment.applyPermissions(perms, false);
            fragment.setLinkState(activity, false, false, FlowsheetReadingExternalSource.HEALTH_CONNECT);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    }

    /**
     * Updates the fragment's views to reflect the given connection status
     * 
     * @param activity The activity the calling fragment is attached to
     * @param isLinked Whether the user is linked
     */
    private void setConnectedView(Activity activity, boolean isLinked) {
        // Stored first, because the menu and help text read this field.
        this.isLinked = isLinked;
        if (isLinked) {
            connectedButtonSet.setVisibility(View.VISIBLE);
            Object[] params = new Object[] { getSourceName() };
            String disconnectText = getString(R.string.wp_health_links_unlink_account_button, params);

            disconnectButton.setText(disconnectText);

            if (isHealthConnect()) {
                linkHealthConnectButton.setVisibility(View.GONE);
                launchHealthConnectButton.setVisibility(View.VISIBLE);
            } else {
                googleFitContainer.setVisibility(View.GONE);
                launchHealthConnectButton.setVisibility(View.GONE);
            }
        } else {
            connectedButtonSet.setVisibility(View.GONE);
            if (isHealthConnect()) {
                String healthConnectText;
                linkHealthConnectButton.setVisibility(View.VISIBLE);
                // The unlinked button text follows the SDK status: install, update, or link. Any
                // other status gives an empty label.
                switch (HealthConnectUtils.getSdkStatus(activity)) {
                    case UNINSTALLED:
                        healthConnectText = getString(R.string.wp_install_health_connect_button);
                        break;
                    case UPDATE_REQUIRED:
                        healthConnectText = getString(R.string.wp_update_health_connect_button);
                        break;
                    case AVAILABLE:
                        Object[] params = new Object[] { getString(R.string.wp_health_connect_name) };
                        healthConnectText = getString(R.string.wp_health_links_link_account_button, params);
                        break;
                    default:
                        healthConnectText = "";
                        break;
                }
                linkHealthConnectButton.setText(healthConnectText);
            } else {
                this.googleFitContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns an empty string when detached, because the source name needs a context.
     */
    private String getSourceName() {
        Context context = getContext();

        // Short circuit if the fragment is not attached
        if (context == null) {
            return "";
        }

        return HealthConnectUtils.getSourceName(context, externalSource);
    }

    private Boolean isHealthConnect() {
        return externalSource == FlowsheetReadingExternalSource.HEALTH_CONNECT;
    }

    private void confirmDisconnectAccount(Activity activity) {
        // The message needs the current server and an active person. Without either, the tap does
        // nothing.
        MyChartPerson person = WPUser.getActivePersonOrNull();
        if (WebServer.current == null || person == null) {
            return;
        }

        Object[] params = new Object[]{
                MyChartManager.getApplicationName(activity),
                getSourceName(),
                person.getFullname(),
                WebServer.current.getOrganizationName()
        };
        String message = getString(R.string.wp_health_links_disconnect_current_account_message, params);

        DialogUtil.showConfirmation(activity, getString(R.string.wp_health_links_disconnect_current_account_title), message,
                getString(R.string.wp_health_links_disconnect_current_account_button),
                getString(R.string.wp_health_links_leave_as_is_button), new DialogUtil.ConfirmationDialogListener() {
            @Override
            public void onPositiveClicked(DialogInterface dialog, int which) {
                disconnectAccount(activity);
            }

            @Override
            public void onDismiss(DialogInterface dialog) {

            }

            @Override
            public void onNegativeClicked(DialogInterface dialog, int which) {

            }
        });
    }

    private void handleExistingConnection(Activity activity) {
        if (WebServer.current == null) {
            return;
        }

        // Ask before replacing a connection that belongs to another account
        MyChartPerson person = WPUser.getActivePersonOrNull();
        // Connects directly unless all three hold: a person is active, nothing is linked here, and
        // a background job is already scheduled. Only then is the user asked before startLink
        // replaces that job's connection.
        if (person == null || connectionHelper.isLinked() || !connectionHelper.isJobScheduled()) {
            connectAccount(activity);
            return;
        }

        String title = getString(R.string.wp_health_links_existing_connection_title);
        String sourceName = getSourceName();

        Object[] formatParams = new Object[] { MyChartManager.getApplicationName(activity),
                sourceName, getString(connectionHelper.getExternalSource() == FlowsheetReadingExternalSource.HEALTH_CONNECT
                        ? R.string.wp_health_connect_name
                        : R.string.wp_google_fit_name), person.getFullname(), WebServer.current.getOrganizationName() };
        String message = getString(R.string.wp_health_links_existing_connection_message, formatParams);
        
        DialogUtil.showConfirmation(activity, title, message,
                getString(R.string.wp_health_links_override_existing_connection_button),
                getString(R.string.wp_health_links_leave_as_is_button), new DialogUtil.ConfirmationDialogListener() {
                    @Override
                    public void onPositiveClicked(DialogInterface dialog, int which) {
                        // Replace the existing connection
                        startLink(activity);
                    }
                    
                    @Override
                    public void onNegativeClicked(DialogInterface dialog, int which) {
                    }

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }

                });
    }

    private void handleExistingJob(Activity activity) {
        // Warn about an existing background sync job before setting up the screen
        if (connectionHelper.isSourceLinked(externalSource)) {
            // Both buttons only record a choice. setUpScreen runs from onDismiss, so it sees
            // whichever workflow or key change was made.
            FlowsheetSourceUtils.showExistingJobDialog(activity,  externalSource, new DialogUtil.ConfirmationDialogListener() {
                @Override
                public void onPositiveClicked(DialogInterface dialog, int which) {
                    // Makes setUpScreen clear the linked user key and connect again.
                    sourceWorkflow = HealthLinksActivity.SourceWorkflow.JOB_SCHEDULER_DISCONNECT;
                }

                @Override
                public void onNegativeClicked(DialogInterface dialog, int which) {
                    // Forget the linked user for this source
                    String sourceKey = FlowsheetSourceUtils.getLinkedUserKey(externalSource);
                    PreferenceUtils.remove(sourceKey);
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    setUpScreen();
                }
            });
        } else {
            setUpScreen();
        }
    }

    /**
     * Asks the user to install or update Health Connect
     */
    private void showInstallPrompt(Activity activity, HealthConnectUtils.HealthConnectSdkStatus status) {
        // Without the current server there is no brand name for the message, so no prompt is
        // shown.
        if (WebServer.current == null) {
            return;
        }

        int messageId;
        switch (status) {
            case UNINSTALLED:
                messageId = R.string.wp_install_health_connect_alert;
                break;
            case UPDATE_REQUIRED:
                messageId = R.string.wp_update_health_connect_alert;
                break;
            default:
                return;
        }

        Object[] params = { WebServer.current.getMyChartBrandName() };
        String message = getString(messageId, params);
        // Cancel records Health Connect as unlinked. Continue opens the install intent, whose
        // return is handled under INSTALL_OR_UPDATE_REQUEST_CODE.
        DialogUtil.showConfirmation(activity, null, message, getString(R.string.wp_generic_continue), getString(R.string.wp_generic_cancel), new DialogUtil.ConfirmationDialogListener() {
            @Override
            public void onNegativeClicked(DialogInterface dialog, int which) {
                linkWithSource(activity,  FlowsheetReadingExternalSource.HEALTH_CONNECT);
            }

            @Override
            public void onPositiveClicked(DialogInterface dialog, int which) {
                startActivityForResult(HealthConnectUtils.getInstallIntent(), INSTALL_OR_UPDATE_REQUEST_CODE);
            }


            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Unlinks another device from the account and slides its cell away.
     * @param activity Hosting activity.
     * @param linkedDevice Device that is being removed.
     * @param deviceView The cell showing the device.
     */
    private void showLinkedDeviceRemoved(Activity activity, LinkedDevice linkedDevice,
                                         LinearLayout deviceView) {
        // Falls back to an empty list when no account info is cached.
        ExternalAccountInfo accountInfo = ExternalAccountInfo.forSource(externalSource);
        List connectedDevices =
                accountInfo != null ? accountInfo.getLinkedDevices() : new ArrayList<>();

        // The unlink request and the slide-out run at the same time. The device list and result
        // intent change only on success, and a failure changes nothing.
        HealthDataUploader.unlinkDevice(linkedDevice.getDeviceId(), externalSource, new HealthDataUploader.UploadCallback() {
            @Override
            public void onFailed(PhonebookError error) { }

            @Override
            public void onSucceeded(String result) {
                connectedDevices.remove(linkedDevice);

                // Update the intent after the disconnect
                resultIntent.putParcelableArrayListExtra(
                        "epic.mychart.android.library.healthlinks.HealthLinksFragment#KEY_OTHER_CONNECTIONS", new ArrayList<>(connectedDevices));
                activity.setResult(Activity.RESULT_OK, resultIntent);

                // Once no devices remain, the header is hidden and the activity is told that the
                // data changed.
                if (connectedDevices.isEmpty()) {
                    linkedDevicesHeader.setVisibility(View.GONE);
                    ((HealthLinksActivity) activity).setDataChanged(true);
                }
            }
        });

        // Animate the device cell to slide to the left
        deviceView.animate()
            .translationXBy(-deviceView.getWidth())
            .setDuration(500)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                // The cell is removed after the 500 ms slide by its own width, whether or not the
                // unlink succeeded.
                @Override
                public void onAnimationEnd(Animator animator) {
                    linkedDevicesRoot.removeView(deviceView);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
    }

    private void showContent() {
        loadingView.setVisibility(View.GONE);
        contentRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Changes the source for this fragment and sends its numeric value in a local broadcast, so
     * local listeners learn about the platform change.
     */
    private void publishSource(Context context, FlowsheetReadingExternalSource connectedSource) {
        externalSource = connectedSource;

        // Broadcast the selected platform
        Intent intent = new Intent("UPDATE_DEVICE_PLATFORM");
        intent.putExtra("devicePlatform", String.valueOf(
                externalSource.getValue()));
        BroadcastManager.sendLocalBroadcast(context, intent);
    }
}
