package com.brivitra.patientengagement.core.mychartweb

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.applicationApi
import com.brivitra.patientengagement.core.extensions.removeAllButLast
import com.brivitra.patientengagement.core.mychartweb.cache.WebViewDeepCache
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.session.OrganizationContext
import com.brivitra.patientengagement.core.session.PatientContext
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.session.UserContext
import com.brivitra.patientengagement.core.utilities.guard
import com.brivitra.patientengagement.core.utilities.WebUtil
import com.brivitra.patientengagement.core.webservice.annotation.UrlType
import java.io.ByteArrayInputStream
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/* A singleton WebSessionManager. It is static so that anyone may
 listen to session events from it. Generally speaking, it should be
 accessed via onLoginComplete and cleanUpSession, which are public.
 If we're already in the session and switching to a new context,
 use onContextChanged. */
internal class WebSessionManager private constructor() {

    /**
     * A weak reference keeps the keep-alive timer from holding the context alive.
     */
    private var weakContext: WeakReference<Context>? = null
    private var currentContext: SessionContext? = null

    private val handler: Handler = Handler(Looper.getMainLooper())
    private val eventQueue = WebSessionEventQueue()
    private var logoutRequest: String? = null
    private var webViewReference: WebView? = null
    private var clientLogoutStarted = false
    private var isAwaitingLoginComplete = true

    /**
     * This only queues a keep-alive event and never re-posts itself. If the session is gone or the
     * user has timed out, pings stop until startKeepAliveEvents runs again.
     */
    private val keepAliveRunnable = Runnable {
        weakContext?.get()?.let { context ->
            currentContext?.let {
                val user = it.user.user ?: return@Runnable
                if(hasSessionSetUp() && !user.isTimeout) {
                    eventQueue.addEvent(
                        context,
                        WebSessionEvent.getKeepAliveEvent(
                            it.user, it.patient,
                            it.encounter
                        )
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Replaced by each onLoginStart.
         */
        internal var instance: WebSessionManager = WebSessionManager()

        /**
         * Milliseconds: the default of 30000 is 30 seconds.
         */
        private var KEEPALIVE_PING: Long = 30000
        /**
         * This is read once, when the companion is first initialized.
         */
        private val isInternalBuild: Boolean =
            ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)?.isInternalBuild() ?: false
        private var currentContext: SessionContext?
            get() { return instance.currentContext }
            set(value) { instance.currentContext = value }
        private var doNotCacheDirectUrls: Boolean = false

        @JvmStatic fun onLoginStart() {
            // A new instance brings a new event queue. Pending events, listeners and the stored
            // session of the previous instance are no longer reachable through instance.
            instance = WebSessionManager()
        }

        @JvmStatic
        @JvmOverloads
        fun onLoginComplete(context: Context,
                            userContext: UserContext?,
                            patientContext: PatientContext? = null,
                            encounterContext: EncounterContext? = null) {
            if(userContext != null) {
                setUpSession(context, userContext, patientContext, encounterContext)
            }
            // This is set after the init event is queued. Listeners added while login is pending
            // are held until the queue drains.
            instance.isAwaitingLoginComplete = false
        }

        /* Call this method when logging/jumping into a new web session.
               It is also okay to call this in patient search and not
               ofrer contexts. MyChartWeb events will not actually run
               if direct urls are not supported. */
        @JvmStatic @JvmOverloads fun setUpSession(context: Context,
                                                  userContext: UserContext,
                                                  patientContext: PatientContext?,
                                                  encounterContext: EncounterContext? = null) {
            queueEvent(context,
                WebSessionEvent.getInitEvent(userContext, patientContext, encounterContext))
        }

        /* Call this method when logging out of a MyChartWeb session. This will
               fire a call to logout of the session and forget that it ever existed. */
        @JvmStatic fun cleanUpSession(context: Context, isLogoutOfApp: Boolean) {
            currentContext?.let {
                queueEvent(context,
                    if(isLogoutOfApp) WebSessionEvent.getLogoutCleanUpEvent(it.user, it.patient, it.encounter)
                    else WebSessionEvent.getCleanUpEvent(it.user, it.patient, it.encounter)
                )
            } ?: run {
                // With no session to clean up, an app logout still ends the wait for login, so new
                // listeners are answered immediately.
                if(isLogoutOfApp) {
                    instance.isAwaitingLoginComplete = false
                }
            }
        }

        /* Call when the user has switched contexts. Switching context will cleanup
               the current session and start a new one. */
        @JvmStatic @JvmOverloads fun onContextChanged(context: Context,
                                                      userContext: UserContext,
                                                      patientContext: PatientContext? = null,
                                                      encounterContext: EncounterContext? = null) {
            queueEvent(context,
                WebSessionEvent.getSwitchContextEvent(userContext, patientContext, encounterContext))
        }

        /* Indicates whether a web session has been set up or not. */
        @JvmStatic fun hasSessionSetUp(): Boolean {
            return currentContext != null
        }

        /* Retrieves the current session's user context from the manager */
        @JvmStatic fun getSessionUserContext(): UserContext? {
            return currentContext?.user
        }

        /* Retrieves the current session's patient context, if there is one,
               from the manager */
        @JvmStatic fun getSessionPatientContext(): PatientContext? {
            return currentContext?.patient
        }

        /* Returns true if a direct url can be used: the request isn't external, the
               organization supports direct urls, and a session is already set up for
               the same context. */
        @JvmStatic fun canUseDirectUrl(userContext: UserContext,
                                       patientContext: PatientContext?,
                                       encounterContext: EncounterContext?,
                                       isExternal: Boolean): Boolean {
            // Encounter precedence: the explicit encounter first, then the patient context if it
            // is also an EncounterContext, then the user context.
            val finalEncounterContext = encounterContext ?:
            patientContext as? EncounterContext ?:
            userContext as? EncounterContext
            // Without any encounter, only the user and patient are compared.
            val hasSessionContextChanged = finalEncounterContext?.let { context ->
                instance.isNewContext(userContext, patientContext, context)
            } ?: instance.isNewContext(userContext, patientContext)

            return !isExternal && isDirectUrlSupported(userContext) &&
                    hasSessionSetUp() && !hasSessionContextChanged
        }

        /* Attaches an event listener to the current queue. You must use this when you are
               attempting to load the website and you need to make sure the session is done
               being set up, etc and dependencies like jump token have been set up. When the
               next queue complete event fires, it will notify this listener. If no events
               are running, it will immediately notify this listener.
               keepStrongReference: Pass in keepStrongReference: true if the listener is a local
               variable, and false if the listener is a property of a class. This controls
               whether the listener can get garbage collected before an event occurs. */
        @JvmStatic @JvmOverloads fun addWebSessionQueueCompleteListener(keepStrongReference: Boolean = false,
                                                                         listener: IWebSessionEventListener) {
            instance.eventQueue.addQueueCompleteListener(listener, keepStrongReference)
        }

        /* A simple suspend method that can be called to querry status of the web session. */
        suspend fun webSessionIsReady(): Boolean {
            // The listener is held strongly because nothing else references this anonymous object.
            // A weak reference could let it be collected, and the coroutine would then never
            // resume.
            return suspendCoroutine { continuation ->
                addWebSessionQueueCompleteListener(true, object : IWebSessionEventListener {
                    override fun onWebSessionReady(success: Boolean) {
                        continuation.resume(success)
                    }
                })
            }
        }

        /* Clears the current MyChartWeb session. To be used with
               caution. */
        @JvmStatic fun clearCurrentSession(context: Context) {
            currentContext?.let {
                queueEvent(context,
                    WebSessionEvent.getCleanUpEvent(it.user, it.patient, it.encounter))
            } ?: queueEvent(context, WebSessionEvent.getClearContextEvent())
        }

        /* This is used as a safeguard to ensure there is never a point
           where there is no session context stored in the web session
           manager. */
        @JvmStatic fun updateCurrentSession(
            context: Context,
            userContext: UserContext,
            patientContext: PatientContext?,
            encounterContext: EncounterContext?
        ) {
            queueEvent(
                context, WebSessionEvent.getSyncContextEvent(userContext,patientContext,encounterContext)
            )
        }

        /* Updates the only portion of the session context that is safe to change without
           clearing the current session first */
        @JvmStatic fun updateCurrentSessionEncounter(
            context: Context,
            userContext: UserContext?,
            patientContext: PatientContext?,
            encounterContext: EncounterContext?
        ) {
            // A null user bypasses the queue and clears the state in its own coroutine.
            if(userContext == null) { newCoroutine {
                instance.clearCurrentSessionState()
            }
            } else {
                queueEvent(
                    context,
                    WebSessionEvent.getSyncEncounterEvent(
                        userContext,
                        patientContext,
                        encounterContext
                    )
                )
            }
        }

        /* If direct urls are not supported, direct urls will not work for the current site.
               At all. So, this is a handy boolean method to fit that specific use case. Note that
               the interpretation is reversed; we are inquiring if direct urls *are* supported
               instead of whether we *should use* direct urls. */
        @JvmStatic fun isDirectUrlSupported(organizationContext: OrganizationContext?): Boolean {
            return organizationContext?.organization?.isFeatureAvailable(SupportedFeature.MO_DIRECT_URL) ?: false
        }

        /* Marks the client logout as started so that no new redirect or keep alive is attempted. */
        @JvmStatic @Synchronized fun onClientLogoutStarted() { instance.clientLogoutStarted = true }
        // === END PUBLIC METHODS ===

        // Events only run when direct urls are supported, except for the logout cleanup
        @JvmStatic @Synchronized private fun queueEvent(context: Context, event: WebSessionEvent) {
            // Events return here without being queued unless the organization supports direct
            // URLs, or the event is the logout cleanup.
            guard(isDirectUrlSupported(event.userContext) ||
                event.eventType == WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION)?.let { return }
            instance.eventQueue.addEvent(context, event)
        }

        // ===== Debug methods =====

        @JvmStatic val debugStatusForManager: String
            get() {
                // Outside internal builds, or when the app is not fully authenticated, this is an
                // empty string.
                if(!isInternalBuild ||
                    applicationApi?.isFullyAuthenticated() != true) return ""
                val builder = StringBuilder()
                builder.append("Current Session User: ")
                currentContext?.user?.user?.let { user ->
                    builder.append(user.identifier + " - " + user.nickname)
                }
                builder.append("\nCurrent Session Patient: ")
                currentContext?.patient?.patient?.let { patient ->
                    builder.append(patient.identifier + " - " + patient.nickname)
                    builder.append("\nCurrent Session Encounter: ")
                    currentContext?.encounter?.encounter?.let { encounter ->
                        val ecUrl = encounter.getWebServiceUrl(UrlType.Interconnect)
                        builder.append(encounter.identifier + " - " +  (ecUrl ?: patient.getWebServiceUrl(UrlType.Interconnect)))
                    }
                }
                return builder.toString()
            }

        @JvmStatic fun debugToolTipClearSession() {
            if(!isInternalBuild) return
            // Only the stored context is dropped. Cookies, the logout request and the keep-alive
            // timer are left as they are.
            currentContext = null
        }

        @JvmStatic fun doNotUseDebugSetKeepAlive(newPingTimeInSeconds: Long) {
            if(!isInternalBuild) return
            // The value is clamped to 1–60 seconds and stored as milliseconds. For example, 0
            // gives 1000, 45 gives 45000, and 90 gives 60000.
            KEEPALIVE_PING = min(max(newPingTimeInSeconds, 1), 60) * 1000L
        }

        @JvmStatic fun doNotUseDebugSetNoCache() {
            if(!isInternalBuild) return
            doNotCacheDirectUrls = true
        }

        @JvmStatic fun doNotUseDebugClearLogoutRequest() {
            if(!isInternalBuild) return
            instance.logoutRequest = null
        }
    }

    private suspend fun runEvent(context: Context,
                                 event: WebSessionEvent): Boolean {
        return when(event.eventType) {
            WebSessionEvent.SessionEventType.INIT_SESSION -> setupSessionForPatient(
                context, event.userContext, event.patientContext, event.encounterContext)
            WebSessionEvent.SessionEventType.SWITCH_CONTEXT -> onSessionChanged(
                context, event.userContext, event.patientContext, event.encounterContext)
            WebSessionEvent.SessionEventType.CLEANUP_SESSION,
            WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION -> cleanUpCurrentWebSession(
                context, event.userContext, event.patientContext, event.encounterContext,
                event.eventType == WebSessionEvent.SessionEventType.CLEANUP_SESSION)
            WebSessionEvent.SessionEventType.KEEP_ALIVE -> keepAlivePing(
                context, event.userContext, event.patientContext, event.encounterContext)
            WebSessionEvent.SessionEventType.SET_UP_LOGOUT -> setUpLogout(
                event.userContext, event.patientContext, event.encounterContext)
            WebSessionEvent.SessionEventType.CLEAR_SESSION_CONTEXT -> clearCurrentSessionState()
            WebSessionEvent.SessionEventType.SYNCHRONIZE_SESSION_CONTEXT ->
                updateCurrentSessionInternal(context, event.userContext, event.patientContext, event.encounterContext)
            WebSessionEvent.SessionEventType.SYNCHRONIZE_ENCOUNTER_CONTEXT ->
                updateCurrentSessionEncounterInternal(
                    context, event.userContext, event.patientContext, event.encounterContext
                )
        }
    }

    private suspend fun updateCurrentSessionInternal(context: Context?,
                                                     sessionUserContext: UserContext,
                                                     sessionPatientContext: PatientContext?,
                                                     sessionEncounterContext: EncounterContext?,
                                                     useEncounterFallback: Boolean = true
    ): Boolean {
        val fallbackEncounterContext = sessionEncounterContext ?:
        sessionPatientContext as? EncounterContext ?:
        sessionUserContext as? EncounterContext
        val encounterContext = if (useEncounterFallback) fallbackEncounterContext else sessionEncounterContext

        // An unchanged context returns true without touching anything. Cookies, the logout request
        // and the keep-alive timer all stay as they are.
        guard(if (useEncounterFallback && encounterContext == null)
            isNewContext(sessionUserContext, sessionPatientContext)
        else
            isNewContext(sessionUserContext, sessionPatientContext, encounterContext))?.let { return true }

        // Cached direct URLs belong to the old context, so they are dropped before the new context
        // is stored.
        WebSessionMode.clearCachedDirectUrls()
        currentContext = SessionContext(
            sessionUserContext, sessionPatientContext, encounterContext
        )
        // setUpLogout does nothing while logoutRequest is set, so it is cleared first to make
        // setUpLogout fetch a logout URL for the new context.
        logoutRequest = null
        setUpLogout(sessionUserContext, sessionPatientContext, encounterContext)
        startKeepAliveEvents(context)
        return true
    }

    private suspend fun updateCurrentSessionEncounterInternal(context: Context?,
                                                              sessionUserContext: UserContext,
                                                              sessionPatientContext: PatientContext?,
                                                              sessionEncounterContext: EncounterContext?
    ): Boolean {
        // Only the encounter may change here; a different user or patient clears the session instead
        guard(sessionUserContext.isSameUser(currentContext?.user) && sessionPatientContext != null &&
            sessionPatientContext.isSamePatient(currentContext?.patient))?.let {
            clearCurrentSessionState()
            return false
        }

        // With the fallback off, a null encounter is stored as null and is part of the comparison,
        // rather than being taken from the patient or user context.
        return updateCurrentSessionInternal(context, sessionUserContext, sessionPatientContext,
            sessionEncounterContext, false)
    }

    private suspend fun setupSessionForPatient(context: Context,
                                               newUserContext: UserContext,
                                               newPatientContext: PatientContext?,
                                               newEncounterContext: EncounterContext?
    ): Boolean {
        try {
            // Clearing first uses the old logoutRequest to remove that domain's cookies, and
            // currentContext stays null while the init page loads.
            clearCurrentSessionState()
            guard(fireBackgroundWebView(
                    context, newUserContext, newPatientContext, newEncounterContext, WebSessionMode.INIT_MODE, false
                ))?.let {
                // If we don't have a jump URL, that's okay. We might be offline. But, if we have a
                // rel_id, we should make a patient access feature call after trying to initialize
                // login state.
                newPatientContext?.patient?.let { patient ->
                    patient.accountIdType?.let {
                        if (it == IAuthenticationComponentAPI.IDType.REL_ID) {
                            ComponentAPIProvider.componentAPIProvider.get(
                                ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java
                            )?.getFullFeatureAccessInformation(context, null)
                        }
                    }
                }
                clearCurrentSessionState()
                return false
            }

            return updateCurrentSessionInternal(
                context, newUserContext, newPatientContext, newEncounterContext
            )
        } catch(e: Exception) {
            // The clear-context event goes to the front of the queue, so it runs before any event
            // that was already waiting. Returning true lets the running chain take it next.
            eventQueue.addPriorityEvent(WebSessionEvent.getClearContextEvent())
            return true
        }
    }

    // End Section 1: General Private Methods

    // Begin Section 2: Queueing Methods

    private suspend fun onSessionChanged(context: Context,
                                         newUserContext: UserContext,
                                         newPatientContext: PatientContext?,
                                         newEncounterContext: EncounterContext?
    ): Boolean {
        guard(isNewContext(newUserContext, newPatientContext, newEncounterContext))?.let { return true }
        return setupSessionForPatient(
            context, newUserContext, newPatientContext, newEncounterContext
        )
    }

    private suspend fun cleanUpCurrentWebSession(context: Context,
                                                 userContext: UserContext,
                                                 patientContext: PatientContext?,
                                                 encounterContext: EncounterContext?,
                                                 skipCommunityLogout: Boolean = false): Boolean {

        try {
            stopKeepAliveEvents()

            // A known logout URL is loaded as it is. Without one, a direct logout URL is taken
            // from the cache or requested.
            return fireBackgroundWebView(
                context, userContext, patientContext, encounterContext,
                WebSessionMode.LOGOUT,
                true,
                logoutRequest,
                if(skipCommunityLogout) listOf(Parameter("skipCommunityLogout", "1")) else listOf()
            )
        } catch (e: Exception) {
            // A failed logout still clears the session state below
        } finally {
            // The session state is cleared whether the logout page succeeded, failed, timed out or
            // was cancelled.
            clearCurrentSessionState()
        }

        return false
    }

    private suspend fun clearCookiesForDomain(logoutUrl: String?) {
        val domain = WebUtil.getDomainFromUrl(logoutUrl)
        val api = ComponentAPIProvider.componentAPIProvider.get(
            ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java
        )

        if (domain != null) {
            api?.clearCookiesInDomain(domain, true)
            return
        }

        // If domain is null, we need to clear all webview cookies
        suspendCoroutine<Unit> { continuation ->
            CookieManager.getInstance().removeAllCookies { continuation.resume(Unit) }
        }
    }

    internal suspend fun clearCurrentSessionState(): Boolean {
        currentContext = null
        // This must run before logoutRequest is nulled, because its domain decides which cookies
        // are removed.
        clearCookiesForDomain(logoutRequest)
        logoutRequest = null

        stopKeepAliveEvents()
        WebSessionMode.clearCachedDirectUrls()
        return true
    }

    // End Section 2: Queueing Methods

    // Begin Section 3: Keep-alive and Logout Methods

    private suspend fun keepAlivePing(context: Context,
                                      userContext: UserContext,
                                      patientContext: PatientContext?,
                                      encounterContext: EncounterContext?
    ): Boolean {
        guard(hasSessionSetUp())?.let { return false }

        try {
            // Both keep-alive pages load in direct mode, and both must succeed for the session to
            // count as alive.
            val mcoFired = fireBackgroundWebView(context, userContext, patientContext,
                encounterContext,
                WebSessionMode.KEEP_ALIVE, true)
            val ivqFired = fireBackgroundWebView(context, userContext, patientContext,
                encounterContext,
                WebSessionMode.KEEP_ALIVE_ASP, true)
            guard(mcoFired && ivqFired)?.let {
                // If either keep-alive failed, treat the session as timed out.
                throw TimeoutException()
            }
            // Only requeue if we actually came back successfully, as this means our session
            // was still alive.
            startKeepAliveEvents(context)
            return true
        } catch(e: Exception) {
            // A cancellation, for example from a context switch or logout, also lands here. The
            // clearing is then left to the event that caused the cancellation.
            if(coroutineContext.isActive)
                clearCurrentSessionState()
        }

        return false
    }

    private fun startKeepAliveEvents(context: Context?) {
        // Stopping first guarantees that at most one keep-alive runnable is ever pending.
        stopKeepAliveEvents()

        // If we're given an activity context, hold on to its application context instead
        // so there's always an active context for the keep alive event.
        val safeContext = (context as? Activity)?.applicationContext ?: context

        safeContext?.let {
            weakContext = WeakReference(it)
            // The delay is one-shot. It is re-armed only by a successful keepAlivePing or a new
            // session context.
            handler.postDelayed(keepAliveRunnable, KEEPALIVE_PING)
        }
    }

    private fun stopKeepAliveEvents() {
        handler.removeCallbacks(keepAliveRunnable)
    }

    private suspend fun setUpLogout(userContext: UserContext,
                                    patientContext: PatientContext?,
                                    encounterContext: EncounterContext?): Boolean {
        val api = ComponentAPIProvider.componentAPIProvider.get(
            ComponentAPIKey.Application, IApplicationComponentAPI::class.java
        )
        // A logout URL is fetched only for a fully authenticated app, before client logout starts,
        // and only when none is stored yet.
        guard((api?.isFullyAuthenticated() ?: false) &&
            !clientLogoutStarted && logoutRequest == null)?.let { return false }

        val args = MyChartWebArgs(userContext, patientContext, encounterContext,
            WebSessionMode.LOGOUT.mode, null)
        WebSessionWebServiceAPI.requestMyChartUrlAsync(args)?.let { response ->
            response.redirectURL?.let { redirectUrl ->
                logoutRequest = redirectUrl
                return true
            }
        }
        return false
    }

    // End Section 3: Keep-alive and Logout Methods

    // Begin Section 4: WebView Methods
    @Throws(TimeoutException::class, CancellationException::class)
    private suspend fun fireBackgroundWebView(
        context: Context, userContext: UserContext, patientContext: PatientContext?,
        encounterContext: EncounterContext?, resultMode: WebSessionMode,
        useDirect: Boolean = false, defaultUrl: String? = null,
        parameters: List<Parameter>? = null): Boolean {

        if (!webSessionMustBeValid(patientContext, useDirect)) return false
        val request = getWebRequestToLoad(resultMode, defaultUrl, useDirect,
            userContext, patientContext, encounterContext, parameters ) ?: return false

        // The web view client completes this deferred with the page result, or exceptionally when
        // its timer expires.
        val returnValue = CompletableDeferred<Boolean>()
        // The WebView is created and driven on the main thread, as Android requires. Only the
        // await runs on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            setupWebViewReference(context, resultMode, returnValue).load(request)
        }
        return try {
            returnValue.await()
        } catch (e: CancellationException) {
            (webViewReference?.webViewClient as? WebSessionManagerWebViewClient)?.cleanupFromCancel()
            throw e
        }
    }

    private fun webSessionMustBeValid(patientContext: PatientContext?, useDirect: Boolean): Boolean {
        if (applicationApi?.isFullyAuthenticated() != true) {
            return false
        }
        if (clientLogoutStarted) {
            return false
        }

        //If direct, feature is available, because we can't load direct unless we have the feature
        if (!useDirect) {
            //Otherwise check for a failed or pending feature load
            val loadStatus = patientContext?.patient?.featureLoadStatus
            // A null load status, such as when there is no patient, counts as valid.
            return !listOf<IAuthenticationComponentAPI.FeatureLoadStatus?>(
                IAuthenticationComponentAPI.FeatureLoadStatus.FAILED,
                IAuthenticationComponentAPI.FeatureLoadStatus.LOADING
            ).contains(loadStatus)
        }
        return true
    }

    private suspend fun getWebRequestToLoad(resultMode: WebSessionMode,
                                            defaultUrl: String?, useDirect: Boolean,
                                            userContext: UserContext,
                                            patientContext: PatientContext?,
                                            encounterContext: EncounterContext?,
                                            parameters: List<Parameter>?
    ): WebSessionUrlRequest? {

        // If a default URL was set, then we always want to load it or for it to fail.
        defaultUrl?.let { return WebSessionUrlRequest(it) }

        // When using direct urls, try the cached direct URL first.
        if (useDirect) resultMode.getCachedRedirectURL()?.let {
            // A blank cached URL is ignored, and a new direct URL is requested below.
            if(it.isNotBlank()) {
                return WebSessionUrlRequest(it)
            }
        }

        // Without direct urls, request a login token instead.
        if (!useDirect) {
            val args = MyChartWebArgs(userContext, patientContext, encounterContext, resultMode.mode, parameters)
            WebSessionWebServiceAPI.getLoginTokenAsync(args)?.let { response ->
                response.redirectURL?.let { redirectUrl ->
                    WebViewDeepCache.addCacheableSiteForJumpTokenUrl(redirectUrl)
                    if (response.isSSOPost)
                        // Kotlin's toByteArray encodes the post data as UTF-8.
                        return WebSessionUrlRequest(redirectUrl, response.uriEncodedSsoPostData.toByteArray())
                    else
                        return WebSessionUrlRequest(redirectUrl)
                }
            }
            return null
        }

        //Try to request the direct URL
        val args = MyChartWebArgs(userContext, patientContext, encounterContext, resultMode.mode, parameters)
        WebSessionWebServiceAPI.requestMyChartUrlAsync(args)?.let { response ->
            response.redirectURL?.let { redirectUrl ->
                if (!doNotCacheDirectUrls) {
                    resultMode.cacheDirectUrl(redirectUrl)
                }
                return WebSessionUrlRequest(redirectUrl)
            }
        }

        return null
    }

    private class TimeoutException: Exception("Web session timed out")

    internal fun setupWebViewReference(context: Context, resultMode: WebSessionMode,
                                       callback: CompletableDeferred<Boolean>): WebView {
        /**
         * Only one background WebView exists at a time. Starting a new load stops and destroys the
         * previous one, and any error while doing so is ignored.
         */
        try {
            webViewReference?.stopLoading()
            webViewReference?.destroy()
        } catch (e: Exception) {}

        /**
         * The application context keeps the WebView from holding on to an Activity.
         */
        webViewReference = WebView(context.applicationContext)
        webViewReference?.let { webView ->
            val webSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.builtInZoomControls = false
            // Use the compatibility mode for mixed content
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            webSettings.cacheMode = WebSettings.LOAD_DEFAULT

            webView.webChromeClient = WebChromeClient()
            webView.webViewClient =
                WebSessionManagerWebViewClient(resultMode, callback)
        }

        return webViewReference!!
    }

    private fun isNewContext(newUserContext: UserContext?,
                                            newPatientContext: PatientContext?): Boolean {
        // A null new user or patient matches only when the current one is also null.
        return !((newUserContext?.isSameUser(currentContext?.user) ?: (currentContext?.user == null)) &&
            (newPatientContext?.isSamePatient(currentContext?.patient) ?: (currentContext?.patient == null)))
    }

    private fun isNewContext(newUserContext: UserContext?,
                                            newPatientContext: PatientContext?,
                                            newEncounterContext: EncounterContext?): Boolean {
        // The context is new if the user or patient differs, or if the encounter differs. A null
        // new encounter matches only a null current encounter.
        return !(!isNewContext(newUserContext, newPatientContext) &&
            (newEncounterContext?.isSameEncounter(currentContext?.encounter) ?: (currentContext?.encounter == null)))
    }

    internal fun WebView.load(webRequest: WebSessionUrlRequest) {
        // SSO login posts its data. All other requests load with the shared HTTP headers.
        if(webRequest.postDataForSso != null) {
            postUrl(webRequest.url, webRequest.postDataForSso)
        } else {
            loadUrl(webRequest.url, webRequest.httpHeaders)
        }
    }

    private data class SessionContext internal constructor(
        val user: UserContext,
        val patient: PatientContext?,
        val encounter: EncounterContext?
    )

    internal class WebSessionUrlRequest internal constructor(
        val url: String,
        val postDataForSso: ByteArray? = null,
        val httpHeaders: Map<String, String> = HttpHeaderFieldsManager.getInstance().allHttpHeaderFields
    )

    private class WebSessionEventQueue {
        private val lock = Mutex()
        private val events: LinkedList<WebSessionEvent> = LinkedList()
        private val weakQueueCompleteListeners: MutableList<WeakReference<IWebSessionEventListener>> =
            ArrayList()
        private val queueCompleteListeners: MutableList<IWebSessionEventListener> = ArrayList()
        private var curJob: Job? = null

        fun addQueueCompleteListener(listener: IWebSessionEventListener, keepStrongReference: Boolean) {
            synchronizedCoroutineContext { addQueueCompleteListenerAsync(listener, keepStrongReference) }
        }

        private suspend fun addQueueCompleteListenerAsync(listener: IWebSessionEventListener,
                                                          keepStrongReference: Boolean) {
            // A caller that does not own the lock only gets a log entry, and the listener is
            // neither notified nor stored.
            guardHoldsLock(coroutineContext.job) ?: return

            // Once login is complete and nothing is running, the listener is answered immediately.
            // It gets true only if no job is held and a session exists; a finished job that was
            // never reset still counts as held and gives false.
            if(!instance.isAwaitingLoginComplete &&
                curJob?.isActive != true) {
                withContext(Dispatchers.Main) {
                    listener.onWebSessionReady(
                        curJob == null && currentContext != null
                    )
                }
                return
            }

            if(keepStrongReference) {
                queueCompleteListeners.add(listener)
            } else {
                weakQueueCompleteListeners.add(WeakReference(listener))
            }
        }

        private suspend fun resetAsync() {
            guardHoldsLock(coroutineContext.job) ?: return
            events.clear()
            queueCompleteListeners.clear()
            weakQueueCompleteListeners.clear()
            curJob?.cancel()
            curJob = null
        }

        suspend fun addPriorityEvent(event: WebSessionEvent) {
            lock.withLock {
                // This only adds the event to the front of the list; it does not start a job. It
                // relies on a job already working through the list.
                events.addFirst(event)
            }
        }

        fun addEvent(context: Context, event: WebSessionEvent) {
            synchronizedCoroutineContext { addEventAsync(context, event) }
        }

        private suspend fun addEventAsync(context: Context, event: WebSessionEvent) {
            guardHoldsLock(coroutineContext.job) ?: return
            events.addLast(event)
            // Switch-context and logout events drop the pending events and cancel the running job
            if(event.eventType == WebSessionEvent.SessionEventType.SWITCH_CONTEXT ||
                event.eventType == WebSessionEvent.SessionEventType.LOGOUT_CLEANUP_SESSION) {
                // The existing comment covers this; the event just added is the last one, so it is
                // the event that survives.
                events.removeAllButLast()
                // If a running job was cancelled, start the next event right away
                guard(!cancelIfRunning())?.let {
                    beginRunningQueueEvents(context, events.removeFirstOrNull() ?: return)
                    return
                }
            }
            // Only one job runs at a time. If a job is running, the event waits in the list until
            // startNextEvent takes it.
            guard(curJob?.isActive != true)?.let { return }
            beginRunningQueueEvents(context, events.removeFirstOrNull() ?: return)
        }

        private suspend fun beginRunningQueueEvents(context: Context, nextEvent: WebSessionEvent) {
            guardHoldsLock(coroutineContext.job) ?: return
            curJob = newCoroutine {
                val success = startNextEvent(context, this, nextEvent)
                // The lock owner is always the current job. guardHoldsLock compares against the
                // same job, so code nested in this block passes the check and code outside it is
                // refused.
                lock.withLock(coroutineContext.job) {
                    // Listeners are notified only when no events are left. A chain that stopped
                    // early on a failure or a cancellation leaves its remaining events, and the
                    // listeners, in place.
                    if(events.isEmpty()) notifyAndRemoveAllQueueCompleteListenersAsync(success)
                }
            }
        }

        private suspend fun notifyAndRemoveAllQueueCompleteListenersAsync(success: Boolean) {
            guardHoldsLock(coroutineContext.job) ?: return

            weakQueueCompleteListeners.forEach {
                it.get()?.onWebSessionReady(success)
            }

            queueCompleteListeners.forEach {
                it.onWebSessionReady(success)
            }

            // We are done running queue events until the next event comes in from the coroutine.
            resetAsync()
        }

        private suspend fun startNextEvent(context: Context,
                                           jobScope: CoroutineScope,
                                           event: WebSessionEvent): Boolean {
            // Events run one after another inside the same job. The chain stops at the first
            // failure and returns false, and whatever is still queued stays in the list.
            val success = instance.runEvent(context, event)
            // A job cancelled while its event ran reports false and takes no further events.
            guard(jobScope.isActive)?.let { return false }

            val nextEvent = lock.withLock(coroutineContext.job) {
                events.removeFirstOrNull()
            } ?: return success

            return if(success) {
                startNextEvent(context, jobScope, nextEvent)
            } else {
                false
            }
        }

        // Cancels the running job, if any, and waits for it to finish. Returns whether a job was cancelled.
        suspend fun cancelIfRunning(): Boolean {
            // kotlinx Mutex is not reentrant, so addEventAsync, which already holds the lock under
            // its job, must not lock again; in that case mutex is null and every lock and unlock
            // below is skipped.
            val mutex = if(lock.holdsLock(coroutineContext.job)) null else lock
            try {
                mutex?.lock(coroutineContext.job)
                if (curJob?.isActive != true) {
                    mutex?.unlock()
                    return false
                }
                curJob?.cancel()
                mutex?.unlock()
            } catch (e: Throwable) {
                mutex?.unlock()
                throw e
            }
            // When the caller already holds the lock, the join happens with the lock still held.
            // curJob is cleared only after the cancelled job returns, so addEventAsync can then
            // start the next event as the only running job.
            curJob?.join()
            curJob = null
            return true
        }

        /**
         * This is fire-and-forget: the caller returns before the event or listener is actually
         * added under the lock.
         */
        private fun synchronizedCoroutineContext(code: suspend CoroutineScope.() -> Unit) {
            newCoroutine {
                lock.withLock(coroutineContext.job) { code() }
            }
        }

        private fun guardHoldsLock(job: Job): Boolean? {
            guard(lock.holdsLock(job))?.let {
                Log.e("MyChart WebSessionManager", "Illegal state mutation while unlocked")
                return null
            }

            return true
        }
    }

    private class WebSessionManagerWebViewClient(var resultMode: WebSessionMode,
                                                 var callback: CompletableDeferred<Boolean>
    ): WebViewClient() {

        private var initialUrl: String? = null

        private val handler: Handler = Handler(Looper.getMainLooper())
        /**
         * A timeout completes the deferred exceptionally, so the awaiting fireBackgroundWebView
         * throws TimeoutException to its caller.
         */
        private val timeoutRunnable = Runnable { callback.completeExceptionally(TimeoutException()) }
        /**
         * Three seconds, restarted on each page start and page finish. A chain of redirects can
         * therefore take longer in total, as long as no single step takes 3000 ms.
         */
        private val timeoutDuration: Long = 3000

        init {
            restartTimer()
        }

        fun cleanupFromCancel() {
            handler.removeCallbacks(timeoutRunnable)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            restartTimer()
            initialUrl = url
            super.onPageStarted(view, url, favicon)
        }

        override fun shouldInterceptRequest(view: WebView?,
                                            request: WebResourceRequest?): WebResourceResponse? {
            // Favicon requests get an empty response so that they never reach the network or the
            // deep cache.
            if(request?.url.toString().endsWith("/favicon.ico", true)) {
                return WebResourceResponse("image/png", null, ByteArrayInputStream(byteArrayOf()))
            }

            WebViewDeepCache.getResourceFromDeepCache(request)?.let {
                return it
            } ?: return super.shouldInterceptRequest(view, request)
        }

        override fun onReceivedHttpError(view: WebView?,
                                         request: WebResourceRequest?,
                                         errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
            // HTTP errors for subresources are ignored. Only the URL recorded by the most recent
            // onPageStarted can fail the load.
            guard(request?.url.toString() == initialUrl)?.let { return }

            if (errorResponse != null && errorResponse.statusCode >= 400)
                fireCallback(false)
        }

        override fun onReceivedError(view: WebView?,
                                     request: WebResourceRequest?,
                                     error: WebResourceError?) {
            super.onReceivedError(view, request, error)
            if (request?.url.toString() == initialUrl) {
                fireCallback(false)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            val uri = Uri.parse(url)
            if (uri == null) {
                fireCallback(false)
                view?.destroy()
            }
            // The timer is restarted so that a page ending in an ignored path segment waits up to
            // another 3000 ms for the next page.
            restartTimer()

            // If the last path segment is ignored, don't fire the callback and wait.
            for (segment in resultMode.ignorePathSegments) {
                if (isLastPathSegment(uri, segment)) {
                    return
                }
            }

            // A mode=error query parameter means the page failed
            val hasError = uri.getQueryParameter("mode")?.lowercase(Locale.ROOT) == "error"
            var isSuccess = false
            if (!hasError) {
                // Check last path segment for success condition
                for (segment in resultMode.lastPathSegments) {
                    if (isLastPathSegment(uri, segment)) {
                        isSuccess = true
                        break
                    }
                }
            }

            fireCallback(isSuccess)
        }

        private fun restartTimer() {
            handler.removeCallbacks(timeoutRunnable)
            handler.postDelayed(timeoutRunnable, timeoutDuration)
        }

        private fun fireCallback(success: Boolean) {
            handler.removeCallbacks(timeoutRunnable)
            // CompletableDeferred accepts only the first completion, so later errors or page
            // finishes for the same load have no effect.
            callback.complete(success)
        }

        private fun isLastPathSegment(uri: Uri, pathSegment: String?) =
            uri.lastPathSegment.equals(pathSegment, true)
    }
}
