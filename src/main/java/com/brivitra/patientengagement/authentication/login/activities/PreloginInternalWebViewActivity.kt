/*
 * Shows a web page before login inside this activity by passing settings from its launch intent to
 * a PreloginInternalWebViewFragment. The companion's getWebViewIntent writes those settings as
 * extras, and the lazy properties read them back with fallbacks when they are absent. onCreate
 * sets up the fragment, themes the bars from the LoginTheme, and lays the views out edge to edge.
 * The action bar has one close item that finishes the activity, shown as a colored icon or, in the
 * extensibility mode, as colored login text. On each resume the activity finishes itself if the
 * deep link component reports a deep link pended for login.
 */
package com.brivitra.patientengagement.authentication.login.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.LoginTheme
import com.brivitra.patientengagement.core.compat.getSerializableExtraCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.UiUtil
import kotlin.jvm.JvmStatic

internal class PreloginInternalWebViewActivity : PreloginActivity() {

    /**
     * Holds the fragment in the container, whether onCreate reused it or created it.
     */
    private var webFragment: PreloginInternalWebViewFragment? = null

    private val url: String? by lazy { intent?.getStringExtra(URL_KEY) }
    private val orgId: String? by lazy { intent?.getStringExtra(ORG_ID_KEY) }
    /**
     * Falls back to a default LoginTheme when the extra is missing, so the theme reads below
     * always have a value.
     */
    private val loginTheme: LoginTheme by lazy { intent?.getSerializableExtraCompat(LOGIN_THEME_KEY, LoginTheme::class.java) ?: LoginTheme() }
    /**
     * An empty array when the extra is absent; getWebViewIntent always puts at least the url here.
     */
    private val allowedHosts: Array<String> by lazy { intent?.getStringArrayExtra(ALLOWED_HOSTS_KEY) ?: arrayOf() }
    /**
     * The `== true` check turns a null intent into false as well as a missing extra.
     */
    private val isPreloginExtensibility: Boolean by lazy { intent?.getBooleanExtra(IS_PRELOGIN_EXTENSIBILITY, false) == true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wp_login_prelogin_webview_activity)
        // A fragment restored after the activity is recreated is reused; otherwise a new one is
        // placed in the container.
        webFragment = supportFragmentManager.findFragmentById(R.id.wp_prelogin_webview_container) as? PreloginInternalWebViewFragment
        if (webFragment == null) {
            // The `!= false` check makes a null intent count as a root web view: null != false is
            // true, so only an explicit false extra gives false.
            webFragment = PreloginInternalWebViewFragment.newInstance(url, allowedHosts, isPreloginExtensibility, intent?.getBooleanExtra(IS_ROOT_WEB_VIEW_KEY, true) != false, orgId, loginTheme)
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.wp_prelogin_webview_container, webFragment!!)
                .commit()
        }

        setActionBarColor(
            loginTheme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TINT_COLOR),
            loginTheme.getBrandedColor(this, IPETheme.BrandedColor.BAR_TEXT_COLOR))
        // A blank title keeps the action bar free of text apart from the menu item.
        title = ""

        SystemBarsUtils.configureEdgeToEdge(
            this,
            findViewById<View>(R.id.wp_sudo_status_bar),
            findViewById<View>(R.id.wp_sudo_action_bar),
            findViewById(R.id.wp_root_component_view),
            findViewById<ViewGroup>(R.id.wp_main_layout_view),
            findViewById<FrameLayout>(R.id.wp_prelogin_webview_container),
            loginTheme
        )
        SystemBarsUtils.applyThemeToSystemBars(this, loginTheme)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Skips inflating when the close item is already in the menu, so repeat calls do not add
        // it twice.
        if (menu.findItem(R.id.wp_mychartweb_close) == null) {
            menuInflater.inflate(R.menu.wp_mychart_close, menu)
            val closeItem = menu.findItem(R.id.wp_mychartweb_close)
            val actionBarButtonColor = loginTheme.getBrandedColor(
                this, IPETheme.BrandedColor.BAR_BUTTON_COLOR)
            // In extensibility mode the icon is removed and the item shows the login string, with
            // a span over the whole text in the bar button color.
            if (isPreloginExtensibility) {
                closeItem.icon = null
                val boldText = SpannableString(getString(R.string.wp_login_login_button))
                boldText.setSpan(ForegroundColorSpan(actionBarButtonColor), 0, boldText.length, 0)
                closeItem.title = boldText
            } else {
                val closeIcon = closeItem.icon
                // Tints the existing icon and sets it back on the item, so it matches the themed
                // bar.
                UiUtil.colorifyDrawable(closeIcon, actionBarButtonColor)
                closeItem.icon = closeIcon
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Close ends the activity, and the event still goes on to super.
        if (item.itemId == R.id.wp_mychartweb_close) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // When no deep link component is registered, resume goes on with no further check.
        val deepLinkManager: IDeepLinkComponentAPI = ComponentAPIProvider.get(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java) ?: return
        // A deep link waiting for login makes this activity finish itself on each resume until
        // that deep link is cleared.
        if (deepLinkManager.getDeepLinkPendedForLogin() != null){
            finish()
        }
    }

    companion object {
        private const val URL_KEY: String = "URL_KEY"
        private const val ORG_ID_KEY: String = "ORG_ID_KEY"
        private const val IS_PRELOGIN_EXTENSIBILITY: String = "IS_PRELOGIN_EXTENSIBILITY_KEY"
        /**
         * Public and not read in this class, so other code can look up the download manager Uri
         * put by getWebViewIntent.
         */
        const val DOWNLOAD_MANAGER_URI_KEY: String = "DOWNLOAD_MANAGER_URI_KEY"
        private const val LOGIN_THEME_KEY: String =  "LOGIN_THEME_KEY"
        private const val ALLOWED_HOSTS_KEY: String = "ALLOWED_HOSTS_KEY"
        private const val IS_ROOT_WEB_VIEW_KEY: String = "IS_ROOT_WEB_VIEW_KEY"

        @JvmStatic
        @JvmOverloads
        fun getWebViewIntent(
            context: Context?,
            url: String?,
            allowedHosts: Array<String?>?,
            isPreLoginExtensibility: Boolean,
            orgId: String?,
            loginTheme: LoginTheme,
            downloadManagerUri: Uri? = null,
            isRootWebView: Boolean = true
        ): Intent {
            return Intent(context, PreloginInternalWebViewActivity::class.java)
                .putExtra(URL_KEY, url)
                .putExtra(ORG_ID_KEY, orgId)
                .putExtra(IS_PRELOGIN_EXTENSIBILITY, isPreLoginExtensibility)
                .putExtra(ALLOWED_HOSTS_KEY, (allowedHosts?.plus(url) ?: arrayOf(url)))
                .putExtra(LOGIN_THEME_KEY, loginTheme)
                .putExtra(DOWNLOAD_MANAGER_URI_KEY, downloadManagerUri)
                .putExtra(IS_ROOT_WEB_VIEW_KEY, isRootWebView)
        }
    }
}
