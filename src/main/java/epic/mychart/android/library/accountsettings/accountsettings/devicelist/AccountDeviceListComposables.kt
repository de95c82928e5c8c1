/*
 * Holds the row a lazy list shows when there are no devices to list: one centred body-text line,
 * padded by 8 dp and filling the width.
 */
package epic.mychart.android.library.accountsettings.accountsettings.devicelist

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import epic.mychart.android.library.R

object AccountDeviceListComposables {
    /**
     * Reads the string through LocalContext.current, so it can only be called inside a LazyColumn
     * or LazyRow item scope during composition.
     */
    val noDevicesItem: (@Composable LazyItemScope.() -> Unit) = {
        MyChartText(
            text = LocalContext.current.getString(R.string.wp_account_settings_no_devices),
            modifier = Modifier
                .padding(8.dp)
                .fillMaxWidth(),
            ramp = FontRamp.Body,
            align = TextAlign.Center
        )
    }
}
