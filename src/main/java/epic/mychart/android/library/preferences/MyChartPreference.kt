/*
 * Names the preference keys; ActionPreference, PhonebookPreference and ServerPreference branch on
 * these values to pick what to run, read or write, and send keys they don't handle to an empty
 * branch.
 */
package epic.mychart.android.library.preferences

/**
 * A MyChart specific preference.
 */

enum class MyChartPreference {
    EnableScreenShots,
    About,

    EnableCustomServer,
    CustomServerAddress,
    CustomLocale,

    ToolTips,
    AllowAllLocales,

    EnableSearch,

    EnableHealthDataDebugSwitch,
    EnableHealthConnectSwitch,

    EnableWebViewCache,

    ClearWebViewCache,
    ClearRamWebViewCache,
    ClearDiscWebViewCache,

    InternalPhonebook,

    EnableSiteWideThemeOverrides,
    OpenSiteWideThemeEditor,

    AppReviewMode,

    DemoMode
}
