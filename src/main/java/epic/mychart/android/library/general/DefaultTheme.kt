package epic.mychart.android.library.general

import com.brivitra.patientengagement.core.session.DefaultPETheme
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * The SDK's theme for screens shown without an organization: the core's default theme.
 */
class DefaultTheme : IPETheme by DefaultPETheme {
    companion object {
        @JvmStatic
        fun getTheme(): IPETheme = DefaultTheme()
    }
}
