package com.brivitra.patientengagement.authentication.login.models;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication;
import com.brivitra.patientengagement.authentication.login.fragments.LoginFragment;
import com.brivitra.patientengagement.authentication.login.utilities.IOrganizationUpdateListener;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginHelper;
import com.brivitra.patientengagement.authentication.login.utilities.OrganizationLoginLoader;
import com.brivitra.patientengagement.authentication.models.LoadPhonebookEntriesResponse;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.model.LiveModel;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A LiveModel which contains logic for managing organization data on the Login Screen.
 */
public class LoginLiveModel extends LiveModel implements OnWebServiceCompleteListener<LoadPhonebookEntriesResponse>, IOrganizationUpdateListener {
    public static final String PREF_WEBSERVERS = "Preference_Webservers";

    /**
     * Static, so one auto-start attempt is shared by every LoginLiveModel in the process.
     * markAutoStartLogin sets it and setAutoStartLoginOrgId clears it.
     */
    private static boolean _haveAttemptedAutoStartLogin = false;
    private MutableLiveData<List<OrganizationLogin>> _orgs;
    private String _autoStartLoginOrgId;
    private String _preloginExtensibilityAutoStartOrgId;
    private String _preloginExtensibilityAutoStartLoginMethodUri;
    private boolean _preloginExtensibilityAutoStartLoginMethod;
    private boolean _preloginExtensibilityAutoStartUsernamePassword;
    private boolean _preloginExtensibilityAutoStartBiometrics;
    private boolean _preloginExtensibilityAutoStartPasscode;
    private boolean _autoStartSignUp;
    private boolean _shouldAutoStartOrgSelection;
    private boolean _invalidData = false;
    private WeakReference<IOrganizationUpdateListener> _mainOrgUpdateListener;
    private HashMap<String, List<WeakReference<IOrganizationUpdateListener>>> _orgListeners = new HashMap<>();
    private boolean _suppressAutoStartLogin = false;
    private String _orgIdToWarnUponSwitching;
    private boolean _warnUponSwitching = false;

    public LoginLiveModel(Application application) {
        super(application);
    }

    //Starts loading the orgs from the data provider; results arrive in onWebServiceComplete
    private void loadOrganizations(Context context, IOrganizationLoginModelDataProvider dataProvider) {
        // _orgs must be non-null when this runs, because it is cleared here and filled in the
        // callback.
        if (getLoadingStatus() == LoadingStatus.LOADING) {
            //if we are already loading data, do not try to load it again until notified that the loading is complete
            return;
        }

        setLoadingStatus(LoadingStatus.LOADING);
        _orgs.setValue(null);

        // Status is set to LOADING before this call because the provider may call back at once.
        // DefaultOrganizationLoginProvider reports null at once when there is no hosting
        // application, leaving the status at FAILURE before this returns.
        dataProvider.loadPhonebookEntries(context, this);
    }

    //All the listeners are stored based on the orgId in _orgListeners
    public void addListener(OrganizationLogin login, IOrganizationUpdateListener listener) {
        String orgId = login.getOrgId();
        if (!_orgListeners.containsKey(orgId)) {
            _orgListeners.put(orgId, new ArrayList<>());
        }

        // Listeners are held weakly and cleared entries stay in the list. Adding the same listener
        // twice means it is notified twice.
        _orgListeners.get(orgId).add(new WeakReference<>(listener));
    }


    /**
     * Ensures the org with the given id is in the list of favorite orgs
     *
     * @param context The Context
     * @param login The organization to make sure is in the list of favorite orgs
     */
    public void ensureOrgIsFavorited(Context context, OrganizationLogin login) {
        ensureOrgIsFavorited(context, login.getOrgId());
    }

    /**
     * Makes sure all resources are loaded
     *
     * @param context The Context
     */
    public void ensureOrganizationsAreLoaded(Context context) {
        if (_orgs != null && _orgs.getValue() != null) {
            String languageIsoCode = LocaleUtil.currentPELocale().getLanguage().getCode();
            for (OrganizationLogin login: _orgs.getValue()) {
                login.loadRemoteResources(context, languageIsoCode, this);
            }
        }
    }

    /**
     * Gets the current org ID which will be autoStarted
     */
    public String getAutoStartLoginOrgId() {
        return _autoStartLoginOrgId;
    }

    /**
     * One-shot: returns the URI once after setAutoStartLoginMethodUri, then null until it is set
     * again.
     */
    public String getAutoStartPreloginLoginMethod() {
        String returnVal = null;
        if (_preloginExtensibilityAutoStartLoginMethod){
            returnVal = _preloginExtensibilityAutoStartLoginMethodUri;
            _preloginExtensibilityAutoStartLoginMethod = false;
        }
        return returnVal;
    }

    public List<OrganizationLogin> getFavoritedOrgs(Context context) {
        List<OrganizationLogin> favoritedOrganizations = new ArrayList<>();

        // Before a successful load this yields an empty list.
        if (context != null && getLoadingStatus() == LoadingStatus.SUCCESS && _orgs.getValue() != null) {
            for (OrganizationLogin login : _orgs.getValue()) {
                // A favorite order of -1 marks an org that is not favorited.
                if (OrganizationLoginHelper.Companion.getFavoriteOrder(context, login) != -1) {
                    favoritedOrganizations.add(login);
                }
            }
        }

        if (context != null) {
            // Favorites are sorted by ascending favorite order.
            favoritedOrganizations.sort(Comparator.comparingInt(login -> OrganizationLoginHelper.Companion.getFavoriteOrder(context, login)));
        }

        return favoritedOrganizations;
    }

    public String getOrgIdToWarnUponSwitching() {
        return _orgIdToWarnUponSwitching;
    }

    /**
     * Gets an OrgLogin Object from its identifier.
     *
     * @param orgId The orgId from the login object we are trying to acquire
     * @return The organization login corresponding to the id
     */
    public OrganizationLogin getOrganization(String orgId) {
        if (_orgs != null && _orgs.getValue() != null) {
            for (OrganizationLogin login : _orgs.getValue()) {
                if (StringUtils.isEqual(login.getOrgId(), orgId)) {
                    return login;
                }
            }
        }
        // Returns null both when no orgs are loaded and when no org matches the id.
        return null;
    }

    /**
     * Gets a LiveData list of organizations
     */
    public LiveData<List<OrganizationLogin>> getOrganizations(Context context) {
        return getOrganizations(context, new DefaultOrganizationLoginProvider());
    }

    public String getPreloginExtensibilityAutoStartOrgId() {
        return _preloginExtensibilityAutoStartOrgId;
    }

    /**
     * Gets whether we should not attempt to auto-select any org and wait for selection to occur elsewhere.
     * If you just want the common case of a single app org then consider using {@link #shouldAutoStartLogin(OrganizationLogin)}
     *
     * @return If true then logins will be suppressed
     */
    public Boolean getSuppressAutoStartLogin() {
        return _suppressAutoStartLogin;
    }

    public boolean getWarnUponSwitching() {
        return _warnUponSwitching;
    }

    /**
     * Sets the LiveModel to reload its data next time getOrganizations is called.
     */
    public void invalidateLoginModelOrgs() {
        _invalidData = true;
    }

    /**
     * listens for changes in all organizations and updates value of main listener when changes occur.
     *
     * @param newOrgUpdateListener new listener to notify when orgs are updated
     */
    public void listenForOrgUpdates(IOrganizationUpdateListener newOrgUpdateListener) {
        _mainOrgUpdateListener =  new WeakReference<>(newOrgUpdateListener);
    }

    /**
     * Marks that we have done auto-started the login process so we don't do it again
     */
    public void markAutoStartLogin() {
        _haveAttemptedAutoStartLogin = true;
    }

    /**
     * Signals changes to listeners that something within an organization has changed.
     */
    public void notifyOrgChanged() {
        if (_orgs != null) {
            // Setting the same list again makes LiveData notify observers even though the list
            // itself did not change. Like any setValue, this must run on the main thread.
            _orgs.setValue(_orgs.getValue());
        }
    }

    /**
     * Implementation of IOrganizationUpdateListener that is used to detect any updates in organizations.
     * and notifies the main organization update listener.
     *
     * @param org updated organization.
     */
    @Override
    public void onOrgUpdated(OrganizationLogin org) {
        //update internal listeners
        if (_orgListeners.containsKey(org.getOrgId())) {
            // Per-org listeners are notified before the main listener. Collected references are
            // skipped.
            for (WeakReference<IOrganizationUpdateListener> listener : _orgListeners.get(org.getOrgId())) {
                IOrganizationUpdateListener orgListener = listener.get();
                if (orgListener != null) {
                    orgListener.onOrgUpdated(org);
                }
            }
        }

        if (_mainOrgUpdateListener != null) {
            IOrganizationUpdateListener mainListener = _mainOrgUpdateListener.get();
            if (mainListener != null) {
                mainListener.onOrgUpdated(org);
            }
        }
    }

    /**
     * Notify the LoginLiveModel that the phonebook has changed so it reloads the server list
     */
    public void onPhonebookChanged(Context context) {
        // This is marked before the context check, so the next getOrganizations reloads even when
        // context is null.
        _invalidData = true;
        if (context == null) {
            return;
        }

        SharedPreferences.Editor preferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE).edit();

        IApplicationComponentAPI applicationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI.class);
        boolean isBrandedApp = applicationComponentAPI != null && applicationComponentAPI.isBrandedApp();

        String preferredWebServers = isBrandedApp ? applicationComponentAPI.getBrandedAppOrgId(context) : ""; // For non-branded apps, we leave the Preference_Webservers empty
        // This overwrites the whole preferred list, including any custom server id added by
        // tryAddCustomServer.
        preferences.putString(PREF_WEBSERVERS, preferredWebServers);
        preferences.apply();

        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.handlePreferredOrganizationsChanged();
        }
    }

    /**
     * Sets up the auto login for the given org and whether sign up should auto-start, and favorites the org.
     */
    public void setAutoStartLogin(Context context, String orgID, boolean hasDelay) {
        setAutoStartLoginOrgId(orgID);
        // The hasDelay argument becomes the sign-up auto-start flag consumed by
        // shouldAutoStartSignUp.
        _autoStartSignUp = hasDelay;
        ensureOrgIsFavorited(context, orgID);
    }

    public void setAutoStartLoginMethodUri(String orgId, String uri) {
        // All prelogin setters share this org id, so the last one called decides the org.
        _preloginExtensibilityAutoStartOrgId = orgId;
        _preloginExtensibilityAutoStartLoginMethod = true;
        _preloginExtensibilityAutoStartLoginMethodUri = uri;
    }

    public void setAutoStartLoginOrgId(String orgId) {
        _autoStartLoginOrgId = orgId;
        // Resetting the shared attempt flag lets the new org auto-start even after an earlier
        // attempt.
        _haveAttemptedAutoStartLogin = false;
    }

    /**
     * Sets whether to automatically open the org selection screen.
     */
    public void setAutoStartOrgSelection(boolean shouldAutoStartOrgSelection) {
        _shouldAutoStartOrgSelection = shouldAutoStartOrgSelection;
    }

    public void setOrgIdToWarnUponSwitching(String orgId) {
        _orgIdToWarnUponSwitching = orgId;
    }

    public void setShouldAutoStartPreloginBiometrics(String orgId) {
        _preloginExtensibilityAutoStartOrgId = orgId;
        _preloginExtensibilityAutoStartBiometrics = true;
    }

    public void setShouldAutoStartPreloginPasscode(String orgId) {
        _preloginExtensibilityAutoStartOrgId = orgId;
        _preloginExtensibilityAutoStartPasscode = true;
    }

    public void setShouldAutoStartPreloginUsernamePassword(String orgId) {
        _preloginExtensibilityAutoStartOrgId = orgId;
        _preloginExtensibilityAutoStartUsernamePassword = true;
    }

    /**
     * Sets up whether we should not attempt to auto-select any org and wait for selection to occur elsewhere.
     * If you just want the common case of a single app org then consider using {@link #setAutoStartLogin(Context, String, boolean)}
     *
     * @param suppressLogin If true then logins will be suppressed
     */
    public void setSuppressAutoStartLogin(Boolean suppressLogin) {
        _suppressAutoStartLogin = suppressLogin;
    }

    public void setWarnUponSwitching(boolean isWarningNeeded) {
        _warnUponSwitching = isWarningNeeded;
    }

    public boolean shouldAutoStartLogin(OrganizationLogin org) {
        if (_haveAttemptedAutoStartLogin) {
            return false;
        }

        // One-shot and case-insensitive: a match clears the org id and marks the attempt, so later
        // calls return false until setAutoStartLoginOrgId is called.
        if (!StringUtils.isNullOrWhiteSpace(_autoStartLoginOrgId)
                && org.getOrgId().equalsIgnoreCase(_autoStartLoginOrgId)) {
            _autoStartLoginOrgId = null;
            _haveAttemptedAutoStartLogin = true;
            return true;
        }
        return false;
    }

    public boolean shouldAutoStartOrgSelection() {
        return _shouldAutoStartOrgSelection;
    }

    /**
     * One-shot: true only on the first call after setShouldAutoStartPreloginBiometrics.
     */
    public boolean shouldAutoStartPreloginBiometrics() {
        if (_preloginExtensibilityAutoStartBiometrics) {
            _preloginExtensibilityAutoStartBiometrics = false;
            return true;
        }
        return false;
    }

    public boolean shouldAutoStartPreloginPasscode() {
        if (_preloginExtensibilityAutoStartPasscode) {
            _preloginExtensibilityAutoStartPasscode = false;
            return true;
        }
        return false;
    }

    public boolean shouldAutoStartPreloginUsernamePassword() {
        if (_preloginExtensibilityAutoStartUsernamePassword) {
            _preloginExtensibilityAutoStartUsernamePassword = false;
            return true;
        }
        return false;
    }

    /**
     * Whether sign up should auto-start for the given organization.
     * If true, the auto-start org and the sign up flag are reset.
     */
    public boolean shouldAutoStartSignUp(OrganizationLogin org) {
        if (!_autoStartSignUp) {
            return false;
        }

        // This also clears _autoStartLoginOrgId, as shouldAutoStartLogin does, so whichever of the
        // two matches first uses up the org id. After a matching shouldAutoStartLogin, this
        // returns false even when sign up was requested. This check is case-sensitive, while
        // shouldAutoStartLogin ignores case.
        if (!StringUtils.isNullOrWhiteSpace(_autoStartLoginOrgId)
                && org.getOrgId().equals(_autoStartLoginOrgId)) {
            _autoStartLoginOrgId = null;
            _autoStartSignUp = false;
            return true;
        }
        return false;
    }

    /**
     * Tries to add the custom server to the model
     *
     * @param context application context
     * @param loginFragment the login fragment which will listen for changes
     * @return True if the custom server was added successfully, otherwise false
     */
    public boolean tryAddCustomServer(Context context, LoginFragment loginFragment) {
        if (context == null || loginFragment == null) {
            return false;
        }

        // We either need to be not-empty or finished with loading
        if (getLoadingStatus() == LoadingStatus.LOADING) {
            return false;
        }

        List<OrganizationLogin> orgList = new ArrayList<>();
        // With no list loaded, a new LiveData is created. It has no observers yet, so the fragment
        // is attached here to receive the added server.
        if (_orgs == null || _orgs.getValue() == null) {
            _orgs = new MutableLiveData<>();
            _orgs.observe(loginFragment, loginFragment);
        } else {
            orgList = _orgs.getValue();
        }

        // We need to check if it already exists before we mess with anything
        for (OrganizationLogin org : orgList) {
            // Only one custom server entry is allowed. A second add returns false without touching
            // preferences.
            if (org.getOrgId().equals("CUSTOMSERVERORGID")) {
                return false;
            }
        }

        IAuthenticationComponentHostingApplication auth = IAuthenticationComponentHostingApplication.getInstance();
        if (auth == null) {
            return false;
        }

        // retrieve the custom server phonebook entry from the hosting application
        IPEPhonebookEntry ppEntry = auth.getCustomServerPhonebookEntry(context);
        if (ppEntry == null) {
            return false;
        }
        // When a list already exists, it is the same object held by _orgs, so it is changed in
        // place before setValue below.
        orgList.add(OrganizationLoginLoader.Companion.getOrganizationLoginInstance(context, ppEntry, LocaleUtil.currentPELocale().getLanguage().getCode(), this));

        SharedPreferences prefs = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);

        String added = prefs.getString(LoginLiveModel.PREF_WEBSERVERS, "");
        // The preference holds '^'-separated org ids with the custom server prepended. For
        // example, "ABC" becomes "CUSTOMSERVERORGID^ABC", and an empty value becomes
        // "CUSTOMSERVERORGID^".
        added = "CUSTOMSERVERORGID^" + added;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LoginLiveModel.PREF_WEBSERVERS, added);
        editor.apply();

        // The list now holds at least the custom server, so status is SUCCESS even if the load had
        // failed before.
        setLoadingStatus(LoadingStatus.SUCCESS);
        _orgs.setValue(orgList);

        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.handlePreferredOrganizationsChanged();
        }

        return true;
    }

    /**
     * Tries to remove the custom server from the model
     *
     * @param context application context
     * @return True if the custom server was removed successfully, otherwise false
     */
    public boolean tryRemoveCustomServer(Context context) {
        if (context == null) {
            return false;
        }

        // We either need to be not-empty or finished with loading
        if (getLoadingStatus() == LoadingStatus.LOADING) {
            return false;
        }

        if (_orgs == null || _orgs.getValue() == null) {
            return false;
        }

        // Find the custom server to remove if it even exists
        List<OrganizationLogin> orgList = _orgs.getValue();
        OrganizationLogin customOrg = null;
        for (OrganizationLogin org : orgList) {
            if (org.getOrgId().equals("CUSTOMSERVERORGID")) {
                customOrg = org;
            }
        }

        if (customOrg == null) {
            return false;
        }

        orgList.remove(customOrg);

        SharedPreferences prefs = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);

        String added = prefs.getString(LoginLiveModel.PREF_WEBSERVERS, "");
        // Every occurrence is stripped, so "CUSTOMSERVERORGID^ABC" becomes "ABC".
        added = added.replace("CUSTOMSERVERORGID^", "");

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LoginLiveModel.PREF_WEBSERVERS, added);
        editor.apply();

        // An emptied list is reported as FAILURE, which lets tryToReloadOrganizations fetch the
        // phonebook again.
        if (orgList.size() == 0) {
            setLoadingStatus(LoadingStatus.FAILURE);
        } else {
            setLoadingStatus(LoadingStatus.SUCCESS);
        }
        _orgs.setValue(orgList);

        IMyChartRefComponentAPI myChartRefComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
        if (myChartRefComponentAPI != null) {
            myChartRefComponentAPI.handlePreferredOrganizationsChanged();
        }

        return true;
    }

    public void tryToReloadOrganizations(Context context) {
        // Reloads only after a failure. This does nothing while loading or after success.
        if (getLoadingStatus() == LoadingStatus.FAILURE) {
            loadOrganizations(context, new DefaultOrganizationLoginProvider());
        }
    }

    /**
     * Ensures the org with the given id is in the list of favorite orgs
     *
     * @param context The Context
     * @param orgId The ID of the organization to make sure is in the list of favorite orgs
     */
    private void ensureOrgIsFavorited(Context context, String orgId) {
        OrganizationLoginHelper.Companion.addWebServerToPreferred(context, orgId);
    }

    /**
     * Gets a LiveData list of organizations
     */
    public LiveData<List<OrganizationLogin>> getOrganizations(Context context, IOrganizationLoginModelDataProvider dataProvider) {
        // A new LiveData replaces the old one on invalidation, so callers must call this again to
        // observe reloaded data. If a load is still in flight, loadOrganizations skips starting
        // another, and the pending result lands in the new LiveData because the callback reads the
        // field.
        if (_orgs == null || _invalidData) {
            _orgs = new MutableLiveData<>();
            loadOrganizations(context, dataProvider);

            _invalidData = false;
        }

        return _orgs;
    }

    @Override
    public void onWebServiceComplete(LoadPhonebookEntriesResponse response) {
        Intent broadcastIntent = new Intent("com.brivitra.patientengagement.authentication.broadcast.LoginFragment#ACTION_PHONEBOOK_DATA_LOADED");

        if (response != null) {
            if (response.getCacheSourceChanged()) {
                _orgs.setValue(null); //clearing because we know that the cache source was changed, so we will not erroneously show old data
            }

            // Status is set before the value so observers reading the status on the update see
            // SUCCESS.
            setLoadingStatus(LoadingStatus.SUCCESS);

            // When orgs are already shown and the response only comes from cache, the existing
            // OrganizationLogin objects are kept and only the broadcast is sent. A cache-source
            // change has already cleared the value above, so that case rebuilds.
            if (_orgs.getValue() != null && _orgs.getValue().size() != 0 && response.getRetrievedFromCache()) {
                BroadcastManager.sendLocalBroadcast(getApplication(), broadcastIntent);
                return; //if already have org data, and coming from cache, no need to reload the old data again.
            }

            String languageIsoCode = LocaleUtil.currentPELocale().getLanguage().getCode();
            List<OrganizationLogin> organizations = new ArrayList<>();
            // An empty phonebook still gives SUCCESS, with an empty list.
            for (IPEPhonebookEntry phonebookEntry : response.getPhonebookEntries()) {
                organizations.add(OrganizationLoginLoader.Companion.getOrganizationLoginInstance(getApplication(), phonebookEntry, languageIsoCode, this));
            }
            _orgs.setValue(organizations);

            BroadcastManager.sendLocalBroadcast(getApplication(), broadcastIntent);
        } else {
            // Failure publishes null and sends no broadcast, so the loaded-data broadcast fires
            // only on success.
            setLoadingStatus(LoadingStatus.FAILURE);
            _orgs.setValue(null);
        }
    }

    /**
     * Loads phonebook entries through the hosting application, reporting null if there is none.
     */
    private static class DefaultOrganizationLoginProvider implements IOrganizationLoginModelDataProvider {
        @Override
        public void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> onWebServiceCompleteListener) {
            IAuthenticationComponentHostingApplication auth = IAuthenticationComponentHostingApplication.getInstance();
            if (auth != null) {
                auth.loadPhonebookEntries(context, onWebServiceCompleteListener);
            } else {
                onWebServiceCompleteListener.onWebServiceComplete(null);
            }
        }
    }

    /**
     * The model stays LOADING, and further loads are skipped, until the implementation calls the
     * listener.
     */
    public interface IOrganizationLoginModelDataProvider {
        void loadPhonebookEntries(Context context, OnWebServiceCompleteListener<LoadPhonebookEntriesResponse> onWebServiceCompleteListener);
    }
}
