/*
 * Represents one patient context of the signed-in user, reading shared state through the static
 * current user in WPUser. Nickname and color changes are copied onto that user when this patient
 * is the user's own record. Photo, color and text color lookups go to PatientAvatars, and a photo
 * update clears the ImageLoader cache entry. Feature load status is resolved by account id through
 * WPUser, which calls back into getFeatureStatus(true) to read the superclass value.
 */
package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap
import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI.FeatureLoadStatus
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.utilities.DateUtil
import com.brivitra.patientengagement.core.utilities.guard
import epic.mychart.android.library.alerts.AlertCache
import epic.mychart.android.library.api.interfaces.IWPPatient
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener

class WPPatient : MyChartPatient(), IWPPatient {

    override fun getAccountId(): String? {
        return accountId
    }

    override fun asPatient(): WPPatient {
        return this
    }

    override fun asUser(): Nothing? {
        return null
    }

    override fun getPatientIndex(): Int {
        val user: WPUser? = WPUser.getCurrentUser()
        // Lookup goes through equals, so it matches by identifier. It returns -1 when this patient
        // is not in the current user's list, and 0 when there is no user.
        return if (user != null) user.patientData.indexOf(this) else 0
    }

    fun getAccessExpirationString() : String {
        return DateUtil.getDateString(accessExpirationDate, DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR)
    }

    override fun isProxySubject(): Boolean {
        val currentUser: WPUser? = WPUser.getCurrentUser()
        // A patient counts as a proxy subject whenever its account id differs from the current
        // user's, so with no current user it is one unless its own account id is null.
        return currentUser?.getAccountId() != getAccountId()
    }

    override fun updateNickname(nickname: String?) {
        if (guard(nickname != getNickname()) != null) return
        super.updateNickname(nickname)

        // Only the user's own record is mirrored onto the user, so both copies keep the same
        // nickname.
        if (!isProxySubject()) {
            //Update the user's copy of the patient
            val currentUser: WPUser? = WPUser.getCurrentUser()
            currentUser?.updateNickname(nickname)
        }
    }

    override fun updateColorIndex(colorIndex: Int) {
        if (guard(colorIndex != getColorIndex()) != null) return
        super.updateColorIndex(colorIndex)

        if (!isProxySubject()) {
            //Update the user's copy of the patient
            val currentUser: WPUser? = WPUser.getCurrentUser()
            currentUser?.updateColorIndex(colorIndex)
        }
    }

    //region Photo Methods
    override fun getPhoto(context: Context?, cache: Boolean, listener: IWPPersonPhotoListener?): Bitmap? {
        return PatientAvatars.getPhoto(context, this, cache, listener)
    }

    override fun updatePhoto(photo: Bitmap?) {
        super.updatePhoto(photo)
        // Clears the cached image for this person so the next photo request loads the new bitmap.
        ImageLoader.invalidateCache(PersonPhotoDataSource(this, null, null))
    }

    fun getFeatureStatus(fromSuper: Boolean): FeatureLoadStatus? {
        return if (fromSuper) {
            // WPUser.getFeatureLoadStatusByAccount passes true here, so it reads the stored value
            // instead of looping back through the getFeatureLoadStatus override below.
            super.getFeatureLoadStatus()
        } else WPUser.getFeatureLoadStatusByAccount(accountId)
    }

    fun hasServiceAreas(): Boolean {
        return !allowedServiceAreas.isEmpty()
    }

    override fun getAlerts(): List<Any?> {
        return AlertCache.getInstance().getCachedAlertsForPatient(this)
    }

    override fun getPhoto(context: Context?, forceDefault: Boolean, listener: IImageLoaderListener?): Bitmap? {
        return PatientAvatars.getPhoto(context, this, forceDefault, listener)
    }

    override fun getColor(context: Context): Int {
        return PatientAvatars.getColor(context, this)
    }

    override fun getTextColor(context: Context): Int {
        return PatientAvatars.getTextColor(context, this)
    }

    override fun hashCode(): Int {
        return accountId.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        // Matches any IPEPatient with the same identifier, not only WPPatient instances.
        return other is IPEPatient && identifier == other.identifier
    }


    override fun getFeatureLoadStatus(): FeatureLoadStatus? {
        return WPUser.getFeatureLoadStatusByAccount(accountId)
    }

    companion object PatientCompanion {

        @JvmStatic
        val patientList: List<WPPatient>
            get() {
                val currentUser: WPUser? = WPUser.getCurrentUser()
                // With no signed-in user the list is empty, so every lookup through it misses.
                return currentUser?.patientList ?: emptyList()
            }

        @JvmStatic
        fun indexOfPatient(patient: IPEPatient): Int {
            // Clamps a miss to 0; a patient absent from the list gets indexOf -1, which becomes 0,
            // the first entry.
            return Math.max(0, patientList.indexOf(patient))
        }
    }
    //endregion
}
