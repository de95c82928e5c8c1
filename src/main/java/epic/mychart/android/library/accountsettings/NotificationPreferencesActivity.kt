/*
 * Builds a screen in code that lists the email address and phone number passed in its Intent, one
 * per line, under the contact-information title. createIntent is how those extras get filled.
 */
package epic.mychart.android.library.accountsettings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import epic.mychart.android.library.R

/**
 * Shows the email address and phone number that the patient's notifications go to.
 */
class NotificationPreferencesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.wp_account_settings_contact_information_title)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // Email comes first, then phone; a missing extra shows as an empty line rather than being
        // skipped.
        listOf(EXTRA_EMAIL, EXTRA_PHONE).forEach { extra ->
            layout.addView(TextView(this).apply { text = intent.getStringExtra(extra).orEmpty() })
        }
        setContentView(layout)
    }

    companion object {
        private const val EXTRA_EMAIL = "NotificationPreferencesActivity#EMAIL"
        private const val EXTRA_PHONE = "NotificationPreferencesActivity#PHONE"

        /**
         * A null email or phone is accepted and later shows as an empty line.
         */
        @JvmStatic
        fun createIntent(context: Context, email: String?, phone: String?): Intent? =
            Intent(context, NotificationPreferencesActivity::class.java).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_PHONE, phone)
    }
}
