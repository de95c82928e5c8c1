/*
 * Carries the billing document reply that Gson fills from the Data, FileExtension,
 * BlobResourceTicket and DecryptedDocID keys. The launcher activity uses either the inline data or
 * the ticket.
 */
package epic.mychart.android.library.billing

import com.google.gson.annotations.SerializedName

class GetBillingDocumentResponse(
    @SerializedName("Data") val data: ByteArray?,
    @SerializedName("FileExtension") val fileExtension: String?,
    @SerializedName("BlobResourceTicket") val blobResourceTicket: String?,
    @SerializedName("DecryptedDocID") val decryptedDocID: String?
) {
    /**
     * Equality uses only the ticket, so two responses with the same ticket but different data are
     * equal. Two responses with null tickets are also equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is GetBillingDocumentResponse && blobResourceTicket == other.blobResourceTicket
    }

    override fun hashCode(): Int {
        // A null ticket hashes to 0, which stays consistent with equals.
        return blobResourceTicket.hashCode()
    }

    override fun toString(): String {
        // contentToString prints each byte, or "null" when there is no data.
        return "GetBillingDocumentResponse(data=${data.contentToString()}, fileExtension=$fileExtension, blobResourceTicket=$blobResourceTicket, decryptedDocID=$decryptedDocID)"
    }

}
