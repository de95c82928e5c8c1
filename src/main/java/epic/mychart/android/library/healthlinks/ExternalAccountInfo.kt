package epic.mychart.android.library.healthlinks

import epic.mychart.android.library.trackmyhealth.FlowsheetReadingExternalSource

/**
 * The external (health-data) account of the current patient context for one source, as the
 * portal answered it: the rows to track, their units, the link state and the linked devices.
 */
class ExternalAccountInfo(
    val externalSource: FlowsheetReadingExternalSource,
    val rowTypes: IntArray,
    val rowUnits: HashMap<Int, String>,
    val maxSyncDays: Int,
    val linkStatus: LinkStatus,
    val linkedDevices: MutableList<LinkedDevice>
) {
    /** Whether the portal offers rows of this source to track. */
    val isLoaded: Boolean
        get() = rowTypes.isNotEmpty()

    class LinkStatus(var isLinked: Boolean, var isConfirmed: Boolean)

    companion object {
        private val linkedAccounts = mutableMapOf<FlowsheetReadingExternalSource, ExternalAccountInfo>()

        /** The loaded account of the source, or null before it was loaded. */
        @JvmStatic
        fun forSource(source: FlowsheetReadingExternalSource?): ExternalAccountInfo? = linkedAccounts[source]

        @JvmStatic
        fun put(info: ExternalAccountInfo) {
            linkedAccounts[info.externalSource] = info
        }

        @JvmStatic
        fun reset() = linkedAccounts.clear()
    }
}
