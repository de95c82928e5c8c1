package com.brivitra.patientengagement.core.permissions

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionUtilTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val outcomes = mutableListOf<String>()
    private val callback = object : PermissionUtil.PermissionCallback {
        override fun onGranted() { outcomes += "granted" }
        override fun onDenied() { outcomes += "denied" }
        override fun onPermanentlyDenied() { outcomes += "permanentlyDenied" }
        override fun onCancelled() { outcomes += "cancelled" }
    }

    private fun pressDisclosureButton(which: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val disclosure = activity.supportFragmentManager.findFragmentByTag("PD_POPUP") as DialogFragment
        (disclosure.dialog as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheDisclosureFirstThenRequestsAndReportsDenial() {
        val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(background, true)
        PermissionUtil.requestPermission(activity, PermissionGroup.BACKGROUND_LOCATION, callback)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).lastRequestedPermission)

        pressDisclosureButton(DialogInterface.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(background), request.requestedPermissions)
        assertTrue(PermissionUtil.wasPermissionRequested(activity, PermissionGroup.BACKGROUND_LOCATION))
        assertNull(PermissionProminentDisclosure.BACKGROUND_LOCATION.getProminentDisclosure(activity))

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("denied"), outcomes)
        assertFalse(PermissionUtil.hasPermission(activity, PermissionGroup.BACKGROUND_LOCATION))
    }

    @Test
    fun skippingTheDisclosureCancelsWithoutAskingAndKeepsItPending() {
        PermissionUtil.requestPermission(activity, PermissionGroup.BACKGROUND_LOCATION, callback)
        pressDisclosureButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf("cancelled"), outcomes)
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertFalse(PermissionUtil.wasPermissionRequested(activity, PermissionGroup.BACKGROUND_LOCATION))
        assertTrue(PermissionProminentDisclosure.BACKGROUND_LOCATION.getProminentDisclosure(activity) != null)
    }
}
