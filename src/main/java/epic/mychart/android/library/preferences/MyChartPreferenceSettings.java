/*
 * Static catalogue of what the preferences screens can show, plus the organization server choices.
 * Two fixed layouts are defined: a minimal list of sections and a full one. Each section pairs a
 * title string resource with its items, and each item is keyed by a MyChartPreference value. Items
 * use different kinds: PreferenceSetting for switches, ActionPreference for tappable actions,
 * ServerPreference for text input, and PhonebookPreference. The three static getters return the
 * same shared list instances on every call and build nothing new.
 */
package epic.mychart.android.library.preferences;

import epic.mychart.android.library.R;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Abstract with only static members, so it acts as a holder and nothing here creates an instance.
 */
public abstract class MyChartPreferenceSettings {
    /**
     * Six server choices, each pairing a display label with the address of an org-info XML file.
     */
    private static final List<PreferenceOption> orgServers = CollectionsKt.listOf(
        new PreferenceOption("Dev", "https://test.server.example/orginfo-dev.xml"),
        new PreferenceOption("QA", "https://test.server.example/orginfo-qa.xml"),
        new PreferenceOption("Staging", "https://test.server.example/orginfo-staging.xml"),
        new PreferenceOption("Prod", "https://prod2.server.example/app/orginfo.xml"),
        new PreferenceOption("ProdBackup", "https://prod1.server.example/app/orginfo.xml"),
        new PreferenceOption("Floaters", "https://test.server.example/pb.xml")
    );

    /**
     * Three sections: general (screenshots and About), testing (custom server switch and its
     * address), and app mode (app review and demo). About is an ActionPreference with a null
     * description, so it has a title only.
     */
    private static final List<PreferenceSection> minimalSections = CollectionsKt.listOf(
            new PreferenceSection(R.string.wp_preferences_generaltitle, CollectionsKt.listOf(
                    new PreferenceSetting(MyChartPreference.EnableScreenShots, R.string.wp_preferences_screenshots_title, R.string.wp_preferences_screenshots),
                    new ActionPreference(MyChartPreference.About, R.string.wp_menu_about, null)
            )),
            new PreferenceSection(R.string.wp_preferences_testingheadertitle, CollectionsKt.listOf(
                    new PreferenceSetting(MyChartPreference.EnableCustomServer, R.string.wp_preferences_customserver_switch_title, R.string.wp_preferences_customserver_switch_summary),
                    new ServerPreference(MyChartPreference.CustomServerAddress, R.string.wp_preferences_customserver_title, R.string.wp_preferences_testingsummary)
            )),
            new PreferenceSection(R.string.wp_preferences_app_mode_settings_section_title, CollectionsKt.listOf(
                    new PreferenceSetting(MyChartPreference.AppReviewMode, R.string.wp_preferences_app_review_mode_switch_title, null, true, true, false),
                    new PreferenceSetting(MyChartPreference.DemoMode, R.string.wp_preferences_demo_mode_switch_title, null, true, false, false)
            ))
    );

    /**
     * Five sections. The general and testing sections start with the same items as the minimal
     * layout, in the same order, and then add more. General adds custom locale, tool tips,
     * allow-all-locales and search. Testing adds the internal phonebook and two health data
     * switches. There are two new sections, WebView cache and site-wide theme. The app mode
     * section is identical to the minimal one. Any change to a shared item must be made in both
     * lists to keep the layouts consistent.
     */
    private static final List<PreferenceSection> fullSections = CollectionsKt.listOf(
            new PreferenceSection(R.string.wp_preferences_generaltitle, CollectionsKt.listOf(
                    new PreferenceSetting(MyChartPreference.EnableScreenShots, R.string.wp_preferences_screenshots_title, R.string.wp_preferences_screenshots),
                    new ActionPreference(MyChartPreference.About, R.string.wp_menu_about, null),
                    new ServerPreference(MyChartPreference.CustomLocale, R.string.wp_preferences_custom_locale_title, R.string.wp_preferences_custom_locale_description),
                    new ActionPreference(MyChartPreference.ToolTips, R.string.wp_preferences_tool_tips_title, R.string.wp_preferences_tool_tips_description),
                    new PreferenceSetting(MyChartPreference.AllowAllLocales, R.string.wp_preferences_allow_all_locales_title, R.string.wp_preferences_allow_all_locales_description),
                    new PreferenceSetting(MyChartPreference.EnableSearch, R.string.wp_preferences_enable_search_title, R.string.wp_preferences_enable_search_description)
            )),
            new PreferenceSection(R.string.wp_preferences_testingheadertitle, CollectionsKt.listOf(
                    new PreferenceSetting(MyChartPreference.EnableCustomServer, R.string.wp_preferences_customserver_switch_title, R.string.wp_preferences_customserver_switch_summary),
                    new ServerPreference(MyChartPreference.CustomServerAddress, R.string.wp_preferences_customserver_title, R.string.wp_preferences_testingsummary),
                    new PhonebookPreference(MyChartPreference.InternalPhonebook, R.string.wp_preferences_phonebook_title, R.string.wp_preferences_customphonebook_hint),
                    new PreferenceSetting(MyChartPreference.EnableHealthDataDebugSwitch, R.string.wp_preferences_health_data_debug_switch_title, R.string.wp_preferences_health_data_debug_switch_summary),
                    new PreferenceSetting(MyChartPreference.EnableHealthConnectSwitch, R.string.wp_preferences_health_connect_switch_title, R.string.wp_preferences_health_connect_switch_summary)
            )),
            new PreferenceSection(R.string.wp_preferences_webview_cache_title, CollectionsKt.listOf(
                new PreferenceSetting(MyChartPreference.EnableWebViewCache, R.string.wp_preferences_enable_webview_cache_title, R.string.wp_preferences_enable_webview_cache_description),
                new ActionPreference(MyChartPreference.ClearWebViewCache, R.string.wp_preferences_clear_webview_cache_title, R.string.wp_preferences_clear_webview_cache_description),
                new ActionPreference(MyChartPreference.ClearRamWebViewCache, R.string.wp_preferences_clear_ram_webview_cache_title, R.string.wp_preferences_clear_ram_webview_cache_description),
                new ActionPreference(MyChartPreference.ClearDiscWebViewCache, R.string.wp_preferences_clear_disc_webview_cache_title, R.string.wp_preferences_clear_disc_webview_cache_description)
            )),
            new PreferenceSection(R.string.wp_preferences_site_wide_theme, CollectionsKt.listOf(
                new PreferenceSetting(MyChartPreference.EnableSiteWideThemeOverrides, R.string.wp_preferences_site_wide_theme_enable_title, R.string.wp_preferences_site_wide_theme_enable_description),
                new ActionPreference(MyChartPreference.OpenSiteWideThemeEditor, R.string.wp_preferences_site_wide_theme_title, R.string.wp_preferences_site_wide_theme_description)
            )),
            new PreferenceSection(R.string.wp_preferences_app_mode_settings_section_title, CollectionsKt.listOf(
                    new PreferenceSetting(MyChartPreference.AppReviewMode, R.string.wp_preferences_app_review_mode_switch_title, null, true, true, false),
                    new PreferenceSetting(MyChartPreference.DemoMode, R.string.wp_preferences_demo_mode_switch_title, null, true, false, false)
            ))
    );

    /**
     * Returns the minimal layout.
     */
    public static List<PreferenceSection> getMinimalSections() {
        return minimalSections;
    }

    /**
     * Returns the full layout.
     */
    public static List<PreferenceSection> getFullSections() {
        return fullSections;
    }

    /**
     * Returns the server choices.
     */
    public static List<PreferenceOption> getOrgServers() {
        return orgServers;
    }
}
