/*
 * Supplies fixed session fakes for the web-service tests: a user whose token is built from its
 * name and a mutable ticket, a patient with a chosen index, and a single organization. Requests
 * read the token, locale, device id and optional server URL from TestUser. A token handed back
 * through setToken replaces only the ticket, so the next getToken carries it. The await extension
 * runs a service and spins the main looper until either listener fires, turning the callbacks into
 * a Result.
 */
package com.brivitra.patientengagement.core.webservice

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.session.IPEOrganization
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.session.IPEPatientIndex
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.webservice.annotation.TokenType
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A signed-in user whose token is "username:ticket:1", as the portal expects. */
class TestUser(private val username: String, var ticket: String, private val url: String? = null) : IPEUser {
    override fun getIdentifier() = "ID-$username"
    override fun getEncryptedIdentifier() = "ENC-$username"
    override fun getNickname() = username
    override fun getFullname() = username
    override fun updateColorIndex(colorIndex: Int) {}
    override fun updateNickname(nickname: String?) {}
    override fun updatePhoto(photo: Bitmap?) {}
    override fun hasSecurityPoint(point: String) = false
    override fun getColor(context: Context) = 0
    override fun getTextColor(context: Context) = 0
    override fun isTimeout() = false
    /**
     * For username "alex" and ticket "t" this yields "alex:t:1"; the trailing ":1" is fixed.
     */
    override fun getToken(tokenType: TokenType) = "$username:$ticket:1"
    /**
     * Stores the whole token as the ticket and ignores tokenType, so a later getToken wraps it
     * again as username:token:1.
     */
    override fun setToken(token: String, tokenType: TokenType) { ticket = token }
    /**
     * This is null unless a URL was passed to the constructor; the request test uses such a URL to
     * send one user to its own server.
     */
    override fun getWebServiceUrl(type: UrlType) = url
    override fun getCommandLocaleString() = "en-US"
    override fun getDeviceID() = "device-1"
    override fun getUsername() = username
    override fun isRestrictedToProxySubjectAccess() = false
    override fun getPatient(): IPEPatient? = null
}

class TestPatient(private val index: Int) : IPEPatient, IPEPatientIndex {
    override fun getIdentifier() = "PAT-$index"
    override fun getEncryptedIdentifier() = "ENC-PAT-$index"
    override fun getNickname() = "patient"
    override fun getFullname() = "patient"
    override fun updateColorIndex(colorIndex: Int) {}
    override fun updateNickname(nickname: String?) {}
    override fun updatePhoto(photo: Bitmap?) {}
    override fun hasSecurityPoint(point: String) = false
    override fun getColor(context: Context) = 0
    override fun getTextColor(context: Context) = 0
    override fun getWebServiceUrl(type: UrlType): String? = null
    override fun getAccountIdType(): IAuthenticationComponentAPI.IDType? = null
    override fun getFeatureLoadStatus(): IAuthenticationComponentAPI.FeatureLoadStatus? = null
    override fun getNowContextId(): String? = null
    /**
     * This index is the number that appears in request paths for patient contexts, 2 in the
     * request test.
     */
    override fun getPatientIndex() = index
}

object TestOrganization : IPEOrganization {
    override fun getIdentifier() = "BRAMBLE"
    override fun getWebsiteName() = "MyChart"
    override fun getMyChartBrandName() = "MyChart"
    override fun isFeatureAvailable(feature: SupportedFeature) = false
    override fun getTheme(): IPETheme? = null
    override fun getSamlLoginDomainToUseForCookiesToPersist(): String? = null
}

/** Runs the web service and waits for its outcome, letting the main looper deliver it. */
fun <T> IWebService<T>.await(): Result<T> {
    // The listeners write this value while the loop below idles the looper, and the loop reads it.
    var outcome: Result<T>? = null
    // The success listener and the error listener each fill outcome, and whichever fills it first
    // ends the wait.
    setCompleteListener { outcome = Result.success(it) }.setErrorListener { outcome = Result.failure(it) }.run()
    val deadline = System.currentTimeMillis() + 30_000
    // Polls every 5 ms for up to 30 s, idling the main looper each time so callbacks posted to it
    // are delivered.
    while (outcome == null && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    // One last idle runs anything posted along with the callback before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
    // On timeout, fail throws, so the throw after it is never reached. It only gives the run block
    // the type Nothing.
    return outcome ?: run { fail("no answer"); throw AssertionError() }
}
