/*
 * Builds and loads the state behind an account settings screen. The constructor builds a fixed
 * list of settings groups, each setting given this view model. Unless in preview mode, it then
 * starts three loads: patient preferences, two-factor information and devices. Each load sets its
 * own loading flag. Its success and failure callbacks both store the result or clear it, drop the
 * flag, re-run refreshGroups so every setting recomputes its enabled state, and call
 * updateLoadingComplete. All observable values are Compose snapshot states, so UI reading them
 * recomposes when callbacks write them, and loadingComplete turns true once no load is still
 * pending.
 */
package epic.mychart.android.library.accountsettings.accountsettings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.ITwoFactorInformation
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import epic.mychart.android.library.R
import epic.mychart.android.library.accountsettings.Device
import epic.mychart.android.library.accountsettings.GetPatientPreferencesResponse
import epic.mychart.android.library.accountsettings.SettingsSaver
import epic.mychart.android.library.accountsettings.accountsettings.settings.AccountDeactivationSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.AppointmentArrivalSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.BiometricLoginSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.CommunicationPreferencesSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.ContactInformationSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.DeviceManagementItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.PasswordResetSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.PreferencesSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.PreviewFeaturesItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.PushNotificationSettingItem
import epic.mychart.android.library.accountsettings.accountsettings.settings.SecondaryLoginSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.SettingsGroup
import epic.mychart.android.library.accountsettings.accountsettings.settings.SignInSetting
import epic.mychart.android.library.accountsettings.accountsettings.settings.TwoFactorSettingsGroup
import epic.mychart.android.library.customobjects.PhonebookError
import epic.mychart.android.library.customobjects.PhonebookResult
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.AccountDeviceProvider

/**
 * When preview is true no load is started, so every state keeps its initial false, null or empty
 * value; outside preview the context is also handed to each load's callbacks.
 */
open class AccountSettingsViewModel(val preview: Boolean, context: Context) {
    /**
     * Each state is created lazily by its own companion factory on first read, so every instance
     * gets separate state objects; the loading flags start false and the data states start null or
     * empty.
     */
    val refreshing by lazy { createRefreshingState() }
    val preferencesLoading by lazy { createPreferencesLoadingState() }
    val twoFactorLoading by lazy { createTwoFactorLoadingState() }
    val devicesLoading by lazy { createDevicesLoadingState() }
    val loadingComplete by lazy { createLoadingCompleteState() }
    val patientPreferences by lazy { createPatientPreferencesState() }
    val twoFactorInformation by lazy { createTwoFactorInformationState() }
    val devices by lazy { createDevicesList() }

    /**
     * Initialized before the init block at the end of the class runs, which matters because load's
     * callbacks call refreshGroups over this list; moving init above this declaration could let a
     * callback iterate the list before it is assigned.
     */
    val groups = createGroups(context)

    private fun createGroups(context: Context?): List<SettingsGroup> {
        if (context == null) {
            return emptyList()
        }

        // Seven groups in a fixed order; the access group comes from TwoFactorSettingsGroup
        // instead of a plain SettingsGroup, and each setting receives this view model and the
        // context at construction.
        return buildList {
            add(createSignInGroup(context))

            add(createPreferencesGroup(context))

            add(createAccessGroup(context))

            add(createPreviewFeaturesGroup(context))

            add(createNotificationsGroup(context))

            add(createDeviceManagementGroup(context))

            add(createAccountManagementGroup(context))
        }
    }

    private fun load(context: Context) {
        // Preferences are fetched when any one of the three checks holds, for example the
        // preferences feature being available but not enabled, or only the server reporting
        // preview features.
        if (
            SettingsSaver.isPreferencesFeatureEnabled() ||
            SettingsSaver.isPreferencesFeatureAvailable() ||
            WebServer.current
                ?.isFeatureAvailable(SupportedFeature.MYCHART_PREVIEW_FEATURES) == true
        ) {
            loadPatientPreferences(context)
        }

        val authAPI: IAuthenticationComponentAPI? = ComponentAPIProvider.getComponentAPIProvider().get(
            ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java
        )

        val userContext = WPUser.getUserContext()
        // Two-factor information is fetched only when a user context exists and the authentication
        // component reports opt-in support for it; otherwise twoFactorLoading stays false and
        // never holds back loadingComplete.
        if (userContext != null && authAPI!!.supportsTwoFactorOptIn(userContext)) {
            loadTwoFactorStatus(context, authAPI, userContext)
        }

        loadDevices(context)

        // Covers the case where no load left its flag set, for instance when only the devices load
        // ran and its callback already finished; if a load is still pending its flag is true and
        // this call does nothing, leaving that load's callback to repeat the check.
        updateLoadingComplete()
    }

    private fun loadPatientPreferences(
        context: Context
    ) {
        // Set before the request so that updateLoadingComplete cannot report completion while this
        // request is outstanding.
        preferencesLoading.value = true
        SettingsSaver.getPatientPreferences(object : SettingsSaver.PatientPreferencesCallback {
            override fun onPatientPreferencesLoaded(response: GetPatientPreferencesResponse) {
                patientPreferences.value = response
                preferencesLoading.value = false
                refreshGroups(context)
                updateLoadingComplete()
            }

            override fun onPatientPreferencesFailed(info: PhonebookError) {
                // A failed load is stored as null, the same value reload uses for not loaded, and
                // the flag is still cleared so loading can complete.
                patientPreferences.value = null
                preferencesLoading.value = false
                refreshGroups(context)
                updateLoadingComplete()
            }
        })
    }

    fun loadDevices(context: Context) {
        devicesLoading.value = true
        SettingsSaver.getDevices(object : SettingsSaver.DeviceCallback {
            override fun onDeviceLoaded(data: PhonebookResult<Device>) {
                // Built in a local list and then copied into the state list with clear and addAll,
                // so the state list only changes after the loop; this local name shadows the
                // property, hence the qualified this for the property below.
                val devices = ArrayList<Device>()
                for (device in data.objectList) {
                    // Keep the locally stored copy of this device in sync with the loaded one
                    if (device == AccountDeviceProvider.getCurrentDevice()) {
                        AccountDeviceProvider.getCurrentDevice().updateFrom(device)
                        Device.setCurrentDeviceId(device.getDeviceId())
                    }
                    devices.add(device)
                }

                this@AccountSettingsViewModel.devices.clear()
                this@AccountSettingsViewModel.devices.addAll(devices)
                // Runs before devicesLoading is cleared and before the groups refresh; the failure
                // path below does not call it.
                DeviceManagementItem.onDevicesLoaded(context, this@AccountSettingsViewModel)
                devicesLoading.value = false
                refreshGroups(context)
                updateLoadingComplete()
            }

            override fun onDeviceNotLoaded(info: PhonebookError) {
                // Here devices is the property, since no local shadows it in this callback.
                devices.clear()
                devicesLoading.value = false
                refreshGroups(context)
                updateLoadingComplete()
            }
        })
    }

    fun refreshGroups(context: Context) {
        // Within each group, every setting's enabled state is updated before the group's own
        // refreshAnyEnabled call, so that call runs after all of the group's settings have been
        // updated.
        groups.forEach { group ->
            group.settings.forEach { setting ->
                setting.updateEnabledState(context)
            }

            group.refreshAnyEnabled(context)
        }
    }

    /**
     * Clears the loaded data and starts the loads again; loadingComplete is not reset, so after
     * the first full load it stays true through later reloads.
     */
    fun reload(context: Context) {
        patientPreferences.value = null
        twoFactorInformation.value = null
        devices.clear()
        load(context)
    }

    private fun updateLoadingComplete() {
        // Flips to true only when all three loading flags are false, and nothing here sets it
        // back. Example: devices done but preferences still loading gives no change; when the
        // preferences callback clears its flag and calls this, it becomes true.
        if (
            !loadingComplete.value &&
            !devicesLoading.value &&
            !preferencesLoading.value &&
            !twoFactorLoading.value
        ) {
            loadingComplete.value = true
        }
    }

    private fun createAccountManagementGroup(context: Context): SettingsGroup {
        return SettingsGroup(
            sectionId = R.string.wp_account_settings_account_management_section,
            settings = listOf(
                AccountDeactivationSetting(this, context)
            )
        )
    }

    private fun createDeviceManagementGroup(context: Context): SettingsGroup {
        return SettingsGroup(
            sectionId = R.string.wp_account_settings_group_device_management,
            settings = listOf(
                DeviceManagementItem(this, context)
            )
        )
    }

    private fun createNotificationsGroup(context: Context): SettingsGroup {
        return SettingsGroup(
            sectionId = R.string.wp_account_settings_group_notifications,
            settings = listOf(
                CommunicationPreferencesSetting(this, context),
                PushNotificationSettingItem(this, context),
                AppointmentArrivalSetting(this, context)
            ),
        )
    }

    private fun createAccessGroup(context: Context): SettingsGroup {
        return TwoFactorSettingsGroup(this, context)
    }

    private fun createPreferencesGroup(context: Context): SettingsGroup {
        return SettingsGroup(
            sectionId = R.string.wp_account_settings_group_preferences,
            settings = listOf(
                ContactInformationSetting(this, context),
                PreferencesSetting(this, context)
            )
        )
    }

    private fun createPreviewFeaturesGroup(context: Context): SettingsGroup {
        return SettingsGroup(
            sectionId = R.string.wp_account_settings_preview_features,
            settings = listOf(
                PreviewFeaturesItem(this, context)
            )
        )
    }

    private fun createSignInGroup(context: Context): SettingsGroup {
        return SettingsGroup(
            sectionId = R.string.wp_account_settings_group_sign_in,
            settings = listOf(
                PasswordResetSetting(this, context),
                SecondaryLoginSetting(this, context),
                BiometricLoginSetting(this, context),
                SignInSetting(this, context)
            )
        )
    }

    private fun loadTwoFactorStatus(
        context: Context, authAPI: IAuthenticationComponentAPI, userContext: UserContext
    ) {
        // Cleared in both callbacks below, which hand the result or the exception to
        // onTwoFactorLoaded or onTwoFactorFailed.
        twoFactorLoading.value = true

        authAPI.loadTwoFactorInformation(
            userContext,
            { twoFactorInformation ->
                onTwoFactorLoaded(
                    context, twoFactorInformation
                )
            },
            { exception ->
                onTwoFactorFailed(
                    context, exception
                )
            }
        )
    }

    private fun onTwoFactorLoaded(
        context: Context, twoFactorInformation: ITwoFactorInformation?
    ) {
        // The loaded value may itself be null, which leaves the state the same as after a failed
        // load.
        this@AccountSettingsViewModel.twoFactorInformation.value = twoFactorInformation
        twoFactorLoading.value = false
        refreshGroups(context)
        updateLoadingComplete()
    }

    private fun onTwoFactorFailed(
        context: Context, exception: WebServiceFailedException
    ) {
        // The exception is not used; failure leaves twoFactorInformation null, matching the
        // not-loaded value.
        twoFactorInformation.value = null
        twoFactorLoading.value = false
        refreshGroups(context)
        updateLoadingComplete()
    }

    companion object {
        private fun createRefreshingState(): MutableState<Boolean> {
            return mutableStateOf(false)
        }

        private fun createPreferencesLoadingState(): MutableState<Boolean> {
            return mutableStateOf(false)
        }

        private fun createTwoFactorLoadingState(): MutableState<Boolean> {
            return mutableStateOf(false)
        }

        private fun createDevicesLoadingState(): MutableState<Boolean> {
            return mutableStateOf(false)
        }

        private fun createLoadingCompleteState(): MutableState<Boolean> {
            return mutableStateOf(false)
        }

        private fun createPatientPreferencesState(): MutableState<GetPatientPreferencesResponse?> {
            return mutableStateOf(null)
        }

        private fun createTwoFactorInformationState(): MutableState<ITwoFactorInformation?> {
            return mutableStateOf(null)
        }

        private fun createDevicesList(): SnapshotStateList<Device> {
            return mutableStateListOf<Device>()
        }
    }

    /**
     * Runs after every property initializer above, including groups.
     */
    init {
        if (!preview) {
            load(context)
        }
    }
}
