/*
 * Top-level shortcuts that look up registered component APIs in ComponentAPIProvider by key and
 * interface class. Each property only delegates to its getter function. Its @JvmName gives the
 * Java getter a separate name, because a property getter named getApplicationApi or getRefApi
 * would clash with the function of that name.
 */
package com.brivitra.patientengagement.core.component.util

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI

// Shortcuts to the registered component APIs; each answers null while nothing is registered.

val applicationApi: IApplicationComponentAPI?
    @JvmName("applicationApiValue") get() = getApplicationApi()

/**
 * Read through the provider on every access, so it reflects whatever is registered at that moment.
 */
val refApi: IMyChartRefComponentAPI?
    @JvmName("refApiValue") get() = getRefApi()

fun getApplicationApi(): IApplicationComponentAPI? =
    ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)

fun getRefApi(): IMyChartRefComponentAPI? =
    ComponentAPIProvider.get(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)

/**
 * Has no property shortcut, so Kotlin callers use this function directly.
 */
fun getAuthenticationApi(): IAuthenticationComponentAPI? =
    ComponentAPIProvider.get(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
