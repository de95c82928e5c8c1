/*
 * Shows the user's saved list of organizations, lets them add, remove, reorder and pick one, and
 * returns the pick to the login screen as an activity result. On load, stored org ids are resolved
 * through the phonebook loader into servers placed in the stored order; refreshData then binds the
 * list and persists it. The single preferredList field backs the adapter, the persisted store and
 * the saved instance state, so every change goes through addServer or removeServer and then
 * saveAndSetResult. A local broadcast receiver flags phonebook changes and adds or removes the
 * custom server as its status changes, and drag callbacks move adapter rows while edit mode is on.
 */
package epic.mychart.android.library.prelogin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;

import androidx.core.view.MenuItemCompat;

import com.brivitra.patientengagement.authentication.login.activities.LoginActivity;
import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI;
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.custominterfaces.ProviderListListener;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PhonebookError;
import epic.mychart.android.library.customobjects.PhonebookResult;
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader;
import epic.mychart.android.library.utilities.OrgUtils;
import epic.mychart.android.library.utilities.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the Preferred Providers list screen.
 */
public class PreferredProvidersActivity extends PreLoginMyChartActivity implements ProviderListListener {
    /**
     * Shared with the adapter built in setupViews, so it is only mutated in place (cleared, added
     * to, removed from) and never reassigned; the adapter must be notified after each change.
     */
    private final ArrayList preferredList = new ArrayList();

    private static final String AUTO_ADD_EXTRA = "epic.mychart.android.library.prelogin.PreferredProvidersActivity.AutoAdd";

    private ReorderableOrganizationListView listView;
    private View loadingView;
    private ProviderAdapter adapter;
    private MenuItem editMenuItem;
    private int scrollPosition = 0;
    /**
     * Row currently being dragged, updated step by step in onPositionChanged; -1 when no drag has
     * started.
     */
    private int checkedPosition = -1;
    private boolean editMode = false;
    /**
     * Kept across instance-state restores so the organization list opens automatically at most
     * once for this screen, not again after a rotation.
     */
    private boolean isFirstLoad = true;

    /**
     * Set by the phonebook-changed broadcast and read when a request-code 0 result returns;
     * nothing here clears it.
     */
    private boolean phonebookChanged;

    /**
     * The custom server is rebuilt with the same fixed name and credential strings each time, so
     * addServer and removeServer can match the existing entry by org id or equality.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            switch(BroadcastGlobalsKt.unwrapAction(intent)) {
                case "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED":
                    phonebookChanged = true;
                    break;
                case "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_CUSTOM_SERVER_STATUS_CHANGED":
                    WebServer.CustomServerType serverType = WebServer.getCustomServerType();
                    // A missing status extra counts as active.
                    boolean active = intent.getBooleanExtra("IAuthenticationComponentAPI#EXTRA_CUSTOM_SERVER_STATUS", true);
                    WebServer server = WebServer.createCustomServer(PreferredProvidersActivity.this, "Custom Server", "Username", "Password");
                    if(active && serverType == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER){
                        // Inserting at index 0 puts the custom server at the top; addServer does
                        // nothing if an entry with its org id is already present.
                        addServer(server, 0);
                    } else if (!active && serverType == WebServer.CustomServerType.CUSTOM_SERVER_NONE){
                        removeServer(server);
                    }
                    break;
            }
        }
    };

    private IntentFilter createIntentFilter() {
        final ArrayList<String> filters = new ArrayList<>();
        filters.add("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_CUSTOM_SERVER_STATUS_CHANGED");
        filters.add("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED");

        return BroadcastGlobalsKt.intentFilterOf(filters);
    }

    /**
     * Every change ends here, so the store always mirrors the list; the default result is
     * RESULT_CANCELED, which only selectServer replaces with RESULT_OK before finishing.
     */
    private void saveAndSetResult() {
        PreferredProviderStore.savePreferredServers(preferredList);
        setResult(Activity.RESULT_CANCELED, new Intent(this, LoginActivity.class));
    }

    /**
     * Whether the caller asked to open the organization list right away.
     */
    private boolean isAutoAdd() {
        Intent intent = getIntent();
        boolean autoAdd = false;

        if (intent != null && intent.hasExtra(AUTO_ADD_EXTRA)) {
            // Read only when the extra is present; any other intent means no auto add.
            autoAdd = intent.getBooleanExtra(AUTO_ADD_EXTRA, false);
        }

        return autoAdd;
    }

    public static boolean isPhonebookServerMode() {
        // onStart finishes the screen when this is true, so in a branded app it only stays open
        // when the custom server type is the phonebook one.
        return MyChartManager.isBrandedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK;
    }


    /**
     * Loads the phonebook entries and builds respective web servers
     */
    private void loadPhonebookServers(final List orgIds) {
        // The callback can fire more than once, first with a cached result and then with a fresh
        // one, so it appends only entries not already in the list.
        PhonebookLoader.load(this, new PhonebookLoader.PhonebookCallback() {
            @Override
            public void onPhonebookLoaded(PhonebookResult phonebookResult, boolean fromCache, boolean doneLoading) {
                // Once the list holds entries, a later cached result is ignored; fresh results
                // still pass through and are merged below.
                if (preferredList.size() != 0 && fromCache) {
                    // Skip a cached result once the list already has entries
                    return;
                }

                //Capture the requested order of the servers
                int orgCount = orgIds.size();
                // Slots follow orgIds order and servers the phonebook returns but the caller did
                // not request are dropped. Example: orgIds [B, A] and servers [A, B, C] give
                // result [B, A], and C never appears.
                WebServer[] result = new WebServer[orgCount];
                ArrayList<WebServer> servers = (ArrayList<WebServer>) phonebookResult.getServers();
                for (WebServer webServer : servers) {
                    int loadRequestedOrgIdx = orgIds.indexOf(webServer.getOrgId());
                    if (loadRequestedOrgIdx >= 0) {
                        result[loadRequestedOrgIdx] = webServer;
                    }
                }
                // A fixed server goes ahead of the stored organizations in a submitted-app build;
                // otherwise a non-branded app with the custom web server type puts the custom
                // server first.
                if (MyChartManager.isEpicSubmittedApp()) {
                    WebServer epicServer = WebServer.createEpicServer(PreferredProvidersActivity.this);
                    preferredList.add(epicServer);
                }else if (!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER) {
                    WebServer customServer = WebServer.createCustomServer(PreferredProvidersActivity.this, "Custom Server", "Username", "Password");
                    preferredList.add(customServer);
                }

                for (int i = 0; i < orgCount; i++) {
                    WebServer org = result[i];
                    // Slots stay null for ids the phonebook did not return, and contains stops a
                    // second callback from adding the same server twice.
                    if (org != null && !preferredList.contains(org)) {
                        preferredList.add(org);
                    }
                }

                refreshData();
            }

            @Override
            public void onPhonebookError(PhonebookError phonebookError) {
                PreferredProvidersActivity.this.handlePhonebookError(phonebookError);
            }
        });
    }

    /**
     * Out-of-range positions, such as the footer row, are ignored.
     */
    private void removeServerAt(int position) {
        if (position >= 0 && position < preferredList.size()) {
            removeServer((WebServer)preferredList.get(position));
        }
    }

    public void startWebServerListActivity() {
        Intent intent = new Intent(this, WebServerListActivity.class);
        // Request code 1 is the add-organization case handled in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void restoreInstanceState(Bundle state) {
        ArrayList preferredList = state.getParcelableArrayList("PreferredProvidersActivity#preferredList");
        if (preferredList != null) {
            // Refilled in place instead of replaced, because the adapter already holds this list
            // object.
            this.preferredList.clear();
            this.preferredList.addAll(preferredList);
        }
        isFirstLoad =  state.getBoolean("PreferredProvidersActivity#isFirstLoad", true);
    }

    @Override
    public void onPositionChanged(int position) {
        // Each drag step moves the row from the last known position. Example: a drag from 3 to 2
        // calls moveItem(3, 2) and stores 2; a further step to 1 calls moveItem(2, 1).
        if (position != checkedPosition) {
            adapter.moveItem(checkedPosition, position);
            checkedPosition = position;
        }
    }

    @Override
    protected void refreshData() {
        listView.setEditMode(editMode);
        listView.setAdapter(adapter);
        // Positions at or past the adapter count belong to the footer row that opens the
        // organization list; in edit mode, rows are not selectable.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= adapter.getCount()) {
                startWebServerListActivity();
            } else if (!editMode) {
                WebServer org = (WebServer) adapter.getItem(position);
                selectServer(org);
            }
        });
        loadingView.setVisibility(View.GONE);

        listView.setOnDragListener(this);

        // Scrolls to the row addServer last added or found, with a 10-pixel top offset.
        listView.setSelectionFromTop(scrollPosition, 10);

        // Persists the list on each refresh, including right after a phonebook load.
        saveAndSetResult();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                // After a phonebook change the old entries may be stale, so the list is emptied
                // and then rebuilt from no ids or chosen again.
                if (phonebookChanged){
                    preferredList.clear();
                    adapter.notifyDataSetChanged();

                    //Custom server -> reload with an empty id list, otherwise route to webserverlist
                    if(!MyChartManager.isBrandedApp() && WebServer.getCustomServerType() == WebServer.CustomServerType.CUSTOM_SERVER_WEBSERVER)
                        loadPhonebookServers(new ArrayList());
                    else
                        startWebServerListActivity();
                } else if (preferredList.size() == 0) {
                    // An empty list never stays on screen; the organization list opens instead.
                    startWebServerListActivity();
                }

                break;
            case 1: // Add organization case
                if (resultCode == Activity.RESULT_OK) {
                    WebServer org = data.getParcelableExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid");
                    // Appended at the end; selectServer then stores the choice and finishes, so a
                    // newly added organization also becomes the login target.
                    addServer(org, null);
                    selectServer(org);
                    supportInvalidateOptionsMenu();
                } else {
                    //Prevent null pointer case
                    if (preferredList != null && preferredList.size() == 0) {
                        // Backing out of the organization list with nothing saved reopens it.
                        startWebServerListActivity();
                    }
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 1: // removeServer
                // Item ids 1 and 2 match the ones added in onCreateContextMenu.
                removeServerAt(acmi.position);
                // In a branded app with one row left, edit mode is left, which also persists the
                // order.
                if (editMode && MyChartManager.isBrandedApp() && adapter.getCount() == 1) {
                    toggleEditMode(editMenuItem);
                }

                if (preferredList.size() == 0) {
                    startWebServerListActivity();
                }
                return true;

            case 2: // selectServer
                selectServer((WebServer) adapter.getItem(acmi.position));
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerForContextMenu(findViewById(R.id.PreferredProviders_List));

        BroadcastManager.registerLocalReceiver(this, statusReceiver, createIntentFilter());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.PreferredProviders_List) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // Long presses on the footer row get no menu.
            if (acmi.position >= listView.getCount() - listView.getFooterViewsCount())
                return;

            WebServer org = (WebServer) adapter.getItem(acmi.position);

            menu.setHeaderTitle(org.getOrganizationName());

            String orgId = org.getOrgId();
            boolean isPrimaryOrg = false;

            if (MyChartManager.isBrandedApp()) {
                String id = getResources().getString(R.string.Branding_OrganizationID);
                // In a branded app the organization whose id matches the branding id is the
                // primary one and cannot be removed.
                boolean isId = orgId.equals(id);
                isPrimaryOrg = isId;
            }

            // Organizations whose id contains "custom" and the primary one get only the select
            // option.
            if (!orgId.contains("custom") && !isPrimaryOrg)
                menu.add(0, 1, 1, R.string.wp_webserver_remove_from_defaults);

            menu.add(0, 2, 2, R.string.wp_webserver_select);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating only when the edit item is missing keeps repeated calls from adding duplicate
        // items.
        boolean added = menu.findItem(R.id.myc_preferredprovidersmenu_edit) != null;
        if (!added) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.wp_preferred_providers, menu);
            editMenuItem = menu.findItem(R.id.myc_preferredprovidersmenu_edit);
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_prelogin_edit_organization_accessibility_text));
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void onDeleteItem(View v) {

        if (v != null) {
            ViewParent vp = v.getParent();
            if (vp instanceof View) {
                // The delete control sits inside a row, so the row view (its parent) gives the
                // list position.
                int position = listView.getPositionForView((View) vp);

                removeServerAt(position);

                // Same rule as the context-menu removal: in a branded app, one remaining row ends
                // edit mode.
                if (MyChartManager.isBrandedApp() && adapter.getCount() == 1) {
                    toggleEditMode(editMenuItem);
                }

                if (preferredList.size() == 0) {
                    startWebServerListActivity();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        BroadcastManager.unregisterReceiver(this, statusReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.myc_preferredprovidersmenu_add) {
            startWebServerListActivity();
            return true;
        } else if (id == R.id.myc_preferredprovidersmenu_edit) {
            toggleEditMode(item);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Changes made in edit mode are only saved when edit mode ends, so they are saved here in
        // case the activity does not come back.
        if (editMode) {
            saveAndSetResult();
        }
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In a branded app, Edit is hidden when the only row is the primary organization, or when
        // the first list item is null.
        if (MyChartManager.isBrandedApp() && adapter.getCount() == 1 && listView.getCount() > 0) {
            WebServer item3 = (WebServer) listView.getItemAtPosition(0);
            if (item3 == null || item3.getOrgId().equals(getString(R.string.Branding_OrganizationID))) {
                menu.removeItem(R.id.myc_preferredprovidersmenu_edit);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        if (isPhonebookServerMode()) {
            // finish runs before super.onStart, and the lifecycle still continues until the
            // activity is destroyed.
            finish();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (editMode) {
            // Leaving edit mode here saves the order and resets the menu item before the screen is
            // hidden.
            toggleEditMode(editMenuItem);
        }

        super.onStop();
    }

    @Override
    protected boolean restoreRetainedData(Object data) {
        return false;
    }

    @Override
    protected void loadData() {
        List orgIds = PreferredProviderStore.getPreferredOrgIds();
        // With nothing stored on the first load, only the organization list opens and no phonebook
        // load starts.
        if (orgIds.isEmpty() && isFirstLoad) {
            isFirstLoad = false;
            startWebServerListActivity();
        } else {
            // With the auto-add extra on the first load, the organization list opens while the
            // stored organizations load behind it.
            if (isAutoAdd() && isFirstLoad) {
                startWebServerListActivity();
            }
            isFirstLoad = false;
            loadPhonebookServers(orgIds);
        }
    }

    @Override
    protected boolean isDataLoaded() {
        // The screen counts as loaded once the list has at least one entry.
        return !preferredList.isEmpty();
    }

    @Override
    protected boolean isReadyToShow() {
        return false;
    }

    @Override
    protected Object retainData() {
        return null;
    }

    @Override
    protected void setupViews() {
        setContentView(R.layout.wp_preferred_providers);
        listView = (ReorderableOrganizationListView) findViewById(R.id.PreferredProviders_List);
        loadingView = findViewById(R.id.PreferredProviders_Loading);
        View footerView = getLayoutInflater().inflate(R.layout.wp_add_organization_list_item, null, false);
        // The footer is added before setAdapter is called on the list in refreshData; its clicks
        // are caught there by the position check.
        listView.addFooterView(footerView, null, true);
        if (adapter == null) {
            // Created only once, so a second setupViews call keeps the existing adapter bound to
            // preferredList.
            adapter = new ProviderAdapter(this, preferredList, false);
        }
        setTitle(R.string.wp_prelogin_selected_organization_list_title);
    }

    protected int getNavigationId() {
        return 0;
    }

    @Override
    protected boolean usesLocationPermission() {
        return true;
    }

    @Override
    protected void saveInstanceState(Bundle outState) {
        outState.putParcelableArrayList("PreferredProvidersActivity#preferredList", preferredList);
        outState.putBoolean("PreferredProvidersActivity#isFirstLoad", isFirstLoad);
    }

    /**
     * Proceeds to the login screen with the selected org.
     */
    private void selectServer(WebServer org) {
        final String prefOrgIdKey = "PrefOrgId";
        // The stored id is cleared again by removeServer if this organization is later removed.
        PreferenceUtils.putString(prefOrgIdKey, org.getOrgId());

        Intent loginIntent = new Intent(PreferredProvidersActivity.this, LoginActivity.class);
        loginIntent.putExtra("LoginFragment.Extras_Selected_Org_Id", org.getOrgId());
        // Overrides the RESULT_CANCELED set by saveAndSetResult, so the login screen gets the
        // chosen org id.
        setResult(Activity.RESULT_OK, loginIntent);

        finish();
    }

    /**
     * Turns editMode on and off.
     */
    public void toggleEditMode(MenuItem item) {
        editMode = !editMode;

        listView.setEditMode(editMode);
        adapter.setEditMode(editMode);

        // Title and icon go on the item passed in, while the content description always goes on
        // editMenuItem; leaving edit mode persists the reordered list.
        if (!editMode) {
            item.setTitle(R.string.wp_generic_button_title_edit);
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_prelogin_edit_organization_accessibility_text));
            item.setIcon(R.drawable.wp_icon_action_edit);
            saveAndSetResult();
        } else {
            item.setTitle(R.string.wp_generic_button_title_done);
            MenuItemCompat.setContentDescription(editMenuItem, getString(R.string.wp_generic_button_title_done));
            item.setIcon(R.drawable.wp_icon_action_accept);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Checks if the server already exists, if it doesn't, adds the server to the preferred list.
     * @param index Index to add to, can be set to null to append server to the end.
     **/
    private void addServer(WebServer server, Integer index) {
        if(server == null){
            return;
        }
        // determine if this is new
        boolean exists = false;
        for (int i = 0; i < preferredList.size(); i++) {
            WebServer org = (WebServer) preferredList.get(i);
            // Duplicates are found by org id. Example: with list [A, B], adding A sets
            // scrollPosition to 0 and adds nothing, while adding C with a null index sets
            // scrollPosition to 2 and appends it.
            if (org.getOrgId().equals(server.getOrgId())) { // org exists already in the list
                scrollPosition = i;
                exists = true;
                break;
            }
        }
        if (!exists) { // org doesn't exist, add it to the list
            // scrollPosition is the old size even when index places the server somewhere else,
            // such as 0 for the custom server.
            scrollPosition = preferredList.size();
            if(index != null) {
                preferredList.add(index, server);
            }else{
                preferredList.add(server);
            }
            adapter.notifyDataSetChanged();
        }

        // Saved even when nothing was added.
        saveAndSetResult();
    }

    private void removeServer(WebServer server){
        if(server == null) {
            return;
        }

        String orgId = server.getOrgId();

        // Clears remembered-user and saved-username settings for this server before it leaves the
        // list.
        server.deleteRememberUserSetting();
        server.deleteSavedUsername();

        IAuthenticationComponentAPI authenticationComponentAPI = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI.class);
        if (authenticationComponentAPI != null) {
            List<IPEPhonebookEntry> favoritedOrgs = authenticationComponentAPI.getFavoritedOrgs();
            // Counts favorited orgs affiliated with this one; org data is cleared only when there
            // is at most one, so data shared with a remaining affiliate is kept.
            long affiliateCount = favoritedOrgs.stream().filter(phonebookEntry -> StringUtils.areAffiliates(phonebookEntry.getOrgId(), orgId)).count();
            if (affiliateCount <= 1) {
                OrgUtils.clearOrgData(this, orgId);
            }

            // Remove the status token if the server is removed from the list.
            if (authenticationComponentAPI
                    .hasRestrictedAccessToken(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus,
                                              server.getOrgId())) {
                // The prelogin restricted-access status token is removed when one is held for this
                // server's org id.
                authenticationComponentAPI
                        .removeRestrictedAccessTokenFromDevice(IAuthenticationComponentAPI.RestrictedAccessTokenType.PreloginCovidStatus);
            }
        }

        // Removal uses equality with the passed server, not an org-id match as in addServer.
        preferredList.remove(server);

        saveAndSetResult();

        adapter.notifyDataSetChanged();

        // If the removed organization was the stored pick, the stored id is reset to an empty
        // string.
        if (PreferenceUtils.getString("PrefOrgId", "").equals(orgId)) {
            PreferenceUtils.putString("PrefOrgId", "");
        }
    }

    @Override
    public boolean selectPosition(int position) {
        // In a branded app the first row cannot be dragged, keeping the primary organization on
        // top; returning false refuses the drag.
        if (!MyChartManager.isBrandedApp() || position != 0) {
            this.checkedPosition = position;
            adapter.startDrag(position);
            return true;
        }
        return false;
    }

    @Override
    public void onItemsReordered(int fromPosition, int toPosition) {
        // The positions are not used here; the adapter already holds the final order from the
        // onPositionChanged steps.
        adapter.finishDrag();
    }
}
