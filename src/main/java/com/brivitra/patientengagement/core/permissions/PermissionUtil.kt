package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * APIs for handling run time permissions
 *
 * @suppress
 */
class PermissionUtil {
    /** Told how a permission request ended. */
    interface PermissionCallback {
        fun onGranted()
        fun onDenied()
        fun onPermanentlyDenied()
        fun onCancelled()
    }

    companion object {
        private const val REQUESTED_PREFERENCES = "PermissionUtil#requested"

        /** True when any permission of the group is granted, or the group has none on this OS. */
        @JvmStatic
        fun hasPermission(context: Context, permission: PermissionGroup): Boolean =
            permission.permissions.isEmpty() || permission.permissions.any { checkPermission(context, it) }

        @JvmStatic
        fun hasAllPermissions(context: Context, permission: PermissionGroup): Boolean =
            permission.permissions.all { checkPermission(context, it) }

        /** Whether the OS has been asked for any permission of the group. */
        @JvmStatic
        fun wasPermissionRequested(context: Context, permission: PermissionGroup): Boolean {
            val preferences = context.getSharedPreferences(REQUESTED_PREFERENCES, Context.MODE_PRIVATE)
            return permission.permissions.any { preferences.getBoolean(it, false) }
        }

        private fun markPermissionsRequested(context: Context, permissions: Array<String>) {
            val editor = context.getSharedPreferences(REQUESTED_PREFERENCES, Context.MODE_PRIVATE).edit()
            permissions.forEach { editor.putBoolean(it, true) }
            editor.apply()
        }

        /**
         * Shows the group's prominent disclosures, then asks the OS, and reports the outcome. A
         * dismissed disclosure, a missing activity or an empty result count as cancelled.
         */
        @JvmStatic
        fun requestPermission(activity: FragmentActivity?, permission: PermissionGroup, callback: PermissionCallback) {
            if (activity == null) {
                callback.onCancelled()
                return
            }
            val permissions = permission.permissions
            showProminentDisclosures(activity, permissions, false, object : IOnProminentDisclosuresCompleted {
                override fun onCompleted() {
                    var launcher: ActivityResultLauncher<Array<String>>? = null
                    launcher = activity.activityResultRegistry.register(
                        "PermissionUtil#${permission.name}", ActivityResultContracts.RequestMultiplePermissions()
                    ) { result ->
                        launcher?.unregister()
                        when {
                            result.isEmpty() -> callback.onCancelled()
                            areAllPermissionsGranted(result) -> callback.onGranted()
                            result.any { !it.value && !ActivityCompat.shouldShowRequestPermissionRationale(activity, it.key) } ->
                                callback.onPermanentlyDenied()
                            else -> callback.onDenied()
                        }
                    }
                    markPermissionsRequested(activity, permissions)
                    launcher.launch(permissions)
                }

                override fun onDismissed() {
                    callback.onCancelled()
                }

                override fun onError() {}
            })
        }

        /**
         * The same tag is used for both the immediate and the queued show.
         */
        private const val PD_POPUP_DIALOG_TAG = "PD_POPUP"

        /**
         * Checks if the application's manifest includes the permission requested
         *
         * @param context the context being used
         * @param permission the permission group to check manifest for
         * @return true if permission is declared, false otherwise
         */
        fun hasAnyPermissionsDeclaredInManifest(context: Context, permission: PermissionGroup): Boolean {
            // Any failure, such as the package not being found, is treated as not declared.
            try {
                //First check if permission is declared in manifest
                val info =
                    context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
                // requestedPermissions is null when the app declares no permissions at all.
                val permissions = info.requestedPermissions ?: return false
                // One declared permission from the group is enough for true. The others need not
                // be declared.
                for (perm in permission.permissions) {
                    if (permissions.contains(perm)) {
                        return true
                    }
                }
            }
            catch (_: Exception) {
            }
            //Permission not found in manifest
            return false
        }

        /**
         * Requests the permissions of a permission group for this activity.
         * Best Practice: make use of `ActivityResultContracts.RequestMultiplePermissions()` for `launcher`
         * @param context context used to request permissions from user
         * @param permission the permission to request
         * @param launcher an activity result launcher configured to handle a permission request callback
         */
        @JvmStatic
        fun requestPermission(
            context: Context,
            permission: PermissionGroup,
            launcher: ActivityResultLauncher<Array<String>>
        ) {
            requestPermission(context, permission.permissions, launcher)
        }

        /**
         * Requests permissions from the user for this activity.
         * Best Practice: make use of `ActivityResultContracts.RequestMultiplePermissions()` for `launcher`
         * @param context context used to request permissions
         * @param permissions the list of permissions to request
         * @param launcher an activity result launcher configured to handle a permission request callback
         */
        @JvmStatic
        fun requestPermission(
            context: Context,
            permissions: Array<String>,
            launcher: ActivityResultLauncher<Array<String>>
        ) {
            // The launcher is launched only on completion. After a dismissal or an error the OS
            // request is never made, so the launcher's result callback never fires.
            showProminentDisclosures(context, permissions, false, object : IOnProminentDisclosuresCompleted {
                override fun onCompleted() {
                    markPermissionsRequested(context, permissions)
                    launcher.launch(permissions)
                }

                override fun onDismissed() {}

                override fun onError() {}
            })
        }

        /**
         * Requests permissions at  fragment level then notifies the fragment of the result
         *
         * @param fragment the fragment requesting permission and the fragment to notify of the request result
         * @param permissions the permissions being requested
         * @param requestCode the request code to use for the fragment request activity result launcher
         **/
        fun <T> requestPermissionForFragment(fragment: T, permissions: Array<String>, requestCode: Int)
                where T : Fragment, T : FileUtil.FileChooserTypeSelectionListener {
            // Requires an attached fragment, since a null context throws here.
            val context = fragment.context!!
            showProminentDisclosures(
                context, permissions, false,
                object : IOnProminentDisclosuresCompleted {
                    override fun onCompleted() {
                        // The result reaches the fragment's onRequestPermissionsResult under
                        // requestCode. Nothing happens if the disclosure is dismissed.
                        fragment.requestPermissions(permissions, requestCode)
                    }

                    override fun onDismissed() {}

                    override fun onError() {}
                }
            )
        }


        /**
         * Requests permissions at activity level then notifies the activity of the result
         *
         * @param activity the activity requesting permission
         * @param permissions the needed permissions
         * @param requestCode the request code to use for the activity request code
         **/
        fun <T> requestPermissionForActivity(activity: T, permissions: Array<String>, requestCode: Int)
                where T : FragmentActivity, T : FileUtil.FileChooserTypeSelectionListener {
            showProminentDisclosures(
                activity, permissions, false,
                object : IOnProminentDisclosuresCompleted {
                    override fun onCompleted() {
                        // The result reaches the activity's onRequestPermissionsResult under
                        // requestCode.
                        ActivityCompat.requestPermissions(activity, permissions, requestCode)
                    }

                    override fun onDismissed() {}

                    override fun onError() {}
                }
            )
        }

        /**
         * Shows any prominent disclosures for the permissions requested that have not been accepted by the user
         *
         * @param context context being run in
         * @param permissionStrings the permissions that are about to be requested
         * @param skipProminentDisclosure if the callback will be executed regardless of if the prominent disclosure should show & running in fragment context
         * @param callback fired after prominent disclosure popup is dismissed or if prominent disclosure has already been accepted
         */
        @JvmStatic
        fun showProminentDisclosures(
            context: Context,
            permissionStrings: Array<String>,
            skipProminentDisclosure: Boolean,
            callback: IOnProminentDisclosuresCompleted
        ) {
            //Need to sort out which prominent disclosures this permission requires
            val disclosures = ArrayList<PermissionProminentDisclosure>()
            val messages = arrayListOf<String>()
            // Messages keep the order in which each disclosure is first met. A disclosure shared
            // by several permissions contributes its message once.
            for (s in permissionStrings) {
                //Permission does not require a prominent disclosure
                val disclosure = PermissionProminentDisclosure.getDisclosureForPermission(s) ?: continue

                //Multiple permissions may have the same disclosure
                if (disclosures.contains(disclosure)) {
                    continue
                }
                disclosures.add(disclosure)

                //Get disclosure message for the permission
                val message = disclosure.getProminentDisclosure(context)
                // A disclosure with a null message is still kept in disclosures, so it is marked
                // accepted when the user agrees. If every message is null, no dialog appears and
                // the final branch completes without marking anything accepted.
                if (message != null) {
                    messages.add(message)
                }
            }

            //If there is a specialized way of handling the prominent disclosure, do that instead
            val componentAPI = ComponentAPIProvider.getComponentAPIProvider()
                .get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            // When a MyChartRef component is registered and its handleProminentDisclosure returns
            // true, it owns the whole flow and the built-in dialog below is never shown. This
            // check runs before skipProminentDisclosure, so the skip flag does not bypass it. The
            // disclosures are marked accepted only when that handler reports completion.
            if (componentAPI != null &&
                componentAPI.handleProminentDisclosure(
                    context, permissionStrings, object : IOnProminentDisclosuresCompleted {
                        override fun onCompleted() {
                            for (disclosure in disclosures) {
                                disclosure.markProminentDisclosureAccepted(context)
                            }
                            callback.onCompleted()
                        }

                        override fun onDismissed() {
                            callback.onDismissed()
                        }

                        override fun onError() {
                            callback.onError()
                        }
                    }
                )
            ) {
                return
            }

            // Skipping completes straight away and does not mark any disclosure as accepted.
            if (skipProminentDisclosure) {
                callback.onCompleted()
            } else if (messages.size > 0) {
                //Show a message
                //Message is all prominent disclosures doing an OS permission dialog, divided by a blank line
                //Note that in situation where 2 permissions are needed but have different prominent disclosures,
                //that the user will only have to accept them all once (instead of popups each with their own time
                //of pop up and accept)
                val sb = StringBuilder()
                // Messages are joined by blank lines. For example, messages A, B and C become
                // "A\n\nB\n\nC", and the share-info line is then appended after one more blank
                // line.
                for (i in messages.indices) {
                    sb.append(messages[i])
                    if (i + 1 < messages.size) {
                        //Insert newline to separate prominent disclosures
                        sb.append("\n\n")
                    }
                }
                // This uses the Application key, not the MyChartRef key above. displayName is null
                // when no Application component is registered, and it is still passed as the
                // format argument.
                val componentAPI = ComponentAPIProvider.getComponentAPIProvider()
                    .get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
                val displayName = componentAPI?.getAppDisplayName(context)
                val modalText = sb.append("\n\n").append(
                    context.resources.getString(R.string.wp_permissions_prominent_disclosures_share_info, displayName)
                ).toString()

                val alert = AlertUtil.makeAlertFragment(
                    context,
                    ContextProvider.get().context?.organization?.theme ?: componentAPI?.getDefaultTheme(),
                    /* title */ context.resources.getQuantityString(
                        R.plurals.wp_permissions_prominent_disclosures_title,
                        messages.size,
                        displayName
                    ),
                    /* text */ modalText,
                    false
                )
                alert.addPositiveButton(
                    context.resources.getString(R.string.wp_permissions_prominent_disclosures_agree)
                ) { _, _ ->
                    //Mark the disclosures as accepted
                    for (disclosure in disclosures) {
                        disclosure.markProminentDisclosureAccepted(context)
                    }
                    //Callbacks will continue with code to run after prominent disclosure accepted
                    callback.onCompleted()
                }
                alert.addNegativeButton(
                    context.resources.getString(R.string.wp_permissions_prominent_disclosures_skip)
                ) { _, _ ->
                    //Callbacks will not attempt to continue code after this
                    callback.onDismissed()
                }
                // The dialog is shown directly only while the activity's fragment manager is alive
                // and has not saved state. Otherwise the alert is queued for later and onError
                // fires at once. The queued alert's buttons can still call onCompleted or
                // onDismissed afterwards, so a caller may see onError followed by one of those.
                if (context is AppCompatActivity && !context.supportFragmentManager.isDestroyed && !context.supportFragmentManager.isStateSaved) {
                    alert.show(context.supportFragmentManager, PD_POPUP_DIALOG_TAG)
                } else {
                    resumeShowAlert(context, alert, PD_POPUP_DIALOG_TAG)
                    callback.onError()
                }
            } else {
                //Run callback directly
                callback.onCompleted()
            }
        }

        /**
         * Shows the given AlertDialogFragment once the FragmentManager has no more pending transactions to execute.
         * Uses a coroutine to run FragmentManager.executePendingTransactions() until it returns false before
         * showing the alert.
         *
         * This method should be used when showing an AlertDialogFragment during a state that would otherwise throw
         * an IllegalStateException due to FragmentManager.isStateSaved() returning true (ex: during the onResume()
         * lifecycle methods).
         * @param context context being run in
         * @param alert fragment to add
         * @param alertTag the tag uniquely identifying fragment
         */
        private fun resumeShowAlert(context: Context, alert: AlertUtil.AlertDialogFragment, alertTag: String) {
            CoroutineScope(Dispatchers.Main).launch {
                // For any other context the coroutine ends here, so the queued alert is never
                // shown.
                if (context !is AppCompatActivity) {
                    return@launch
                }
                var executedTransactions: Boolean
                // Drain the fragment manager's queue until a pass executes nothing. Only then is
                // the alert added, so it lands after any pending transactions.
                do {
                    //When no pending transactions, will return false
                    //When transactions, and get to move forward in pending transactions, will return true
                    //When transactions, but not move forward, will return false
                    executedTransactions = context.supportFragmentManager.executePendingTransactions()
                    //Have executed transaction, check for next iteration
                } while (executedTransactions)

                //Execute as soon as possible
                withContext(Dispatchers.Main) {
                    try {
                        AlertUtil.showAlertFragment(
                            context.supportFragmentManager,
                            alert, alertTag
                        )
                    } catch (_: IllegalStateException) {
                        //Tried to execute after activity has destroyed -- do not show alert
                    }
                }
            }
        }

        /**
         * Helper method to determine if all permissions were granted
         *
         * @param permissionMap map (from result of a permission request) to check,
         * @return true if all permissions were granted
         */
        @JvmStatic
        fun areAllPermissionsGranted(permissionMap: Map<String, Boolean>): Boolean {
            // An empty result, such as a cancelled request, counts as not granted rather than as
            // vacuously all granted.
            if (permissionMap.isEmpty()) {
                return false
            }
            for (isGranted in permissionMap.values) {
                if (!isGranted) {
                    return false
                }
            }
            return true
        }

        /**
         * Converts a list of Android WebKit request permissions into a list of Android manifest's usable
         * permission strings.
         *
         * Note that android.webkit.resource.PROTECTED_MEDIA_ID and android.webkit.resource.MIDI_SYSEX are mapped
         * to themselves.
         *
         * @param webkitPermissions Android `PermissionRequest`s to be converted to a runtime permission
         * @return a list of Pair that can be used to tell the user requesting a permission as well as the permission
         *         string usable with `requestPermissions` or `ActivityResultLauncher<Strings[]>.launch`
         *         (first= webPermissionString, second= manifestPermissionString)
         */
        @JvmStatic
        fun convertWebkitPermissionsToManifestPermissions(
            webkitPermissions: Array<String>
        ): List<Pair<String, String>> {
            val allowedPermissions = ArrayList<Pair<String, String>>()
            for (webPermission in webkitPermissions) {
                // WebKit resources not listed here are dropped. They never reach the launcher and
                // are never granted.
                when (webPermission) {
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> allowedPermissions.add(Pair(PermissionRequest.RESOURCE_AUDIO_CAPTURE, Manifest.permission.RECORD_AUDIO))
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> allowedPermissions.add(Pair(PermissionRequest.RESOURCE_VIDEO_CAPTURE, Manifest.permission.CAMERA))
                    // These two are passed through under their WebKit names rather than as
                    // manifest permission names.
                    PermissionRequest.RESOURCE_MIDI_SYSEX -> allowedPermissions.add(Pair(PermissionRequest.RESOURCE_MIDI_SYSEX, PermissionRequest.RESOURCE_MIDI_SYSEX))
                    PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> allowedPermissions.add(Pair(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                    else -> {
                        //no-op for disallowed permissions
                    }
                }
            }
            return allowedPermissions
        }

        /**
         * Converts a list of Android WebKit request permissions into a list of Android manifest's usable
         * permission strings.
         *
         * @param webkitPermissions Android `PermissionRequest`s to be converted to a runtime permission
         * @return a list of String that can be used with `requestPermissions` or `ActivityResultLauncher<Strings[]>.launch`
         */
        @JvmStatic
        fun convertWebkitPermissionsToManifestPermissionsList(
            webkitPermissions: Array<String>
        ):List<String> {
            // Keeps input order and any duplicates. Only the manifest side of each pair is
            // returned.
            return convertWebkitPermissionsToManifestPermissions(webkitPermissions).map { return@map it.second }
        }

        /**
         * Handles WebKit permission requests.
         *
         * Converts the requested WebKit permissions into manifest permissions and requests that the user allows
         * these if they have not yet done so.
         *
         * @param activity The context used for making permission requests, and if provided, showing prompts regarding the permissions requested.
         * @param permissionRequest The web request permission being made
         * @param launcher Specialized launcher used for receiving the result of a permission request
         * @return a WebkitPermissionRequestHandler for the given permission request
         */
        @JvmStatic
        fun handleWebkitPermissionRequest(
            activity: AppCompatActivity,
            permissionRequest: PermissionRequest,
            launcher: ActivityResultLauncher<Array<String>>
        ): WebkitPermissionRequestHandler {
            // The handler is built before the request starts and is handed back to the caller.
            val contextPermissionRequestReceiver =
                WebkitPermissionRequestHandler(activity, permissionRequest)
            val resources = convertWebkitPermissionsToManifestPermissionsList(permissionRequest.resources)
            // When no requested resource is allowed, this still runs the disclosure step with an
            // empty array and may launch the launcher with nothing to ask for.
            requestPermission(activity, resources.toTypedArray(), launcher)
            return contextPermissionRequestReceiver
        }

        /**
         * Grants all [PermissionRequest] allowed permissions that are granted (i.e. those given the OS-level permissions)
         * @param request the permission request given by WebKit
         */
        @JvmStatic
        fun webkitPermissionRequestGrantAllowedPermissions(
            activity: AppCompatActivity,
            request: PermissionRequest
        ) {
            val grantedAllowedPermissions =
                webkitPermissionRequestGetAllowedPermissions(activity, request.resources)
            // This is a partial grant: only resources whose OS permission is held are granted. The
            // request is denied only when none qualify.
            if (grantedAllowedPermissions.isNotEmpty()) {
                request.grant(grantedAllowedPermissions)
            } else {
                request.deny()
            }
        }

        /**
         * Converts the passed Array of WebKit permissions and returns those whose OS-level permissions have
         * been granted.
         *
         * @param activity Context used to check for if a runtime OS-level permission has been granted.
         * @param permissions WebKit permissions to check
         * @return an Array of String representing the granted WebKit permissions that have been given the OS-level permissions
         */
        private fun webkitPermissionRequestGetAllowedPermissions(
            activity: AppCompatActivity,
            permissions: Array<String>,
        ): Array<String> {
            // Each pair is filtered on its manifest permission but mapped back to the WebKit name,
            // because PermissionRequest.grant takes WebKit resource strings.
            val allowedPermissions =
                convertWebkitPermissionsToManifestPermissions(permissions).filter { permission ->
                    checkPermission(activity, permission.second)
                }.map { return@map it.first }
            return allowedPermissions.toTypedArray()
        }

        /**
         * Checks if the application currently has the given permission granted.
         * @param context context used to check permission
         * @param permission the permission to check
         * @return true if permission is granted, false if it is denied or blank
         */
        @JvmStatic
        fun checkPermission(context: android.content.Context, permission: String): Boolean {
            // Blank names return false without asking the system.
            if (permission.isBlank()) {
                return false
            }
            //Checks status of permission
            return ContextCompat.checkSelfPermission(context, permission) ==
                    PackageManager.PERMISSION_GRANTED
        }
    }
}
