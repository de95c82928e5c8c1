package com.brivitra.patientengagement.core.component

import java.util.concurrent.ConcurrentHashMap

/**
 * The registry through which components reach each other's APIs. The SDK registers each component
 * API when the application is initialised; a key with nothing registered, or registered under
 * another type, answers null.
 */
class ComponentAPIProvider {
    private val componentAPIs = ConcurrentHashMap<ComponentAPIKey, IComponentAPI>()

    fun register(key: ComponentAPIKey, componentAPI: IComponentAPI) {
        componentAPIs[key] = componentAPI
    }

    operator fun <T : IComponentAPI> get(key: ComponentAPIKey, apiClass: Class<T>): T? {
        val componentAPI = componentAPIs[key]
        return if (apiClass.isInstance(componentAPI)) apiClass.cast(componentAPI) else null
    }

    companion object {
        @get:JvmName("componentAPIProviderInstance")
        val componentAPIProvider = ComponentAPIProvider()

        @JvmStatic
        fun getComponentAPIProvider(): ComponentAPIProvider = componentAPIProvider

        fun <T : IComponentAPI> get(key: ComponentAPIKey, apiClass: Class<T>): T? = componentAPIProvider[key, apiClass]
    }
}
