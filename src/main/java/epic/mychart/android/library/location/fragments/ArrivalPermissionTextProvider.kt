/*
 * Builds the localized text for the appointment-arrival permission screen: titles, instructions,
 * warnings, button labels and learn-more text of several paragraphs. Resource variants are chosen
 * by Android API level, by a LocationUtil.LocationPermissionStatus, and for Bluetooth by whether
 * permission is required, granted or was already requested. Boolean checks at the end decide which
 * location prompts apply. They combine the SDK level, a flag saying whether a precise-location
 * prompt is needed at start, the status, and current grants from PermissionUtil. The object keeps
 * no state of its own, so its methods can be called in any order.
 */
package epic.mychart.android.library.location.fragments

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import epic.mychart.android.library.R
import epic.mychart.android.library.utilities.LocationUtil
import epic.mychart.android.library.utilities.LocationUtil.LocationPermissionStatus
import epic.mychart.android.library.utilities.PermissionUtil

object ArrivalPermissionTextProvider {
    /**
     * Paragraph separator for the learn-more texts; two newlines leave a blank line between
     * paragraphs.
     */
    private const val NEW_LINE = "\n\n"
    
    fun getTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_title)
    }

    fun getInstructions(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_instructions)
    }

    fun getLocationTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_title_android)
    }

    fun getPreciseLocationInstructions(context: Context): String {
        // The label of the "always" location option is formatted into the precise-location
        // instructions.
        val backgroundLocationPermissionName = context.getString(R.string.wp_permissions_location_Android_always)
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_instructions_android_precise, backgroundLocationPermissionName)
    }

    fun getLocationWarningText(context: Context, status: LocationPermissionStatus): String {
        val whileInUsePermissionName = context.getString(R.string.wp_permissions_location_Android_while_using)

        // The SDK check comes first, so on API 31 and above the combined warning is returned for
        // every status. Below that, only MISSING_BACKGROUND_LOCATION_PERMISSION gets the warning
        // that names the while-in-use option. Any other status gets the denied warning; for
        // example, API 30 with MISSING_PRECISE_LOCATION_PERMISSION returns the denied text.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> context.getString(R.string.wp_appointment_arrival_permissions_activity_location_warning_android_all)
            status == LocationPermissionStatus.MISSING_BACKGROUND_LOCATION_PERMISSION -> context.getString(R.string.wp_appointment_arrival_permissions_activity_location_warning_android, whileInUsePermissionName)
            else -> context.getString(R.string.wp_appointment_arrival_permissions_activity_location_permission_denied_warning_android)
        }
    }

    fun getLocationConfirmationText(context: Context): String {
        val backgroundLocationPermissionName = context.getString(R.string.wp_permissions_location_Android_always)
        // From API 29 the confirmation names the "always" location option; earlier versions use
        // the plain confirmation.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android_always, backgroundLocationPermissionName)
        } else {
            context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android)
        }
    }

    fun getPreciseLocationConfirmationText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_android_precise)
    }

    fun getPreciseLocationConfirmationErrorText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_confirmation_error_android_precise)
    }

    fun getLocationLearnMoreText(context: Context): String {
        val backgroundLocationPermissionName = context.getString(R.string.wp_permissions_location_Android_always)
        val appName = context.getString(R.string.app_name)

        // This first paragraph is used below API 29 only. The when overwrites it, and S is checked
        // before Q, so API 31+ gets the precise variant and API 29–30 gets the always variant.
        // Both variants take the option label first and the app name second.
        var learnMore1Text = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1, appName)
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                learnMore1Text = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_precise, backgroundLocationPermissionName, appName)
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                learnMore1Text = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_android_p1_always, backgroundLocationPermissionName, appName)
            }
        }
        val learnMore2Text = context.getString(R.string.wp_appointment_arrival_permissions_activity_location_learnmore_p2, appName)

        // The result has the form "p1\n\np2".
        return TextUtils.join(NEW_LINE, arrayOf(learnMore1Text, learnMore2Text))
    }

    fun getLocationErrorText(context: Context): String {
        val backgroundLocationPermissionName = context.getString(R.string.wp_permissions_location_Android_always)
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_location_error_android_always, backgroundLocationPermissionName)
    }

    fun getBluetoothTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_title)
    }

    fun getBluetoothAccessibilityTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_title_accessibility)
    }

    fun getBluetoothConfirmationText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_confirmation_android)
    }

    fun getEnableButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_enable_button)
    }

    fun getAccessibilityEnableButtonText(context: Context, status: Int): String {
        // The accessibility label starts from the visible enable text, and the suffix is appended
        // directly with no separator.
        val builder = StringBuilder(context.getString(R.string.wp_appointment_arrival_enable_button))
        // The status code selects which missing prerequisites are announced
        when (status) {
            0 -> builder.apply {
                append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_alarm_missing))
            }
            1 -> builder.apply {
                append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_alarm_missing))
            }
            2 -> builder.apply {
                append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_alarm_bluetooth_missing))
            }
            3 -> builder.apply {
                append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_alarm_missing))
            }
            4 -> builder.apply {
                append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_bluetooth_missing))
            }
            5 -> builder.apply {
                append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_location_missing))
            }
            6 -> builder.apply {
                append(context.getString(R.string.wp_appointment_arrival_accessibility_enable_button_bluetooth_missing))
            }
        }
        return builder.toString()
    }

    fun getDeclineButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_decline_button)
    }

    fun getLearnMoreButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_learnmore_button)
    }

    fun getBluetoothButtonText(context: Context): String {
        // The first and last branches return the same permissions label. The plain turn-on label
        // appears only when Bluetooth permission is not required and Bluetooth was already granted
        // or requested.
        return when {
            LocationUtil.isBluetoothPermissionRequired(context) -> context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android_permissions)
            PermissionUtil.hasPermission(context, PermissionGroup.BLUETOOTH) || PermissionUtil.wasPermissionRequested(context, PermissionGroup.BLUETOOTH) -> context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android)
            else -> context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_bluetooth_button_android_permissions)
        }
    }

    fun getLocationPermissionButtonText(context: Context, status: LocationPermissionStatus): String {
        val backgroundLocationPermissionName = context.getString(R.string.wp_permissions_location_Android_always)
        // Missing-multiple and missing-background share one label: the all-location text on API
        // 31+, otherwise the always text with the option name. Any status not listed, including
        // ALL_PREREQUISITE_MET, falls to the generic turn-on label.
        return when (status) {
            LocationPermissionStatus.MISSING_MULTIPLE_LOCATION_PERMISSIONS -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_all_button_android)
                } else {
                    context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always, backgroundLocationPermissionName)
                }
            }
            LocationPermissionStatus.MISSING_BACKGROUND_LOCATION_PERMISSION -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_all_button_android)
                } else {
                    context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android_always, backgroundLocationPermissionName)
                }
            }
            LocationPermissionStatus.MISSING_PRECISE_LOCATION_PERMISSION -> {
                context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_precise_button_android)
            }
            LocationPermissionStatus.MISSING_LOCATION_SERVICE -> {
                context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_service_button_android)
            }
            else -> {
                context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_location_button_android)
            }
        }
    }

    fun getBluetoothLearnMoreText(context: Context): String {
        val appName = context.getString(R.string.app_name)
        val p1 = context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p1, appName)
        val p2 = context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p2)
        val p3 = context.getString(R.string.wp_appointment_arrival_permissions_activity_bluetooth_learnmore_p3, appName)
        // Three paragraphs, each separated by a blank line. Only the first and third are formatted
        // with the app name.
        return TextUtils.join(NEW_LINE, arrayOf(p1, p2, p3))
    }

    fun getExactAlarmTitle(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_title)
    }

    fun getExactAlarmConfirmationText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_confirmation_android)
    }

    fun getExactAlarmButtonText(context: Context): String {
        return context.getString(R.string.wp_appointment_arrival_permissions_activity_turn_on_exact_alarm_button_android)
    }

    fun getExactAlarmLearnMoreText(context: Context): String {
        val appName = context.getString(R.string.app_name)
        val p1 = context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_learnmore_p1, appName)
        val p2 = context.getString(R.string.wp_appointment_arrival_permissions_activity_exact_alarm_learnmore_p2)
        return TextUtils.join(NEW_LINE, arrayOf(p1, p2))
    }

    fun shouldRequestLocationPermission(context: Context, isPrecisePermissionPromptNeededOnStart: Boolean, status: LocationPermissionStatus): Boolean {
        // Always false below API 31. On API 31+ it is true when all prerequisites are met, or when
        // no precise prompt is needed at start and foreground location is already granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (
            status == LocationPermissionStatus.ALL_PREREQUISITE_MET ||
            (
                !isPrecisePermissionPromptNeededOnStart &&
                PermissionUtil.hasPermission(context, PermissionGroup.LOCATION)
            )
        )
    }

    fun shouldShowLocationPermissionRationale(context: Context, isPrecisePermissionPromptNeededOnStart: Boolean, status: LocationPermissionStatus): Boolean {
        // On API 31+, with prerequisites unmet and no precise prompt at start, exactly one of this
        // and shouldRequestLocationPermission is true. Which one depends only on whether
        // foreground location is granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            status != LocationPermissionStatus.ALL_PREREQUISITE_MET &&
            !isPrecisePermissionPromptNeededOnStart &&
            !PermissionUtil.hasPermission(context, PermissionGroup.LOCATION)
    }

    fun shouldRequestBackgroundLocation(context: Context, isPrecisePermissionPromptNeededOnStart: Boolean, status: LocationPermissionStatus): Boolean {
        // Same conditions as the rationale check, but it tests the background-location grant
        // instead of foreground location.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            status != LocationPermissionStatus.ALL_PREREQUISITE_MET &&
            !isPrecisePermissionPromptNeededOnStart &&
            !PermissionUtil.hasPermission(context, PermissionGroup.BACKGROUND_LOCATION)
    }

    fun isBackgroundLocationPromptNeeded(isPrecisePermissionPromptNeededOnStart: Boolean, status: LocationPermissionStatus): Boolean {
        // This gate is API 30 (R), lower than the API 31 used by the other checks, so on API 30 it
        // can be true while isPreciseLocationPromptNeeded is false. A missing location service
        // rules out the prompt.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            !isPrecisePermissionPromptNeededOnStart &&
            status != LocationPermissionStatus.ALL_PREREQUISITE_MET &&
            status != LocationPermissionStatus.MISSING_LOCATION_SERVICE
    }

    fun isPreciseLocationPromptNeeded(isPrecisePermissionPromptNeededOnStart: Boolean, status: LocationPermissionStatus): Boolean {
        // Mirrors isBackgroundLocationPromptNeeded with the precise flag inverted. On API 31+, for
        // a status other than ALL_PREREQUISITE_MET or MISSING_LOCATION_SERVICE, exactly one of the
        // two is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            isPrecisePermissionPromptNeededOnStart &&
            status != LocationPermissionStatus.ALL_PREREQUISITE_MET &&
            status != LocationPermissionStatus.MISSING_LOCATION_SERVICE
    }

    fun hasBackgroundLocationPermission(context: Context, isPrecisePermissionPromptNeededOnStart: Boolean, status: LocationPermissionStatus): Boolean {
        // ALL_PREREQUISITE_MET returns true on any API level. Otherwise it needs API 31+, no
        // precise prompt at start, and a background-location grant, so below API 31 an unmet
        // status returns false even if the grant exists.
        return status == LocationPermissionStatus.ALL_PREREQUISITE_MET ||
            (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !isPrecisePermissionPromptNeededOnStart &&
                PermissionUtil.hasPermission(context, PermissionGroup.BACKGROUND_LOCATION)
            )
    }

    fun isPrerequisiteUnmet(status: LocationPermissionStatus): Boolean {
        return status != LocationPermissionStatus.ALL_PREREQUISITE_MET
    }
}
