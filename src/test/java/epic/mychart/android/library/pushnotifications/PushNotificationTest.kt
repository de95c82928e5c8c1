/*
 * Feeds Firebase RemoteMessages straight into CustomFcmListenerService and follows the posted
 * notifications to the deep links they open. receive() wraps a JSON payload in a message with a
 * fresh id and returns every notification posted so far, so later messages in one test sit at
 * higher indexes. tap() reads the DeepLinkDestination from a notification's content intent. open()
 * launches NotificationActivity with that intent and returns the web arguments of the page it
 * starts, and load() runs the destination's data loader directly. Each test starts a PortalServer,
 * most tests sign in first, and teardown ends the session.
 */
package epic.mychart.android.library.pushnotifications

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.brivitra.patientengagement.authentication.login.utilities.LoginStatus
import com.brivitra.patientengagement.core.deeplink.DeepLinkOption
import com.brivitra.patientengagement.core.deeplink.DeepLinkParam
import com.brivitra.patientengagement.core.deeplink.IDeepLinkLoader
import com.google.firebase.messaging.RemoteMessage
import com.brivitra.patientengagement.core.mychartweb.MyChartWebArgs
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import epic.mychart.android.library.api.classes.WPAPIPersonManager
import epic.mychart.android.library.api.login
import epic.mychart.android.library.api.useWithPatient
import epic.mychart.android.library.deeplink.PushNotificationDeepLinkLoader
import epic.mychart.android.library.components.ComponentActivity
import epic.mychart.android.library.general.DeepLinkDestination
import epic.mychart.android.library.general.WPUserManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PortalServer
import java.time.Duration

/** Push messages, as Firebase hands them to the service, to the deep link they open; against the stub server. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: PortalServer
    /**
     * Counter that gives each message a distinct id within a test.
     */
    private var messages = 0

    @Before
    fun start() {
        server = PortalServer.start()
        // Points the SDK at the server; "pat" lacks the push deep-link feature bit, "jordan" (data file) has it.
        server.useWithPatient("pat", "futureappointment")
    }

    @After
    fun stop() {
        WPUserManager.endSession()
        server.stop()
    }

    private fun receive(payload: String): List<Notification> {
        val message = RemoteMessage(Bundle().apply {
            // The incremented counter ends the message id, so two messages in one test never share
            // an id.
            putString("google.message_id", "0:1700000000%${++messages}")
            putString("from", "1234567890")
            putString("payload", payload)
        })
        Robolectric.buildService(CustomFcmListenerService::class.java).create().get().onMessageReceived(message)
        // Returns all notifications the shadow manager holds, not just the one from this message.
        return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    }

    /** The destination that a tap on the notification hands to NotificationActivity. */
    private fun tap(notification: Notification): DeepLinkDestination {
        @Suppress("DEPRECATION")
        return shadowOf(notification.contentIntent).savedIntent.getSerializableExtra("NotificationActivity.destination") as DeepLinkDestination
    }

    /** Taps the notification: NotificationActivity opens its deep link; answers the web page's arguments once it opens. */
    private fun open(notification: Notification): MyChartWebArgs {
        // The content intent's saved intent is what a tap on the notification would start.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, tap.component!!.className)
        Robolectric.buildActivity(NotificationActivity::class.java, tap).setup()
        // NotificationActivity starts the page asynchronously, so this polls the app's started
        // activities until one appears.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val page = shadowOf(app).nextStartedActivity
        assertEquals(ComponentActivity::class.java.name, page.component!!.className)
        @Suppress("DEPRECATION")
        return page.getBundleExtra("ComponentActivity.EXTRA_FRAGMENT_ARGUMENTS")!!.getParcelable(MyChartWebViewFragment.KEY_WEBVIEW_ARGS)!!
    }

    /**
     * single fails if the arguments hold no epichttp parameter or more than one.
     */
    private fun epicHttpLink(args: MyChartWebArgs) = args.parameters.single { it.name == "epichttp" }.value

    /** Runs the destination's data loader as the deep link does (getData, then modify); null when it fails. */
    private fun load(destination: DeepLinkDestination): DeepLinkDestination? {
        val loader = destination.params[DeepLinkParam.DataLoader] as IDeepLinkLoader
        var loaded: Boolean? = null
        // The callback reports success or failure. loaded stays null until it runs, which waitFor
        // polls for.
        loader.getData(destination) { loaded = it }
        waitFor { loaded != null }
        // On success, modify rewrites the destination into a link, which is rebuilt here as a
        // DeepLinkDestination.
        return if (loaded!!) DeepLinkDestination.fromDeepLink(loader.modify(destination)) else null
    }

    /**
     * Polls for up to 30 seconds. Each round advances the main looper 10 ms and sleeps 5 ms, so
     * both looper tasks and background threads make progress. On timeout it returns silently,
     * leaving the caller's assertion to fail.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
    }

    /**
     * extra is spliced in before the closing brace and must start with a comma. For example,
     * payload("N-1", ",\"x\":1") gives {"customerID":"BRAMBLE","notificationID":"N-1","x":1}.
     */
    private fun payload(id: String, extra: String = "") = """{"customerID":"BRAMBLE","notificationID":"$id"$extra}"""

    @Test
    fun aMessageWithADeepLinkPostsANotificationWhoseTapOpensTheLinkForItsPatient() {
        assertEquals(LoginStatus.Success, login("jordan", "jordan-password"))
        // The payload carries both the URL and the patient to focus on.
        val notifications = receive(payload("N-1", ""","deepLinkUrl":"epichttp://futureappointment?ecsn=B1","focusWPR":"P-casey""""))
        assertEquals(1, notifications.size)

        val page = open(notifications[0])
        assertEquals("epichttp://futureappointment?ecsn=B1", epicHttpLink(page))
        // Opening the link switches the current person to the payload's focusWPR.
        assertEquals("P-casey", WPAPIPersonManager.getCurrentPerson()!!.accountId)
    }

    @Test
    fun withoutAUrlTheDetailsComeFromTheServerForTheNotificationIdAndAnUnknownIdFails() {
        assertEquals(LoginStatus.Success, login("jordan", "jordan-password"))
        // The N-7 payload has no URL, so the link and patient come from the server's details for
        // that notification id.
        assertEquals("epichttp://futureappointment?ecsn=A7", epicHttpLink(open(receive(payload("N-7"))[0])))
        assertEquals("P-casey", WPAPIPersonManager.getCurrentPerson()!!.accountId)

        // The N-9 notification is last because receive lists all notifications. Its loader fails,
        // so load returns null.
        assertNull(load(tap(receive(payload("N-9")).last())))
    }

    @Test
    fun theLoadedLinkCarriesTheNotificationsPatientAndNoLongerAsksTheServer() {
        assertEquals(LoginStatus.Success, login("jordan", "jordan-password"))
        val opened = load(tap(receive(payload("N-7"))[0]))!!
        assertEquals("P-casey", opened.params[DeepLinkParam.WprId])
        // Once loaded, the destination no longer asks the server and has dropped its loader.
        assertFalse(DeepLinkOption.RetrieveExtraDataFromServer in opened.launchOptions)
        assertFalse(DeepLinkParam.DataLoader in opened.params)
    }

    @Test
    fun aUserWithoutThePushDeepLinkFeatureGetsNoLink() {
        assertEquals(LoginStatus.Success, login("pat", "secret"))
        // The notification is still posted, but its loader fails for this user.
        assertNull(load(tap(receive(payload("N-7"))[0])))
    }

    @Test
    fun aPayloadWithoutCustomerIdOrWithBadJsonPostsNothing() {
        // Neither a payload without customerID nor one with broken JSON posts a notification.
        assertTrue(receive("""{"notificationID":"N-7"}""").isEmpty())
        assertTrue(receive("""{"customerID":"BRAMBLE",""").isEmpty())
        // A message with no payload at all yields no loader.
        assertNull(PushNotificationDeepLinkLoader.fromRemoteMessage(RemoteMessage(Bundle())))
    }

    @Test
    fun payloadDetailsFlaggedWithAnErrorFailAndAMissingPatientIsTheSignedInUser() {
        assertEquals(LoginStatus.Success, login("jordan", "jordan-password"))
        // With hasError set to true, loading fails even though the payload has a URL.
        assertNull(load(tap(receive(payload("N-2", ""","deepLinkUrl":"epichttp://visits","hasError":true"""))[0])))
        // Index 1 is used because the N-2 notification is still listed first. Without focusWPR,
        // the patient is the signed-in user's id.
        val opened = load(tap(receive(payload("N-3", ""","deepLinkUrl":"epichttp://visits""""))[1]))!!
        assertEquals("U-jordan", opened.params[DeepLinkParam.WprId])
    }
}
