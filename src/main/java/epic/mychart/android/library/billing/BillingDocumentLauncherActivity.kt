/*
 * Shows a billing document as a PDF. onCreate copies the intent's query parameters into fields and
 * finishes when a required one is blank; loadData then requests the document with the patient
 * context, or the user context if there is none. A pdf response either carries the bytes inline or
 * carries a ticket that a second request downloads, and both paths end in showDocument.
 * showDocument picks a title from the document type, starts PdfViewerActivity and finishes. Any
 * other extension, a missing ticket or a failed request goes to onLoadFailed, which shows an alert
 * whose OK button finishes the activity.
 */
package epic.mychart.android.library.billing

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.brivitra.patientengagement.core.compat.getParcelableArrayListExtraCompat
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.AlertUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.documents.GeneratedBlobResourceWebServiceAPI
import com.brivitra.patientengagement.core.utilities.guard
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException
import epic.mychart.android.library.R
import epic.mychart.android.library.customactivities.TitledMyChartActivity
import epic.mychart.android.library.customviews.PdfViewerActivity
import epic.mychart.android.library.general.WPUser
import epic.mychart.android.library.prelogin.WebServer
import epic.mychart.android.library.utilities.AuditLog
import epic.mychart.android.library.webapp.Parameter

/**
 * An activity launcher to display billing documents. The intent using which this activity is being
 * launched should contain the query parameters. An unexpected case is handled
 * by finishing the current activity.
 *
 */
class BillingDocumentLauncherActivity : TitledMyChartActivity() {

    // Null until the intent's parameters name them; a missing one finishes the activity.
    private var blobKey: String? = null
    /**
     * fileName is not among the required parameters checked in onCreate, so it may stay null.
     */
    private var fileName: String? = null
    private var docType: String? = null
    private var docID: String? = null
    private var billSys: String? = null
    /**
     * pesId is optional: it is passed to the request and, for docType "2", chooses between the
     * letter and dental estimate titles.
     */
    private var pesId: String? = null
    private var earId: String? = null

    /**
     * Set in setupViews, so showLoadingView and hideLoadingView must not run before setupViews.
     */
    private lateinit var loadingView: View

    /**
     * This layout must contain Loading_Container and wp_loading_message, which setupViews looks
     * up.
     */
    override fun getLayoutId(): Int {
        return R.layout.wp_general_fragment_container
    }

    /**
     * Nothing is saved or retained, so a recreated activity reads its parameters from the intent
     * again.
     */
    override fun onRestoreState(savedInstanceState: Bundle) {}

    override fun isRefreshable(): Boolean {
        return false
    }

    override fun restoreRetainedData(data: Any?): Boolean {
        return false
    }

    /**
     * loadData is the only path that starts the network request.
     */
    override fun loadData() {
        requestDocument()
    }

    override fun getRetainedData(): Any? {
        return null
    }

    override fun onSaveState(savedInstanceState: Bundle) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Names are matched exactly and case-sensitively ("PesId" has a capital P). Unknown names
        // are ignored, and a repeated name keeps its last value. If the extra is missing,
        // parameters is null and every field stays null.
        intent?.getParcelableArrayListExtraCompat("queryparameters", Parameter::class.java)?.filterNotNull().let { parameters ->
            parameters?.forEach { parameter ->
                when (parameter.name) {
                    "fileKey" -> blobKey = parameter.value
                    "fileName" -> fileName = parameter.value
                    "type" -> docType = parameter.value
                    "id" -> docID = parameter.value
                    "billSys" -> billSys = parameter.value
                    "PesId" -> pesId = parameter.value
                    "earId" -> earId = parameter.value
                    else -> {}
                }
            }
        }

        // Need to finish in case any of the required params are blank
        listOf(blobKey, docType, docID, billSys, earId)
                .any { StringUtils.isNullOrWhiteSpace(it) }
                .also {
                    // For example, a list with fileKey, type, billSys and earId but an empty id
                    // makes any() true, so the activity closes. fileName and pesId are never
                    // checked.
                    if (it) {
                        finish()
                    }
                }
    }

    override fun isDataAvailable(): Boolean {
        return false
    }

    /**
     * Nothing is drawn here; the document is displayed by PdfViewerActivity, which showDocument
     * starts.
     */
    override fun displayData() {
    }

    override fun setupViews() {
        loadingView = findViewById<View>(R.id.Loading_Container)
        findViewById<TextView>(R.id.wp_loading_message).setText(R.string.wp_document_loading_title)
        showLoadingView()
    }

    private fun requestDocument() {
        // Both contexts come from the current server and user; the patient one also uses the
        // active patient, which may be null.
        val userContext: UserContext? = ContextProvider.get().getContext(WebServer.current, WPUser.getCurrentUser())
        val patientContext: PatientContext? = ContextProvider.get().getContext(WebServer.current, WPUser.getCurrentUser(), WPUser.getActivePatientOrNull())
        // Prefer the patient context when one is available.
        val context: UserContext? = patientContext ?: userContext
        val getBillingDocumentRequest = BillingWebServiceAPI.getApi().getBillingDocument(
                context,
                blobKey,
                docType,
                docID,
                billSys,
                earId,
                pesId,
                true
        )
        // The same context that fetched the document is passed on, so the blob download uses it as
        // well.
        getBillingDocumentRequest.setCompleteListener { response: GetBillingDocumentResponse ->
            onDocumentResponse(context, response)
        }
        getBillingDocumentRequest.setErrorListener { error: WebServiceFailedException ->
            onDocumentError(error)
        }
        getBillingDocumentRequest.run()
    }

    private fun onDocumentResponse(userContext: UserContext?, response: GetBillingDocumentResponse) {
        // The check ignores case, so "PDF" lowercases to "pdf" and passes, while a null extension
        // becomes "" and fails.
        val fileExtension = response.fileExtension?.lowercase() ?: ""
        if (fileExtension != "pdf") {
            onLoadFailed(null)
        } else if (response.data != null) {
            // We have the document data, the document is inline.
            showDocument(response.data, response.decryptedDocID)
        } else {
            // A ticket is only used when no inline data came back, because inline data is checked
            // first.
            if (!StringUtils.isNullOrWhiteSpace(response.blobResourceTicket)) {
                // We have the blob resource ticket to get the blob, so we download the blob.
                val GeneratedBlobResourceWebServiceAPI = GeneratedBlobResourceWebServiceAPI.getApi()
                // The downloaded bytes go to onBlobDownloaded together with the original response,
                // which supplies decryptedDocID for the title.
                val request = GeneratedBlobResourceWebServiceAPI.getBlobResource(userContext, response.blobResourceTicket, null)
                request.setCompleteListener { data: ByteArray ->
                    onBlobDownloaded(response, data)
                }
                request.setErrorListener { error: WebServiceFailedException ->
                    onBlobDownloadError(error)
                }
                request.run()
            } else {
                // Can't launch the document because there's no blob.
                onLoadFailed(null)
            }
        }
    }

    private fun showDocument(data: ByteArray?, decryptedDocID: String?) {
        if (guard(!isFinishing && !isDestroyed) != null) {
            // Don't do the rest to avoid exceptions when doing work on a dead activity.
            return
        }
        // Assigned in every branch of the when, so it is always set before use.
        var title: String
        when (docType) {
            "2" -> {
                // Letter or Dental Estimate
                title = if (StringUtils.isNullOrWhiteSpace(pesId)) {
                    // For example, docType "2" with a blank pesId gives the letter title, and with
                    // any non-blank pesId the dental estimate title.
                    getString(R.string.wp_billing_document_letter_title)
                } else {
                    getString(R.string.wp_billing_document_dental_estimate_title)
                }
            }
            "1" -> {
                // Statement
                title = getString(R.string.wp_billing_document_statement_title)
            }
            "3" -> {
                // Receipt
                title = if (StringUtils.isNullOrWhiteSpace(decryptedDocID)) {
                    getString(R.string.wp_billing_document_receipt_default_title)
                } else {
                    // The decrypted document ID is formatted into the receipt title string.
                    getString(R.string.wp_billing_document_receipt_title, decryptedDocID)
                }
            }
            else -> {
                // Any other document type.
                title = getString(R.string.wp_billing_document_default_title)
            }
        }
        hideLoadingView()
        val i = PdfViewerActivity.createIntent(
                baseContext,
                data,
                title,
                true,
                true,
                ""
        )
        // The viewer gets the same title that is then set on this activity.
        startActivity(i)
        setTitle(title)
        AuditLog.logAction("")
        // Finishing right after starting the viewer removes this activity, so going back from the
        // viewer skips it.
        finish()
    }

    private fun onBlobDownloaded(response: GetBillingDocumentResponse, data: ByteArray) {
        showDocument(data, response.decryptedDocID)
    }

    private fun onBlobDownloadError(error: WebServiceFailedException) {
        onLoadFailed(null)
    }

    /**
     * Every failure path ends here and shows the same message.
     */
    private fun onLoadFailed(error: WebServiceFailedException?) {
        if (guard(!isFinishing && !isDestroyed) != null) {
            // Don't do the rest to avoid exceptions when doing work on a dead activity.
            return
        }
        hideLoadingView()
        val title: String? = null
        // The message is formatted with the current server's brand name, which is null when there
        // is no current server.
        val message = getString(R.string.wp_document_center_load_Failed, WebServer.current?.myChartBrandName)
        val dialog = AlertUtil.makeAlertFragment(this, ContextProvider.getThemeForCurrentOrganization(), title, message, true)
        // Only the OK button closes the activity, so the user must dismiss the alert before it
        // finishes.
        dialog.addOKButton(this, DialogInterface.OnClickListener { _: DialogInterface?, _: Int ->
            dialog.dismiss()
            finish()
        })
        dialog.show(supportFragmentManager, null)
    }

    /**
     * Called from setupViews, so the loading message shows until the document or an error arrives.
     */
    private fun showLoadingView() {
        loadingView.visibility = View.VISIBLE
    }

    private fun hideLoadingView() {
        loadingView.visibility = View.GONE
    }

    /**
     * Request errors from the first call are routed to the same alert as a bad extension or a
     * missing blob.
     */
    private fun onDocumentError(error: WebServiceFailedException) {
        onLoadFailed(error)
    }

}
