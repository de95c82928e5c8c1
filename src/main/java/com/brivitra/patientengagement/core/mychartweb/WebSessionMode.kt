package com.brivitra.patientengagement.core.mychartweb

/**
 * The pages the hidden web session loads: the web mode asked of the server, the last path segments
 * of a page that ends the load successfully, and those of a page that only passes on to the next.
 */
enum class WebSessionMode(
    val mode: String,
    val lastPathSegments: List<String>,
    val ignorePathSegments: List<String> = emptyList()
) {
    INIT_MODE("home", listOf("Home"), listOf("Login")),
    LOGOUT("logout", listOf("Logout", "Login")),
    KEEP_ALIVE("keepalive", listOf("KeepAlive")),
    KEEP_ALIVE_ASP("keepaliveasp", listOf("inside.asp"));

    /** The direct URL the server gave for this mode, reused until the session context changes. */
    @Volatile
    private var cachedRedirectURL: String? = null

    fun getCachedRedirectURL(): String? = cachedRedirectURL

    fun cacheDirectUrl(url: String) {
        cachedRedirectURL = url
    }

    companion object {
        @JvmStatic
        fun clearCachedDirectUrls() {
            entries.forEach { it.cachedRedirectURL = null }
        }
    }
}
