/*
 * Lets the user pick an organization's web server from a phonebook list and returns the chosen
 * server as the activity result, with RESULT_OK. The user can narrow the list by country, by
 * typing a name, or by the device location. loadData calls loadServers, whose PhonebookLoader
 * callback fills servers; onDataLoaded then builds the US sectioned list and the country list, and
 * picks a country from a known location, a restored selection or the device locale. Location
 * answers arrive through the LocationResultListener callbacks, and geocoding runs on a worker
 * thread that posts its UI changes back with runOnUiThread. The dataReady flag holds back search
 * handling and location resolving until loading ends, and a phonebook-changed broadcast makes
 * onResume clear and reload everything.
 */
package epic.mychart.android.library.prelogin;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.brivitra.patientengagement.core.permissions.PermissionGroup;
import com.brivitra.patientengagement.core.permissions.PermissionUtil;
import com.brivitra.patientengagement.core.utilities.AccessibilityUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.UiUtil;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastGlobalsKt;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.google.android.gms.common.api.ResolvableApiException;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.PreLoginMyChartActivity;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.PhonebookError;
import epic.mychart.android.library.customobjects.PhonebookResult;
import epic.mychart.android.library.location.LocationProvider;
import epic.mychart.android.library.location.interfaces.LocationResultListener;
import epic.mychart.android.library.prelogin.phonebook.PhonebookLoader;
import epic.mychart.android.library.utilities.AuditLog;
import epic.mychart.android.library.utilities.StringUtils2;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An activity for choosing a MyChart organization's web server.
 */
@SuppressWarnings("deprecation")
public class WebServerListActivity extends PreLoginMyChartActivity implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TextWatcher, LocationResultListener {

    /**
     * Set when restoreRetainedData receives a retained server list; with serversLoaded it tells
     * isReadyToShow that the screen can be shown.
     */
    private boolean hasRestoredServers;
    private boolean serversLoaded;
    private EditText searchBox;
    private ListView serverList;
    private ExpandableListView sectionedList;
    private ProviderAdapter serverListAdapter;
    private SectionedServerAdapter sectionedAdapter;
    /**
     * Raw list of WebServer objects from the phonebook, cast back to WebServer wherever it is
     * read; it is cleared and refilled on each load.
     */
    private final ArrayList servers = new ArrayList();
    /**
     * Distinct ISO country codes of the loaded servers, sorted by localized name, with the
     * selected country moved to index 0; the country grid shows them in this order.
     */
    private final ArrayList countries = new ArrayList();
    /**
     * False until onDataLoaded ends; until then onTextChanged ignores typing and
     * onLocationReceived leaves geocoding to onDataLoaded.
     */
    private boolean dataReady;
    private Location lastLocation;
    /**
     * Restored from saved state; if no location is known when loading ends, it makes onDataLoaded
     * show the finding-location dialog instead of selecting the locale country.
     */
    private boolean locationPending;
    /**
     * Set by the filter-by-location menu item or the dialog's location button; it lets a geocoded
     * result overwrite a non-empty search box once, then it is reset.
     */
    protected boolean useLocation;
    /**
     * An empty string means no country is selected.
     */
    private String selectedCountry = "";
    /**
     * Country code from saved state, applied once by onDataLoaded; the saved text "empty" stands
     * for a blank selection.
     */
    private String pendingCountry = "";
    private ImageButton countryButton;
    /**
     * Set by phonebookReceiver and consumed by onResume.
     */
    private boolean phonebookChanged;

    private View noResultsView;
    private LinearLayout errorLayout;
    private LinearLayout dataLayout;

    /**
     * Bundle key for locationPending, shared by saveInstanceState and restoreInstanceState so both
     * use the same entry.
     */
    private static final String stateKey = null;

    /**
     * Only records the change; the reload happens later in onResume.
     */
    private final BroadcastReceiver phonebookReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED".equals(BroadcastGlobalsKt.unwrapAction(intent))) {
                WebServerListActivity.this.phonebookChanged = true;
            }
        }
    };

    /**
     * Handles the result of the location-settings resolution started by onResolutionRequired: on
     * RESULT_OK it asks for the location again, and on any other result it reports the location as
     * unavailable.
     */
    private final ActivityResultLauncher resolutionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) {
                    requestLocation(false);
                } else {
                    onLocationUnavailable();
                }
            });

    /**
     * For a list of countries sorted alphabetically by their country names, as defined by the current locale.
     */
    static class CountryNameComparator implements Comparator {

        private final Collator collator;

        public CountryNameComparator() {
            collator = Collator.getInstance(Locale.getDefault());
            collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
            // Canonical decomposition makes precomposed and combining-accent forms equal;
            // secondary strength keeps accent differences but ignores case.
            collator.setStrength(Collator.SECONDARY);
        }

        /**
         * Compare two strings as the localized country names.
         *
         * @param s1    The first country's ISO country code.
         * @param s2    The second country's ISO country code.
         * @return      Negative if s1 should precede s2, positive if vice versa, 0 if they're the same.
         */
        public int compareCountryNames(String s1, String s2) {

            //We need to sort the string as if it were the localized country name.
            String localizedS1 = new Locale(Locale.getDefault().getLanguage(), s1).getDisplayCountry();
            String localizedS2 = new Locale(Locale.getDefault().getLanguage(), s2).getDisplayCountry();

            // Each code is compared by its country name in the device language, so with an English
            // locale "DE" sorts as "Germany", between "FR" (France) and "GR" (Greece).
            return collator.compare(localizedS1, localizedS2);
        }

        //Cast the inputs and then call compareCountryNames() where all of the work happens.
        @Override
        public int compare(Object o1, Object o2) {
            // A list element that is not a String throws ClassCastException here.
            return compareCountryNames((String)o1, (String)o2);
        }
    }

    /*
     * Select the device locale's country if any server is in it; otherwise select no country.
     */
    private void selectLocaleCountry() {
        // For example, a device set to en_CA with no Canadian server in the list selects "", which
        // shows the no-country help.
        String country = Locale.getDefault().getCountry();

        selectCountry(!countries.contains(country) ? "" : country);
    }

    /**
     * Resolves the last known location to an address and selects its country. In the US, the state is put into the search box.
     */
    private void resolveLocationCountry() {
        // Resolving begins, so the pending flag no longer applies.
        locationPending = false;
        if (!hasLocationPermission()) {
            onLocationUnavailable();
        }

        // With no location, only the status dialog is closed.
        if (lastLocation != null) {
            //Look up the address off the UI thread, then update the UI on it.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // A new single-thread executor is used per call; the shutdown below lets the queued
            // task finish and then ends the thread.
            executor.execute(() -> {
                try {
                    Geocoder geo = new Geocoder(this, Locale.getDefault());
                    // The lookup can block, which is why it runs off the UI thread; it asks for at
                    // most one address.
                    List<Address> addresses = geo.getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);

                    // An empty result makes get(0) throw, and the catch below reports the location
                    // as unavailable.
                    Address address = addresses.get(0);

                    runOnUiThread(() -> {
                        // The box is overwritten only if it is blank or the user asked for
                        // location; otherwise the typed search is kept and only the dialog is
                        // closed.
                        if (StringUtils.isNullOrWhiteSpace(searchBox.getText().toString()) || useLocation) {
                            if (address != null) {
                                searchBox.setText("");

                                //If it's an American location, use the state as the parameter.
                                if (address.getCountryCode().equals("US")) {
                                    String state = address.getAdminArea();

                                    if (!StringUtils2.isNullOrEmpty(state)) {

                                        // An address whose state is "District of Columbia" is
                                        // searched as "Maryland".
                                        if (state.equals("District of Columbia")) {
                                            state = "Maryland";
                                        }

                                        searchBox.setText(state);
                                        // The whole state name is selected so typing replaces it.
                                        searchBox.setSelection(0, state.length());

                                        //Select the country without clearing the search box.
                                        selectedCountry = address.getCountryCode();

                                        // These steps copy selectCountry's reordering but leave
                                        // out its clearSearch call, which would erase the state
                                        // name just written into the box.
                                        countries.remove(selectedCountry);
                                        countries.sort(new CountryNameComparator());
                                        countries.add(0, selectedCountry);

                                        // Setting the text above runs onTextChanged, which shows
                                        // the search icon; this puts the US flag back afterwards.
                                        countryButton.setImageResource(R.drawable.wp_flag_icon_us);
                                    } else {
                                        // With no state name, the plain US selection is used and
                                        // the search box is cleared.
                                        selectCountry("US");
                                    }

                                } else if (countries.contains(address.getCountryCode())) {
                                    // A foreign country is selected only if some server is in it;
                                    // otherwise the device locale decides.
                                    selectCountry(address.getCountryCode());
                                } else {
                                    selectLocaleCountry();
                                }
                            } else {
                                selectLocaleCountry();
                            }

                            // Reset so that later location results fill only a blank search box.
                            useLocation = false;

                            //Remove the "No Results" footer, if it's displayed.
                            serverList.removeFooterView(noResultsView);
                        }

                        // The dialog is closed whether or not the search box was changed.
                        hideStatusDialog();
                    });
                } catch (Exception ignored) {
                    // Any failure in the lookup, such as a geocoder error or an empty result, is
                    // reported on the UI thread.
                    runOnUiThread(this::onLocationUnavailable);
                }
            });
            executor.shutdown();
        } else {
            hideStatusDialog();
        }
    }

    //Check if location permission was granted.
    private boolean hasLocationPermission() {
        return PermissionUtil.hasPermission(this, PermissionGroup.LOCATION);
    }

    /**
     * Hides the flat server list and displays the sectioned list.
     */
    private void showServerList() {
        // Shows the expandable list, which filterByCountry uses for the US.
        serverList.setVisibility(View.GONE);
        sectionedList.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the sectioned list and displays the flat server list.
     */
    private void showSectionedList() {
        // Shows the flat list, which holds other countries and search results.
        sectionedList.setVisibility(View.GONE);
        serverList.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the sectioned US list and sets up both server lists.
     */
    private void populateAdapters() {
        //Group the US servers by their listed categories. Servers with none go under "Other".

        HashMap<String, ArrayList<WebServer>> serverListReduced = new HashMap<>();

        // Only US servers are grouped, and a server with several specialties appears in each
        // group; for example, {"Cardiology", "Pediatrics"} puts it in both.
        for (Object server : servers) {
            WebServer s = (WebServer) server;

            if (s.getCountryCode().equals("US")) {

                String[] specialties = s.getSpecialties();

                if (specialties == null) {
                    specialties = new String[]{"Other"};
                }

                for (String specialty : specialties) {
                    if (!serverListReduced.containsKey(specialty)) {
                        serverListReduced.put(specialty, new ArrayList<>());
                    }

                    // The key was added just above if it was missing, so the lookup is never null
                    // here.
                    Objects.requireNonNull(serverListReduced.get(specialty)).add(s);
                }
            }
        }

        //Hide the loading indicator.
        View progress = findViewById(R.id.wp_WebServers_Loading);
        // The loading view may be absent from the layout, so it is checked first.
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        // US sectioned adapter
        sectionedAdapter = new SectionedServerAdapter(this, serverListReduced);
        // Picking a child returns that server at once and marks the click handled.
        sectionedList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            finishWithServer((WebServer)sectionedAdapter.getChild(groupPosition, childPosition));
            return true;
        });
        // Non-US adapter
        serverList.setOnItemClickListener((adapter, v, position, id) -> {
            // The position indexes the flat adapter; the no-results footer is added as not
            // selectable, so it never reaches this listener.
            finishWithServer((WebServer)serverListAdapter.getItem(position));
        });
        LayoutInflater inflater = getLayoutInflater();
        // Inflated without attaching; updateNoResults adds and removes it as a list footer.
        noResultsView = inflater.inflate(R.layout.wp_no_org_results_found, serverList, false);

        sectionedList.setAdapter(sectionedAdapter);
        serverList.setAdapter(serverListAdapter);
        // The sectioned list stays hidden until filterByCountry selects the US.
        sectionedList.setVisibility(View.GONE);
    }

    /**
     * Loads the server list into the UI and performs any remaining startup tasks.
     */
    private void loadServers() {

        PhonebookLoader.load(this, new PhonebookLoader.PhonebookCallback() {
            @Override
            public void onPhonebookLoaded(PhonebookResult result, boolean useCachedPhonebook, boolean isAsyncCachedPhonebook) {

                // A cached phonebook result is ignored once servers already holds entries, so it
                // cannot replace the list already loaded.
                if (WebServerListActivity.this.servers.size() != 0 && useCachedPhonebook) {
                    return;
                }

                // Cleared first so a repeat callback does not duplicate entries.
                WebServerListActivity.this.servers.clear();

                //In a branded app, replace the branding organization's entry with the app's own server.

                if (MyChartManager.isBrandedApp()) {
                    ArrayList orgs = result.getServers();

                    WebServer brandedWebServer = WebServer.getBrandedWebServer(WebServerListActivity.this);

                    for (Object org : orgs) {

                        WebServer nextServer = (WebServer) org;

                        // An entry whose org ID matches the branding organization ID is replaced
                        // by the app's own server, keeping its place in the list.
                        if (nextServer.getOrgId().equals(WebServerListActivity.this.getString(R.string.Branding_OrganizationID))) {
                            WebServerListActivity.this.servers.add(brandedWebServer);
                        } else {
                            WebServerListActivity.this.servers.add(nextServer);
                        }
                    }
                } else {
                    WebServerListActivity.this.servers.addAll(result.getServers());
                }

                // The flat adapter starts with every server; filterByCountry narrows it later.
                serverListAdapter.setServers((Collection) servers);

                // onDataLoaded sets dataReady, so the requestLocation call below can show the
                // finding-location dialog.
                WebServerListActivity.this.onDataLoaded();
                WebServerListActivity.this.serversLoaded = true;
                requestLocation(true);
            }

            @Override
            public void onPhonebookError(PhonebookError error) {
                // Phonebook failures go to the shared handler, and none of the load flags are set.
                handlePhonebookError(error);
            }
        });
    }

    /**
     * We couldn't load a location. Tell the user and clear the last location.
     */
    private void onLocationUnavailable() {
        // The location is cleared so that onDataLoaded will not resolve it later.
        Toast.makeText(this, R.string.wp_webserver_nolocation, Toast.LENGTH_LONG).show();
        lastLocation = null;
        hideStatusDialog();
    }

    /**
     * The phonebook has changed. Clear data. Last step is to reload the server list.
     */
    private void resetData() {
        // With both flags false, typing is ignored and isReadyToShow is false until the reload
        // ends.
        serversLoaded = false;
        dataReady = false;
        servers.clear();
        countries.clear();

        View progress = findViewById(R.id.wp_WebServers_Loading);

        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        // sectionedList is set only in setupViews, hence the null check.
        if (sectionedList != null) {
            sectionedList.setVisibility(View.GONE);
        }

        loadServers();
    }

    /**
     * If location permission is granted, shows the finding-location dialog once the data is ready and requests the device location.
     */
    private void requestLocation(boolean animate) {
        // Without permission nothing happens: no dialog and no request.
        if (hasLocationPermission()) {
            // The activity is the dialog's cancel and click listener, so cancelling goes to
            // onCancel; before loading ends, no dialog is shown here.
            if (dataReady) {
                showStatusDialog(getString(R.string.wp_webserver_findinglocation), this, true, this);
            }
            // The answer comes back through this activity's LocationResultListener methods.
            LocationProvider.getInstance(this).requestLocation(this, this);
        }
    }

    /**
     * Shows the servers of the given country: the sectioned list for the US, the flat list otherwise.
     *
     * @param countryCode   Either the two-letter ISO code of the country to filter by ("US"), or "" for none.
     */
    private void filterByCountry(String countryCode) {

        //Turn the error help message on or off.
        ArrayList<WebServer> temp = new ArrayList<>();

        // A blank code, or one no server has, shows the error help and hides the data area.
        if (countryCode.equals("") || !countries.contains(countryCode)) {
            countryButton.setImageResource(R.drawable.wp_flag_icon_none);
            errorLayout.setVisibility(View.VISIBLE);
            dataLayout.setVisibility(View.GONE);
        } else {
            errorLayout.setVisibility(View.INVISIBLE);
            dataLayout.setVisibility(View.VISIBLE);
        }

        // The icon from getFlagIcon is set after the branch above, so it is the one that is shown.
        int flag = AuditLog.getFlagIcon(countryCode);
        countryButton.setImageResource(flag);

        // US servers are shown grouped by specialty in the sectioned list.
        if (countryCode.equals("US")) {
            searchBox.setHint(R.string.wp_webserver_ushelptext);
            showServerList();
        } else {
            searchBox.setHint(R.string.wp_webserver_internationalhelptext);

            //Collect this country's servers.
            for (Object server : servers) {
                WebServer s = (WebServer) server;

                // For example, "CA" keeps only servers whose country code is "CA".
                if (s.getCountryCode().equals(countryCode)) {
                    temp.add(s);
                }
            }

            serverListAdapter.setServers(temp);
            showSectionedList();
        }
    }

    /**
     * If we change the country, clear the search bar.
     */
    public void selectCountry(String countryCode) {
        // Set before clearSearch because clearSearch filters by selectedCountry.
        selectedCountry = countryCode;

        clearSearch();

        // Selecting "FR" from [CA, FR, US] gives [FR, CA, US]: it is removed, the rest stays
        // sorted, and it is put in front; a blank selection leaves the order as it is.
        if (!StringUtils.isNullOrWhiteSpace(selectedCountry)) {
            countries.remove(selectedCountry);
            countries.sort(new CountryNameComparator());
            countries.add(0, selectedCountry);
        }
    }

    //Filter by server name, but preserve the country.
    private void filterBySearch(String search) {

        // A blank search falls back to the country filter.
        if (StringUtils.isNullOrWhiteSpace(search)) {
            filterByCountry(selectedCountry);
        } else {
            // The Filter works in the background and calls back on the UI thread, after which the
            // flat list and footer are updated.
            serverListAdapter.getFilter().filter(search, resultCount -> {
                //Show the filtered list and update the "No Results" footer.
                showSectionedList();
                updateNoResults(search);
            });
        }
    }

    //Show or hide the No Results message when filtering.
    private void updateNoResults(String search) {
        // Removed first so the footer is never added twice.
        serverList.removeFooterView(noResultsView);

        if (serverListAdapter.getCount() == 0 && !search.isEmpty()) {

            //No servers match a non-empty search. Show the footer.
            serverList.addFooterView(noResultsView, null, false);
        }
    }

    /**
     * Clears the search box and shows the selected country's servers.
     */
    private void clearSearch() {
        // Once dataReady is set, this fires onTextChanged, which runs filterBySearch("") and so
        // filterByCountry; the call below filters again.
        searchBox.setText("");
        serverList.removeFooterView(noResultsView);
        // Tells TalkBack users that the search was cleared.
        AccessibilityUtil.announceWithTalkBack(this, R.string.wp_webserver_clearsearch_update);

        filterByCountry(selectedCountry);
    }

    //A helper method to ensure data and UI are consistent after the data has loaded.
    @Override
    protected void onDataLoaded() {
        // Built first so the lists exist before the selection steps below filter them.
        populateAdapters();

        //Fill the countries list with the servers' country codes.
        for (Object o : servers) {
            // The contains check keeps each country code only once.
            if (!countries.contains(((WebServer) o).getCountryCode())) {
                countries.add(((WebServer) o).getCountryCode());
            }
        }

        //Organize the countries alphabetically.
        countries.sort(new CountryNameComparator());

        //If we got the location before the data, resolve it now.
        if (lastLocation != null) {
            // A location that arrived before the data is resolved now.
            resolveLocationCountry();
        } else if (locationPending) {
            // A location request carried over from saved state is still running, so its dialog is
            // shown again.
            showStatusDialog(getString(R.string.wp_webserver_findinglocation), this, true, this);
        } else {
            selectLocaleCountry();
        }

        //If we have a country selection waiting to be finished (leftover from a rotation), select it now.
        if (!StringUtils2.isNullOrEmpty(pendingCountry)) {
            //"empty" marks a saved empty selection.
            if (pendingCountry.equals("empty")) {
                pendingCountry = "";
            }

            selectCountry(pendingCountry);
            pendingCountry = "";
        }

        //This finishes the loading phase, so now we can accept and process searches.
        dataReady = true;
    }

    @Override
    public void onLocationFailed() {
        onLocationUnavailable();
    }

    @Override
    public void onResolutionRequired(ResolvableApiException resolutionException) {
        // The resolution is the exception's PendingIntent, started through resolutionLauncher.
        IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(resolutionException.getResolution().getIntentSender())
                .build();
        resolutionLauncher.launch(intentSenderRequest);
    }

    @Override
    public void onLocationReceived(Location location) {
        // Stored even before loading ends, so onDataLoaded can resolve it then.
        lastLocation = location;

        if (dataReady && location != null) {
            resolveLocationCountry();
        } else if (location == null) {
            onLocationUnavailable();
        }
    }

    @Override
    public void onLocationIdle() {

    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {

        // getString returns null if the key is missing, which the check in onDataLoaded also
        // treats as no pending country.
        locationPending = savedInstanceState.getBoolean(stateKey, false);
        pendingCountry = savedInstanceState.getString("cc");

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the finding-location dialog counts as no location.
        onLocationUnavailable();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The positive button opens the system location settings; if no activity can
                // handle that, an error is shown instead.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showError(R.string.wp_webserver_nosettings);
                }
                dialog.dismiss();
                break;

            // Neutral and negative buttons both count as no location.
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
                onLocationUnavailable();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The canceled result set next stays unless finishWithServer replaces it with RESULT_OK.
        super.onCreate(savedInstanceState);

        //Finish with RESULT_CANCELED
        setResult(RESULT_CANCELED, new Intent());

        //Reload the server list when the phonebook updates.
        BroadcastManager.registerLocalReceiver(this, phonebookReceiver, "com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_INTERNAL_PHONEBOOK_CHANGED");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu mi) {

        // The menu is inflated only if it is not already there, so it is never added twice.
        if (mi.findItem(R.id.wp_WebserverList_FilterByLocation) == null) {
            MenuInflater mif = getMenuInflater();
            mif.inflate(R.menu.wp_web_server_list, mi);
        }

        return super.onCreateOptionsMenu(mi);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the registration made in onCreate.
        BroadcastManager.unregisterReceiver(this, phonebookReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.wp_WebserverList_FilterByLocation) {
            // Lets the next geocoded result replace the search text.
            useLocation = true;
            requestLocation(true);
            AccessibilityUtil.announceWithTalkBack(this, R.string.wp_webserver_filterbylocation_update);
            return true;
        }

        if (id == R.id.wp_WebserverList_Clear) {
            clearSearch();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before reloading, so a broadcast that arrives during the reload is
        // caught on the next resume.
        if (phonebookChanged) {
            phonebookChanged = false;
            resetData();
        }
    }

    @Override
    protected void onStart() {
        //Branded apps can't use this window unless the phonebook is set up.

        if (MyChartManager.isBrandedApp() && WebServer.getCustomServerType() != WebServer.CustomServerType.CUSTOM_SERVER_PHONEBOOK) {
            // The activity finishes, but super.onStart still runs below.
            finish();
        }

        super.onStart();
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }

    //Fill the server list as the user type.
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Edits before loading ends are ignored, including text set by code.
        if (!dataReady) return;

        // A count above zero means characters were inserted; deletions leave the layouts as they
        // are.
        if (count != 0) {
            errorLayout.setVisibility(View.INVISIBLE);
            dataLayout.setVisibility(View.VISIBLE);
        }

        // While typing, the search icon takes the place of the flag.
        countryButton.setImageResource(R.drawable.wp_flag_icon_search);

        filterBySearch(s.toString());
    }

    @Override
    protected void setupViews() {
        this.setContentView(R.layout.wp_web_servers);
        this.setTitle(R.string.wp_prelogin_organization_search_title);

        //Get views. The search box is inside the action bar.
        serverList = findViewById(R.id.wp_WebServers_ServerList);
        sectionedList = findViewById(R.id.wp_WebServers_SectionedList);

        // The adapter gets a copy of servers, which may already hold retained data.
        serverListAdapter = new ProviderAdapter(this, new ArrayList<>(servers), true);

        // The search box exists only when there is an action bar; otherwise searchBox stays null.
        if (actionBar != null) {
            actionBar.setCustomView(R.layout.wp_web_server_search);
            searchBox = actionBar.getCustomView().findViewById(R.id.wp_webserversearch_searchbox);

            //Put the current search text into the accessibility text.
            View.AccessibilityDelegate delegate = new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    String text = getString(R.string.wp_webserver_searchbox_accessibilitytext);

                    if (!StringUtils2.isNullOrEmpty(searchBox.getText())) {
                        // The current text is read out before the usual guidance.
                        text = getString(R.string.wp_webserver_searchbox_currenttext, searchBox.getText()) + text;
                    }

                    info.setText(text);
                }
            };

            searchBox.setAccessibilityDelegate(delegate);
            // This activity is the box's TextWatcher, so typing reaches onTextChanged.
            searchBox.addTextChangedListener(this);
        }

        View.OnClickListener countryClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before servers load there are no countries, so a toast is shown instead of an
                // empty grid.
                if (countries.size() == 0) {
                    Toast.makeText(WebServerListActivity.this, R.string.wp_webservers_still_loading, Toast.LENGTH_SHORT).show();
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(WebServerListActivity.this);
                GridView t = new GridView(WebServerListActivity.this);
                t.setNumColumns(2);
                builder.setTitle(R.string.wp_webserver_selectcountry);
                t.setAdapter(new CountryGridAdapter(WebServerListActivity.this, countries));
                builder.setView(t);
                // The location button asks for the location and closes the picker.
                builder.setPositiveButton(R.string.wp_webserver_uselocation, (dialog1, which) -> {
                    useLocation = true;
                    requestLocation(true);
                    dialog1.cancel();
                });
                builder.setNegativeButton(R.string.wp_webserver_cancel, (dialog1, which) -> dialog1.cancel());

                final AlertDialog dialog = builder.create();

                // The position is looked up in countries in its order when the user taps it.
                t.setOnItemClickListener((parent, _v, position, id) -> {
                    selectCountry((String) countries.get(position));
                    dialog.cancel();
                });
                dialog.show();
            }
        };

        View.OnClickListener nameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focuses the search box and asks for the soft keyboard.
                searchBox.requestFocus();
                InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        //Get the views and attach click listeners.
        LinearLayout countryLink = findViewById(R.id.wp_WebServers_countryLink);
        countryButton = findViewById(R.id.wp_WebServers_countryButton);
        LinearLayout nameLink = findViewById(R.id.wp_WebServers_nameLink);
        errorLayout = findViewById(R.id.wp_WebServers_errorText);
        dataLayout = findViewById(R.id.wp_WebServers_Data);

        countryButton.setOnClickListener(countryClickListener);

        // The country and name links are optional in the layout; each icon is tinted with the
        // theme's primary color.
        if (countryLink != null) {
            ImageView imgCountry = findViewById(R.id.wp_WebServers_countryImage);
            UiUtil.colorifyDrawable(imgCountry.getDrawable(), UiUtil.getColorFromAttribute(this, androidx.appcompat.R.attr.colorPrimary));
            countryLink.setOnClickListener(countryClickListener);
        }
        if (nameLink != null) {
            ImageView imgName = findViewById(R.id.wp_WebServers_nameImage);
            UiUtil.colorifyDrawable(imgName.getDrawable(), UiUtil.getColorFromAttribute(this, androidx.appcompat.R.attr.colorPrimary));
            nameLink.setOnClickListener(nameClickListener);
        }
    }

    @Override
    protected void saveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(stateKey, locationPending);

        // "empty" is saved so that restoring can tell a saved blank selection from a missing
        // value.
        if (StringUtils2.isNullOrEmpty(selectedCountry)) {
            savedInstanceState.putString("cc", "empty");
        } else {
            savedInstanceState.putString("cc", selectedCountry);
        }

    }

    @Override
    protected void loadData() {
        loadServers();
    }

    @Override
    protected boolean isDataLoaded() {
        return dataReady;
    }

    @Override
    protected boolean isReadyToShow() {
        // Either retained servers or a finished load lets the screen show.
        return hasRestoredServers || serversLoaded;
    }

    @Override
    protected Object retainData() {
        // An empty list retains nothing.
        return servers.size() == 0 ? null : servers;
    }

    @Override
    protected boolean restoreRetainedData(Object o) {
        // Restored servers replace the current ones, and the flag makes isReadyToShow true before
        // a load.
        if (o != null) {
            this.servers.clear();
            this.servers.addAll((Collection) o);
            hasRestoredServers = true;
        }

        return hasRestoredServers;
    }

    @Override
    protected boolean usesLocationPermission() {
        return true;
    }

    private void finishWithServer(WebServer server) {
        // The server is recorded as a preferred provider and returned as a Serializable or
        // Parcelable extra, then the activity finishes with RESULT_OK.
        PreferredProviderStore.add(server);
        Intent addorgIntent = new Intent();
        addorgIntent.putExtra("epic.mychart.android.library.prelogin.PreferredProvidersActivity.Extra_addorgid", server);

        this.setResult(RESULT_OK, addorgIntent);
        finish();
    }
}
