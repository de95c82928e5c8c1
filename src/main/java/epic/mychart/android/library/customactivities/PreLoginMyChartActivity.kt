package epic.mychart.android.library.customactivities

import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.permissions.PermissionGroup
import com.brivitra.patientengagement.core.permissions.PermissionUtil
import epic.mychart.android.library.R
import epic.mychart.android.library.customobjects.PhonebookError

/**
 * The base of the screens shown before login. A subclass restores its state, sets up its views
 * and loads its data through the hooks below; the data it hands to [retainData] survives a
 * configuration change and comes back through [restoreRetainedData].
 */
abstract class PreLoginMyChartActivity : AppCompatActivity() {
    /** The screen's action bar, which may show a view of the screen's own (a search box). */
    @JvmField
    protected var actionBar: ActionBar? = null

    private var statusDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar = supportActionBar?.apply { setDisplayShowCustomEnabled(true) }
        savedInstanceState?.let { restoreInstanceState(it) }
        @Suppress("DEPRECATION")
        val restored = restoreRetainedData(lastCustomNonConfigurationInstance)
        setupFromSavedState(savedInstanceState)
        setupViews()
        if (!restored || !isDataLoaded()) {
            loadData()
        }
    }

    /** A screen that uses the device's location asks for the permission once, when it first starts. */
    override fun onStart() {
        super.onStart()
        if (usesLocationPermission() && !PermissionUtil.hasPermission(this, PermissionGroup.LOCATION)
            && !PermissionUtil.wasPermissionRequested(this, PermissionGroup.LOCATION)) {
            PermissionUtil.requestPermission(this, PermissionGroup.LOCATION, object : PermissionUtil.PermissionCallback {
                override fun onGranted() {}
                override fun onDenied() {}
                override fun onPermanentlyDenied() {}
                override fun onCancelled() {}
            })
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        if (isDataLoaded() && isReadyToShow()) {
            refreshData()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRetainCustomNonConfigurationInstance(): Any? = retainData()

    /** Ends the splash screen: the activity finishes without a closing animation. */
    protected fun finishSplash() {
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    protected abstract fun restoreInstanceState(savedInstanceState: Bundle)

    /** @return true when [data] restored the activity's data, so it need not load again. */
    protected abstract fun restoreRetainedData(data: Any?): Boolean

    protected open fun setupFromSavedState(savedInstanceState: Bundle?) {}

    protected open fun saveInstanceState(outState: Bundle) {}

    /** The screen's data has arrived. */
    protected open fun onDataLoaded() {}

    protected open fun usesLocationPermission(): Boolean = false

    /** Shows a message while the screen waits: its positive button opens settings, the negative one gives up. */
    protected fun showStatusDialog(message: String, onCancel: DialogInterface.OnCancelListener, cancelable: Boolean, onClick: DialogInterface.OnClickListener) {
        hideStatusDialog()
        statusDialog = AlertDialog.Builder(this).setMessage(message).setCancelable(cancelable).setOnCancelListener(onCancel)
            .setPositiveButton(R.string.wp_prelogin_status_settings, onClick).setNegativeButton(R.string.wp_generic_cancel, onClick).show()
    }

    protected fun hideStatusDialog() {
        statusDialog?.dismiss()
        statusDialog = null
    }

    protected fun showError(@StringRes message: Int) {
        AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.wp_generic_ok, null).show()
    }

    /** The phonebook could not be loaded: the user is told so. */
    protected fun handlePhonebookError(error: PhonebookError?) {
        showError(R.string.wp_prelogin_phonebook_error)
    }

    protected abstract fun loadData()

    protected abstract fun setupViews()

    protected abstract fun isDataLoaded(): Boolean

    protected abstract fun isReadyToShow(): Boolean

    protected abstract fun retainData(): Any?

    protected open fun refreshData() {}
}
