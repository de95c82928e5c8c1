/*
 * Test helper that links a health-data source the same way the link screen does, and returns the
 * linked id. It asks HealthDataUploader for a linked id and waits for the asynchronous callback to
 * set it. It then gives the sync job scheduler a bundle that describes the link. The id it returns
 * is the same one written into the bundle, so callers can match later uploads against it.
 */
package epic.mychart.android.library.healthlinks

import com.brivitra.patientengagement.core.mychartweb.waitFor
import android.os.Looper
import android.os.PersistableBundle
import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.general.CustomStrings
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Links the signed-in patient's source as the screen does: a linked id from the server, then the sync job. */
fun linkSource(source: FlowsheetReadingExternalSource, rows: IntArray, wprid: String = WPUser.getActivePersonOrNew().accountId): String {
    var linkedId: String? = null
    HealthDataUploader.createLinkedId(source, object : HealthDataUploader.UploadCallback {
        override fun onFailed(error: epic.mychart.android.library.customobjects.PhonebookError?) {}
        override fun onSucceeded(result: String) { linkedId = result }
    })
    // Blocks until onSucceeded stores a result, because the bundle below must carry a real linked
    // id.
    waitFor { linkedId != null }
    // Every bundle key is this prefix followed by a field name, for example the prefix plus orgid.
    val key = "epic.mychart.android.library.googlefit.GoogleFitJobScheduler#"
    GoogleFitJobScheduler(RuntimeEnvironment.getApplication()).scheduleJob(PersistableBundle().apply {
        putString(key + "orgid", CustomStrings.getOrgId())
        putString(key + "wprid", wprid)
        putString(key + "linkedid", linkedId)
        putString(key + "refreshtoken", "refresh-token")
        putString(key + "serverurl", MyChartManager.getUrlForWebServices())
        putIntArray(key + "enabledrows", rows)
        // The Wi-Fi-only choice is stored as an int flag, set to 1 here.
        putInt(key + "wifionly", 1)
        // The source is stored by its numeric value, because a PersistableBundle holds only
        // primitives, strings and their arrays, not enums.
        putInt(key + "externalsource", source.value)
    })
    return linkedId!!
}
