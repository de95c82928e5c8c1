/*
 * Implements the reference-app component interface for the SDK. It keeps three onboarding flags in
 * a private SharedPreferences file and builds intents for the preferences, organization-list,
 * passcode and start screens. Terms-and-conditions calls go to TermsConditionsWebServiceAPI with
 * the current user context, and their callbacks, like the biometric set-up's, are mapped onto the
 * listener's onSucceeded or onFailed. It also edits the saved-organization list in a second
 * preferences file, expires web-view cookies for a domain, and asks DeepLinkManager and
 * WPUserManager about the pending deep link and device logins. Methods taking a Context open
 * preferences through it, while the no-argument ones use the application API's context.
 */
package epic.mychart.android.library.general;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.deeplink.DeepLinkContext;
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam;
import com.brivitra.patientengagement.core.deeplink.IDeepLink;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIsKt;
import com.brivitra.patientengagement.core.permissions.IOnProminentDisclosuresCompleted;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;

import java.util.Collections;
import java.util.List;

import epic.mychart.android.library.accountsettings.QuickLaunchUtils;
import epic.mychart.android.library.passcode.PasscodeSettingActivity;
import kotlin.Unit;

/**
 * The SDK's part as the MyChart reference application.
 */
public class MyChartRefComponentAPI implements IMyChartRefComponentAPI {
    /**
     * The EULA flag and both onboarding flags live together in this one file, which is why
     * hasUserViewedPreLoginOnboarding can read all three from a single SharedPreferences.
     */
    private static final String PREFERENCES_NAME = "MyChartRefComponentAPI";
    private static final String KEY_EULA_ACCEPTED = "EulaAccepted";
    private static final String KEY_NOTIFICATIONS_ONBOARDING_VIEWED = "NotificationsOnboardingViewed";
    private static final String KEY_LOCATION_ONBOARDING_VIEWED = "LocationOnboardingViewed";
    /**
     * Both activities are named only as strings, so a missing class is noticed only when the
     * intent is resolved or started; hasAppPreferencesIntent is the one place that checks before
     * use.
     */
    private static final String APP_PREFERENCES_ACTIVITY = "epic.mychart.android.library.preferences.MyChartPreferencesActivity";
    private static final String ORG_SELECTION_ACTIVITY = "epic.mychart.android.library.prelogin.WebServerListActivity";

    /**
     * Going through the application context opens the same file whichever Activity or Service
     * context the caller passes; MODE_PRIVATE keeps it to this app.
     */
    private static SharedPreferences preferences(@NonNull Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The onboarding flags without a caller's context live in the application's preferences.
     */
    private static SharedPreferences preferences() {
        // The setters and two of the getters have no Context parameter, so they reach the file
        // through the application API's context, which must already be available when they run.
        return preferences(ComponentAPIsKt.getApplicationApi().getAppContext());
    }

    @Override
    public void invalidateAlertsForPatient(@NonNull Context context) {
        // The method clears nothing itself; it only sends ACTION_PATIENT_ALERTS_INVALIDATED
        // through BroadcastManager to whatever receivers listen for it.
        BroadcastManager.sendLocalBroadcast(context, ACTION_PATIENT_ALERTS_INVALIDATED);
    }

    @Override
    public boolean getEulaAccepted(@NonNull Context context) {
        // A missing key reads as false, so the EULA counts as not accepted until setEulaAccepted
        // has run.
        return preferences(context).getBoolean(KEY_EULA_ACCEPTED, false);
    }

    @Override
    public void setEulaAccepted() {
        // The setters only ever write true; nothing in this class clears a flag. apply() updates
        // the in-memory map at once, so a getter called right after already sees true.
        preferences().edit().putBoolean(KEY_EULA_ACCEPTED, true).apply();
    }

    @Override
    public boolean hasUserViewedNotificationsOnboarding() {
        // False until setNotificationsOnboardingViewed has run.
        return preferences().getBoolean(KEY_NOTIFICATIONS_ONBOARDING_VIEWED, false);
    }

    @Override
    public void setNotificationsOnboardingViewed() {
        preferences().edit().putBoolean(KEY_NOTIFICATIONS_ONBOARDING_VIEWED, true).apply();
    }

    @Override
    public boolean hasUserViewedLocationOnboarding() {
        return preferences().getBoolean(KEY_LOCATION_ONBOARDING_VIEWED, false);
    }

    @Override
    public void setLocationOnboardingViewed() {
        preferences().edit().putBoolean(KEY_LOCATION_ONBOARDING_VIEWED, true).apply();
    }

    @Override
    public boolean hasUserViewedPreLoginOnboarding(@NonNull Context context) {
        SharedPreferences preferences = preferences(context);
        // True only when all three flags are set: with the EULA accepted and notifications viewed
        // but location not yet, the result is false. Reads stop at the first false flag.
        return preferences.getBoolean(KEY_EULA_ACCEPTED, false)
                && preferences.getBoolean(KEY_NOTIFICATIONS_ONBOARDING_VIEWED, false)
                && preferences.getBoolean(KEY_LOCATION_ONBOARDING_VIEWED, false);
    }

    /**
     * True when the app declares its preferences screen.
     */
    @Override
    public boolean hasAppPreferencesIntent(@NonNull Context context) {
        // resolveActivity returns null when no activity with that class name is declared, so this
        // reports false instead of the intent failing later at startActivity.
        return getAppPreferencesIntent(context).resolveActivity(context.getPackageManager()) != null;
    }

    @NonNull
    @Override
    public Intent getAppPreferencesIntent(@NonNull Context context) {
        // setClassName(context, ...) takes the package from the context, so the activity has to be
        // declared in the host app's own package.
        return new Intent().setClassName(context, APP_PREFERENCES_ACTIVITY);
    }

    @NonNull
    @Override
    public Intent getOrgSelectionIntent(@NonNull Context context) {
        return new Intent().setClassName(context, ORG_SELECTION_ACTIVITY);
    }

    /**
     * A camera scanner is a device service the SDK does not carry: the organization list opens
     * instead, where the user picks the organization by hand.
     */
    @Override
    public void scanOrgSelectQRCode(@NonNull Context context) {
        context.startActivity(getOrgSelectionIntent(context));
    }

    /**
     * Runs the same set-up as the account setting's (QuickLaunchUtils) and reports its outcome.
     */
    @Override
    public void setBiometrics(@NonNull IOnboardingComponentAPI.IOnEnableBiometricsListener listener) {
        // The first two callbacks both end in onFailed and the third in onSucceeded, so the
        // listener learns only success or failure; the error given to the second is dropped. Each
        // lambda returns Unit.INSTANCE because they are Kotlin function types called from Java.
        QuickLaunchUtils.setUpBiometricLogin(ComponentAPIsKt.getApplicationApi().getAppContext(), () -> {
            listener.onFailed();
            return Unit.INSTANCE;
        }, error -> {
            listener.onFailed();
            return Unit.INSTANCE;
        }, () -> {
            listener.onSucceeded();
            return Unit.INSTANCE;
        });
    }

    @NonNull
    @Override
    public Intent getSetPasscodeIntent(@NonNull Context context) {
        return PasscodeSettingActivity.createNewIntent(context, true);
    }

    @Override
    public void getOrgTermsConditions(@NonNull Context context, @NonNull IOnboardingComponentAPI.IOnGetOrgTermsConditionsListener listener) {
        // Without a current user context there is nothing to build the request from, so the
        // listener fails at once and no request is sent.
        UserContext userContext = ComponentAPIsKt.getApplicationApi().getCurrentUserContext();
        if (userContext == null) {
            listener.onFailed();
            return;
        }
        // The listeners are attached first and run() sends the request; the same order is used in
        // acceptOrgTermsConditions.
        TermsConditionsWebServiceAPI.getTermsConditions(userContext)
                .setCompleteListener(response -> {
                    // A completed request whose JSON had no TermsConditions field is treated as
                    // failure, so onSucceeded is only handed a non-null string.
                    if (response.getTermsConditions() != null) {
                        listener.onSucceeded(response.getTermsConditions());
                    } else {
                        listener.onFailed();
                    }
                })
                .setErrorListener(exception -> listener.onFailed())
                .run();
    }

    @Override
    public void acceptOrgTermsConditions(@NonNull Context context, @NonNull IOnboardingComponentAPI.IOnAcceptOrgTermsConditionsListener listener) {
        UserContext userContext = ComponentAPIsKt.getApplicationApi().getCurrentUserContext();
        if (userContext == null) {
            listener.onFailed();
            return;
        }
        // Success only means the request completed; the response body is not inspected.
        TermsConditionsWebServiceAPI.acceptTermsConditions(userContext)
                .setCompleteListener(response -> listener.onSucceeded())
                .setErrorListener(exception -> listener.onFailed())
                .run();
    }

    @Nullable
    @Override
    public String getAppDisplayName(@NonNull Context context) {
        IApplicationComponentAPI applicationApi = ComponentAPIsKt.getApplicationApi();
        // Returns null instead of throwing when no application API is registered.
        return applicationApi != null ? applicationApi.getAppDisplayName(context) : null;
    }

    /**
     * The SDK is not a branded app: the standard welcome logo is shown.
     */
    @Nullable
    @Override
    public Integer getBrandingWelcomeLogo() {
        return null;
    }

    /**
     * The SDK is not a branded app: it has no splash image of its own.
     */
    @Nullable
    @Override
    public Drawable getBrandingSplashImage() {
        return null;
    }

    /**
     * The SDK shows prominent disclosures in the built-in dialog.
     */
    @Override
    public boolean handleProminentDisclosure(@NonNull Context context, @NonNull String[] permissions,
            @NonNull IOnProminentDisclosuresCompleted listener) {
        // The listener is not called here; returning false leaves the disclosure to the caller.
        return false;
    }

    /**
     * Expires every cookie that the web views hold for the domain, over http and https.
     */
    @Override
    public void clearCookiesInDomain(@NonNull String domain, boolean flush) {
        // getCookie gives the cookies for the URL as "name=value; name=value", with no attributes.
        // Each name is re-set with an empty value and Max-Age=0, which expires it: "sid=abc;
        // lang=en" leads to two setCookie calls, one for sid and one for lang.
        CookieManager cookieManager = CookieManager.getInstance();
        // Both schemes are read because getCookie returns only the cookies that apply to the given
        // URL, and the two schemes can yield different sets.
        for (String scheme : new String[]{"https://", "http://"}) {
            String url = scheme + domain;
            String cookies = cookieManager.getCookie(url);
            // Null means no cookies for this scheme, so there is nothing to split.
            if (cookies == null) {
                continue;
            }
            for (String cookie : cookies.split(";")) {
                // Splitting at the first '=' only keeps a value that itself contains '=' out of
                // the name, and trim drops the space that follows each ';'.
                String name = cookie.split("=", 2)[0].trim();
                cookieManager.setCookie(url, name + "=; Max-Age=0; Domain=" + domain + "; Path=/");
            }
        }
        if (flush) {
            // flush() writes the expiries to storage now instead of whenever CookieManager next
            // does so on its own.
            cookieManager.flush();
        }
    }

    /**
     * The SDK's screens keep their own tool bars.
     */
    @Override
    public boolean shouldHideToolBar() {
        return false;
    }

    /**
     * The key that the SDK's branding configuration reads the colour under.
     */
    @Nullable
    @Override
    public List<String> getWebCSSColorKeys(@NonNull IPETheme.BrandedColor brandedColor) {
        String key = MyChartBrandingConfiguration.getWebCSSColorKey(brandedColor);
        // Null, not an empty list, when the branding configuration has no key for this colour.
        return key != null ? Collections.singletonList(key) : null;
    }

    /**
     * The SDK keeps no copy of the saved organizations besides the login screen's own list.
     */
    @Override
    public void handlePreferredOrganizationsChanged() {
    }

    /**
     * The deep link that waited for the login opens through the app's deep-link handler; without
     * one, the app's own start screen opens.
     */
    @NonNull
    @Override
    public Intent getMainActivityIntent(@NonNull Context context, @Nullable IDeepLink deepLink) {
        // Only a DeepLinkDestination is routed through DeepLinkManager; any other IDeepLink, or
        // null, falls through to the launch intent. The pended link is cleared before makeIntent
        // runs, so it is gone even when makeIntent returns null.
        if (deepLink instanceof DeepLinkDestination) {
            DeepLinkManager.getAndClearDeepLinkPendedForLogin();
            Intent intent = DeepLinkManager.makeIntent(context, (DeepLinkDestination) deepLink);
            if (intent != null) {
                return intent;
            }
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage returns null when the package has no launcher activity; a bare
        // ACTION_MAIN limited to the package is then returned, so the result is never null.
        return launch != null ? launch : new Intent(Intent.ACTION_MAIN).setPackage(context.getPackageName());
    }

    /**
     * The saved organizations are a '^'-terminated list of organization ids.
     */
    @Override
    public void removeWebServerFromPreferred(@NonNull Context context, @NonNull String orgId) {
        // The saved organizations are read from the "_sys" file under "Preference_Webservers", not
        // from this class's own PREFERENCES_NAME file.
        SharedPreferences preferences = context.getSharedPreferences("_sys", Context.MODE_PRIVATE);
        StringBuilder kept = new StringBuilder();
        // With "A^B^C^" and orgId "b", the split gives A, B and C, and the list is rebuilt as
        // "A^C^". The match ignores case, every copy of orgId is dropped, and so are empty pieces
        // from a missing key or a doubled '^'.
        for (String id : preferences.getString("Preference_Webservers", "").split("\\^")) {
            if (!id.isEmpty() && !id.equalsIgnoreCase(orgId)) {
                kept.append(id).append('^');
            }
        }
        // commit() writes synchronously, so the shortened list is stored before
        // handlePreferredOrganizationsChanged runs; that method does nothing here.
        preferences.edit().putString("Preference_Webservers", kept.toString()).commit();
        handlePreferredOrganizationsChanged();
    }

    @Override
    public void removeBiometricLogin(@NonNull Context context, @NonNull String orgId) {
        // Passing true removes only the biometric device token and keeps any passcode. Nothing is
        // removed unless orgId is the organization that holds the device token.
        WPUserManager.removeDeviceLogin(orgId, true);
    }

    @Override
    public boolean isDeepLinkComingFromPushNotification() {
        // The pending link is only read here, not cleared; getMainActivityIntent is the method
        // that clears it.
        IDeepLink deepLink = DeepLinkManager.INSTANCE.getDeepLinkPendedForLogin();
        Object source = deepLink != null ? deepLink.getParams().get(DeepLinkParam.Context) : null;
        // The sources are compared with equals, not identity, so any DeepLinkContext carrying the
        // push-notification source counts. No pending link, or a Context parameter of another
        // type, gives false.
        return source instanceof DeepLinkContext && DeepLinkContext.PushNotification.getSource().equals(((DeepLinkContext) source).getSource());
    }

    /**
     * A user's patients (proxy access) can change while signed in.
     */
    @Override
    public boolean hasDynamicPatientAccessList(@NonNull Context context) {
        return true;
    }
}
