package epic.mychart.android.library.healthlinks

/** The external (health-data) accounts linked for the current patient context. */
object ExternalAccountInfo {
    private val linkedAccounts = mutableMapOf<String, String>()

    @JvmStatic
    fun reset() = linkedAccounts.clear()
}
