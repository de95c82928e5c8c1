package com.brivitra.patientengagement.core.utilities

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtil {
    private val instance: Gson by lazy { GsonBuilder().create() }

    @JvmStatic
    fun getGson(): Gson = instance
}
