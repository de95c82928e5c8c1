package com.brivitra.patientengagement.core.utilities

import com.brivitra.patientengagement.core.component.util.getApplicationApi

object ErrorUtil {
    /** Fails loudly in internal builds where a member is not implemented; other builds go on. */
    @JvmStatic
    fun throwInternalAppNotImplementedError() {
        if (getApplicationApi()?.isInternalBuild == true) {
            throw NotImplementedError("Not implemented in this app")
        }
    }
}
