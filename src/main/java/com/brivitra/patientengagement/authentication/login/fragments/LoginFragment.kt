/*
 * Adds LoginFragment helpers for opening a help page with diagnostics and for coloring the status
 * bar from an organization's theme. launchGetHelp builds a query parameter from the favorited
 * organizations and a ReportableIssue report, Base64-encodes it, and opens a browser at that url.
 * setStatusBarColor applies one color to the system bars and the header view.
 */
package com.brivitra.patientengagement.authentication.login.fragments

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.activities.PreloginActivity
import com.brivitra.patientengagement.authentication.login.models.OrganizationLogin
import com.brivitra.patientengagement.core.extensions.labeledWith
import com.brivitra.patientengagement.core.extensions.prepending
import com.brivitra.patientengagement.core.locales.PELocale
import com.brivitra.patientengagement.core.model.ReportableIssue
import com.brivitra.patientengagement.core.model.toString
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.utilities.WebUtil
import java.util.Base64

/**
 * The text is a newline, the org list, a newline, then the issue report. With no context the
 * report part is the literal "null", since a null in a string template prints that way.
 */
private fun LoginFragment.buildEncodedDiagnosticData(): String {
    val orgList = buildLabeledListOfFavoriteOrgs()

    val diagnostics = "\n$orgList\n${context?.let { ReportableIssue().toString(it, false) }}"

    // Base64 output uses only letters, digits, '+', '/' and '=', so the multi-line text fits in
    // one query parameter.
    return Base64.getEncoder()
        .encodeToString(diagnostics.toByteArray())
}

/**
 * Uses English resources, so the text stays English whatever the device locale is. Returns "" when
 * the fragment has no context.
 */
private fun LoginFragment.buildLabeledListOfFavoriteOrgs(): String {
    val context = context ?: return ""

    val favoritedOrgs = _loginModel.getFavoritedOrgs(context)
    return if (favoritedOrgs.isEmpty()) {
        LocaleUtil.getEnglishResources(context).getString(R.string.wp_login_email_help_no_favorite_orgs)
    } else {
        // For orgs A(1) and B(2) this gives "    - A(1)\n    - B(2)". A leading newline is then
        // added and the string label is applied.
        favoritedOrgs.joinToString("\n") {
            "${it.orgName}(${it.orgId})"
        }.prependIndent("    - ").prepending("\n").labeledWith(
            context,
            R.string.wp_login_email_help_favorite_orgs_label,
            PELocale.englishUS
        )
    }
}

internal fun LoginFragment.launchGetHelp() {
    val url = WebUtil.addQueryParamToUrl("https://www.help-portal.example/", "decisionTreeExpanded", "1")
    val urlWithDiagnosticData = WebUtil.addQueryParamToUrl(url, "diagnosticData", buildEncodedDiagnosticData())

    WebUtil.launchBrowser(activity, urlWithDiagnosticData)
}

internal fun LoginFragment.setStatusBarColor(org: OrganizationLogin?) {
    // Does nothing unless the host activity is a PreloginActivity.
    val preloginActivity = activity as? PreloginActivity ?: return
    val color: Int
    // Uses the given organization's login theme. Without one it uses the fragment's default theme.
    if (org != null) {
        color = org.getLoginTheme(activity).getBrandedColor(context, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)
        SystemBarsUtils.applyColorToSystemBars(preloginActivity, color)
    } else {
        color = defaultTheme.getBrandedColor(context, IPETheme.BrandedColor.STATUS_BAR_TINT_COLOR)
        SystemBarsUtils.applyColorToSystemBars(preloginActivity, color)
    }

    // The header gets the same color as the system bars.
    headerView?.setBackgroundColor(color)
}
