package com.brivitra.patientengagement.core.session;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An organization as listed in the phonebook of organizations: its names, URLs, login colours and
 * login options.
 */
public interface IPEPhonebookEntry {
    String getOrgId();

    String getOrganizationName();

    String getMyChartBrandName();

    String getUrl();

    @Nullable
    String getWebsiteName();

    @Nullable
    String getWebsiteBrandingUrl();

    @Nullable
    String getCustomLoginUrl();

    @Nullable
    String getLoginConfigFileUrl();

    int getLoginBackgroundColor(@NonNull Context context);

    int getLoginActionBarColor(@NonNull Context context);

    int getLoginActionBarButtonColor(@NonNull Context context);

    int getLoginActionBarTextColor(@NonNull Context context);

    int getLoginStatusBarColor(@NonNull Context context);

    int getNeutralButtonColor(@NonNull Context context);

    int getNeutralButtonTextColor(@NonNull Context context);

    boolean hasPreloginBuild();

    boolean hasBiometricsSetUp(@NonNull Context context);

    boolean hasPasscodeSetUp();

    boolean isDemoServer();

    boolean isSAMLLoginMethodSecondary();

    boolean isUsernamePasswordLoginAllowed();

    /** The organization's default language code ("en"); empty when it has none. */
    @NonNull
    String getDefaultLanguage();

    /** The locale whose region formats dates and numbers ("en-US"). */
    @NonNull
    String getFormatterLocale();

    /** The language codes the organization allows, comma-delimited ("en,es"). */
    @NonNull
    String getAllowedLanguages();
}
