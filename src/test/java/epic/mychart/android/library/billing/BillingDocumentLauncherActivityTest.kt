/*
 * Each test starts the server, adds a patient with no extra features and signs in. It then
 * launches the billing document launcher with its query parameters packed as Parameter objects
 * under "queryparameters". launch waits until the activity finishes by itself and returns it with
 * the next activity it started. That is either the PDF viewer, whose extras name a title and a
 * file on disk, or null. stop ends the user session before stopping the server, so the next test
 * begins signed out.
 */
package epic.mychart.android.library.billing

import android.content.Intent
import com.brivitra.patientengagement.core.mychartweb.signIn
import com.brivitra.patientengagement.core.mychartweb.waitFor
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.customviews.PdfViewerActivity
import epic.mychart.android.library.general.WPUserManager
import epic.mychart.android.library.webapp.Parameter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer
import java.io.File

/** Billing documents of the signed-in patient, fetched from the stub server and handed to the PDF viewer. */
@RunWith(RobolectricTestRunner::class)
class BillingDocumentLauncherActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer

    @Before
    fun start() {
        server = PortalServer.start()
        server.useWithPatient("pat")
        server.signIn()
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    /**
     * Pairs are turned into Parameter objects in the order given. The returned intent is null when
     * the launcher finished without starting any activity.
     */
    private fun launch(vararg parameters: Pair<String, String>): Pair<BillingDocumentLauncherActivity, Intent?> {
        val intent = Intent(app, BillingDocumentLauncherActivity::class.java)
            .putParcelableArrayListExtra("queryparameters", ArrayList(parameters.map { Parameter(it.first, it.second) }))
        val activity = Robolectric.buildActivity(BillingDocumentLauncherActivity::class.java, intent).setup().get()
        // The document is fetched off the main thread, so finishing is the one signal that the
        // launcher has either handed over to the viewer or given up.
        waitFor { activity.isFinishing }
        return activity to shadowOf(activity).nextStartedActivity
    }

    /**
     * Reads the whole file named by the viewer's file extra and decodes it as UTF-8, so assertions
     * can look for the %PDF-1.4 header and text operators such as (Statement) Tj.
     */
    private fun Intent.document() = File(getStringExtra("PdfViewerActivity.EXTRA_FILE")!!).readBytes().decodeToString()

    @Test
    fun aStatementIsFetchedAndOpensInThePdfViewer() {
        val (_, viewer) = launch("fileKey" to "STMT-1", "fileName" to "statement.pdf", "type" to "1", "id" to "D1", "billSys" to "HB", "earId" to "E1")
        assertEquals(PdfViewerActivity::class.java.name, viewer!!.component!!.className)
        // The title Statement is asserted even though the parameters carry only fileName
        // statement.pdf and type 1, so the title does not come from fileName.
        assertEquals("Statement", viewer.getStringExtra("PdfViewerActivity.EXTRA_TITLE"))
        assertTrue(viewer.document().startsWith("%PDF-1.4") && viewer.document().contains("(Statement) Tj"))
    }

    @Test
    fun aDocumentStoredAsABlobIsDownloadedByItsTicket() {
        // No fileName is passed here, yet the viewer still gets the title Receipt 2002, which
        // appears in none of the parameters.
        val (_, viewer) = launch("fileKey" to "RCPT-1", "type" to "3", "id" to "D2", "billSys" to "HB", "earId" to "E1")
        assertEquals("Receipt 2002", viewer!!.getStringExtra("PdfViewerActivity.EXTRA_TITLE"))
        assertTrue(viewer.document().startsWith("%PDF-1.4"))
    }

    @Test
    fun aMissingParameterFinishesWithoutAsking() {
        // Compared with the statement case, fileName and earId are left out. The launcher finishes
        // and starts no viewer at all.
        val (activity, viewer) = launch("fileKey" to "STMT-1", "type" to "1", "id" to "D1", "billSys" to "HB")
        assertTrue(activity.isFinishing)
        assertNull(viewer)
    }
}
