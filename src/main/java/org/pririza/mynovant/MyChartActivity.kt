package org.pririza.mynovant

import android.content.Context
import android.content.Intent
import android.util.Log
import epic.mychart.android.library.api.classes.WPAPIActivity
import epic.mychart.android.library.api.classes.WPAPIPersonManager
import epic.mychart.android.library.api.enums.WPAPIAccessResult
import epic.mychart.android.library.api.enums.WPAPIActivityIdentifier
import epic.mychart.android.library.api.interfaces.IWPPerson

/**
 * Launches MyChart SDK activities from a Context. csn is only needed for FutureAppointmentDetails.
 */
class MyChartActivity {
    private var applicationContext: Context
    private var csn: String? = null
    
    constructor(context: Context){
        this.applicationContext = context
    }

    constructor(context: Context, csn: String?){
        this.applicationContext = context
        this.csn = csn
    }


    /**
     * Only "FutureAppointmentDetails" is handled, and nothing launches when csn is null. Other
     * types are only logged.
     */
    fun launch(activityType: String?)
    {
        if(activityType == "FutureAppointmentDetails"){
            // The property is copied to a local value so the null check smart-casts.
            val csn = this.csn
            if (csn != null) {
                launchMyChartActivity(WPAPIActivityIdentifier.FutureAppointmentDetails(csn, false))
            }
        }
        else{
            Log.d("ReactNative", "Activity NOT found!")
        }
    }

    private fun getSelectedPerson(): IWPPerson? {
        Log.d("ReactNative", "MyChartActivity#getSelectedPerson")

        // You're going to need a Person for just about everything in MyChart.
        // The easy, single-proxy case is right below.
        val currentPerson: IWPPerson? = WPAPIPersonManager.getCurrentPerson()

        return currentPerson
    }

    /**
     * applicationContext may not be an Activity. Starting an activity from a non-Activity context
     * requires FLAG_ACTIVITY_NEW_TASK.
     */
    private fun startActivity(intent: Intent) {
        // Start the activity
        MainActivity.myChartOpen = true
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        applicationContext.startActivity(intent)
        // The MyChart timer starts only after startActivity returns without throwing. myChartOpen
        // is already true by then.
        MyChartModule.startMyChartTimer()
    }

    /**
     * This follows the same steps as launchMyChartActivity, but starts from a deep link URL the
     * caller already has.
     */
    fun launchActivity(deepLinkUrl: String?){
        Log.d("ReactNative", "MyChartActivity#launchActivity$deepLinkUrl")
        // If there's not a deep link URL, fail
        if (deepLinkUrl == null){
            Log.d("ReactNative", "Could not get deep link URL from $deepLinkUrl")
            return
        }

        // Get our person
        val person = getSelectedPerson()

        // Now check if the Person has permission to see this activity.
        val accessResult: WPAPIAccessResult = person?.let { WPAPIActivity.accessResultForActivity(deepLinkUrl, it) } ?: WPAPIAccessResult.ACCESS_ALLOWED
        // With no person signed in there is nothing to check: the link's intent reaches SplashActivity,
        // which keeps it for after the login. The === comparison works because enum constants are
        // single instances.
        if (accessResult === WPAPIAccessResult.ACCESS_ALLOWED) {
            // Great! Let's build that intent and go.
            val intent: Intent? = WPAPIActivity.makeIntentForActivity(deepLinkUrl, applicationContext)
            // A link that makes no intent is logged like a refused one.
            if (intent != null) this.startActivity(intent) else Log.d("ReactNative", "Could not launch $deepLinkUrl: no intent")
        } else {
            // Let them know they can't access this activity
            Log.d("ReactNative", "Could not launch $deepLinkUrl: ${accessResult.name}")
        }
    }

    fun launchMyChartActivity(activity: WPAPIActivityIdentifier) {
        // Get the deep link URL from the activity identifier we are provided
        val deepLinkUrl: String? = activity.deepLinkUrl()

        Log.d("ReactNative", "MyChartActivity#activity$activity")
        Log.d("ReactNative", "MyChartActivity#deepLinkUrl" + activity.deepLinkUrl())
        // If there's not a deep link URL, fail
        if (deepLinkUrl == null) {
            Log.d("ReactNative", "Could not get deep link URL from ${activity.javaClass.simpleName}")
            return 
        }

        // Get our person
        val person = getSelectedPerson()

        // Now check if the Person has permission to see this activity.
        val accessResult: WPAPIAccessResult = person?.let { WPAPIActivity.accessResultForActivity(deepLinkUrl, it) } ?: WPAPIAccessResult.ACCESS_ALLOWED
        // With no person signed in, the link's intent starts without the check, for SplashActivity.
        if (accessResult === WPAPIAccessResult.ACCESS_ALLOWED) {
            // Great! Let's build that intent and go.
            val intent: Intent? = WPAPIActivity.makeIntentForActivity(deepLinkUrl, applicationContext)
            // A link that makes no intent is logged like a refused one.
            if (intent != null) this.startActivity(intent) else Log.d("ReactNative", "Could not launch ${activity.javaClass.simpleName}: no intent")
        } else {
            // Let them know they can't access this activity
            Log.d("ReactNative", "Could not launch ${activity.javaClass.simpleName}: ${accessResult.name}")
        }
    }
}
