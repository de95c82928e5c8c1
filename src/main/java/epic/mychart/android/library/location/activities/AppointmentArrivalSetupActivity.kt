/*
 * Lets the user turn on appointment arrival. The screen is built in code as a vertical list
 * holding a description and one button. Pressing the button stores the enabled setting through
 * LocationUtil, returns RESULT_OK and closes the screen. Leaving any other way, such as pressing
 * back, keeps the Activity's default RESULT_CANCELED.
 */
package epic.mychart.android.library.location.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brivitra.patientengagement.core.session.UserContext
import epic.mychart.android.library.R
import epic.mychart.android.library.utilities.LocationUtil

/**
 * Sets up appointment arrival: the user turns it on, and the screen returns RESULT_OK.
 */
class AppointmentArrivalSetupActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.wp_account_settings_appointment_arrival_title)
        // The views are created in code, so the screen needs no layout resource.
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        layout.addView(TextView(this).apply { setText(R.string.wp_account_settings_appointment_arrival_description) })
        layout.addView(Button(this).apply {
            setText(R.string.wp_appointment_arrival_turn_on)
            setOnClickListener {
                // The setting is stored before the result is set and the screen finishes, so the
                // caller already sees arrival enabled when it handles RESULT_OK.
                LocationUtil.setAppointmentArrivalEnabled(true)
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
        setContentView(layout)
    }

    /**
     * makeIntent only checks that userContext is non-null. The user context is not put into the
     * intent.
     */
    companion object {
        /** Null without a signed-in user. */
        @JvmStatic
        fun makeIntent(context: Context, userContext: UserContext?): Intent? =
            userContext?.let { Intent(context, AppointmentArrivalSetupActivity::class.java) }
    }
}
