/*
 * Asks the MyChart library for a session URL for the given id and passes the result to a React
 * Native callback. Building an instance starts the request right away, using the current person as
 * the patient and the instance itself as the listener. The library then answers through one of the
 * two overrides. On success the callback gets only the URL; on failure it gets null and the error
 * message.
 */
package org.pririza.mynovant

import android.util.Log
import com.facebook.react.bridge.Callback
import epic.mychart.android.library.api.classes.WPAPIError
import epic.mychart.android.library.api.classes.WPAPIFDILink
import epic.mychart.android.library.api.classes.WPAPIPersonManager
import epic.mychart.android.library.api.interfaces.IWPPatient
import epic.mychart.android.library.api.interfaces.IWPPerson
import epic.mychart.android.library.api.interfaces.listeners.IWPFDILinkListener

class FDILink(id: String, callback: Callback) : IWPFDILinkListener {
    private var callback: Callback = callback

    init {
        val currentPerson: IWPPerson?  = WPAPIPersonManager.getCurrentPerson()
        val applicationContext  = MyChartModule.reactContext.applicationContext

        // With no current person the constructor throws, so the callback is never invoked.
        if(currentPerson == null)
        {
            throw IllegalStateException("Required value was null.")
        }
        else
        {
            // The cast throws ClassCastException if the current person is not an IWPPatient.
            WPAPIFDILink.getUrlString(applicationContext, currentPerson as IWPPatient, id, this)
        }
    }
    override fun didGetUrlString(sessionUrl: String) {
        Log.d("ReactNative", "FDILink#getCedarUrl -> $sessionUrl")
        // Passes the URL as the single argument, with no error value.
        callback.invoke(sessionUrl)
    }

    override fun didFailToGetUrl(error: WPAPIError) {
        Log.d("ReactNative", "FDILink#getCedarUrl -> ${error.message}")
        // Reports the failure back to React Native with no session URL.
        callback.invoke(null, error.message)
    }
}
