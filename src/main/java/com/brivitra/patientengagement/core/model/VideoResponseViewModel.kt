package com.brivitra.patientengagement.core.model

import com.brivitra.patientengagement.core.component.util.getApplicationApi
import com.brivitra.patientengagement.core.webservice.GeneratedVideoWebServiceAPI

/** Reports to the server, for the current patient, what the user did with a video. */
object VideoResponseViewModel {
    private const val PLATFORM = "Android"

    @JvmStatic
    fun setVideoHandled(name: String) {
        val context = getApplicationApi()?.currentPatientContext ?: return
        GeneratedVideoWebServiceAPI.getApi().setVideoHandled(context, PLATFORM, name).run()
    }

    @JvmStatic
    fun logVideoView(name: String) {
        val context = getApplicationApi()?.currentPatientContext ?: return
        GeneratedVideoWebServiceAPI.getApi().logVideoView(context, PLATFORM, name).run()
    }
}
