package com.brivitra.patientengagement.core.permissions

import android.webkit.PermissionRequest
import androidx.appcompat.app.AppCompatActivity

/**
 * Answers a web page's permission request once the user has answered the OS permission request.
 */
class WebkitPermissionRequestHandler(private val activity: AppCompatActivity, private val permissionRequest: PermissionRequest) {
    fun handleResult() {
        PermissionUtil.webkitPermissionRequestGrantAllowedPermissions(activity, permissionRequest)
    }
}
