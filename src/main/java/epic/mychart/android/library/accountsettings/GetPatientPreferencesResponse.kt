package epic.mychart.android.library.accountsettings

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The patient's contact preferences and the date of the last password change (yyyy-MM-dd).
 */
class GetPatientPreferencesResponse {
    @SerializedName("Email") var email: String? = null
    @SerializedName("Phone") var phone: String? = null
    @SerializedName("LastPasswordChange") private var lastPasswordChangeDate: String? = null

    val lastPasswordChange: Date?
        get() = lastPasswordChangeDate?.let { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(it) }
}
