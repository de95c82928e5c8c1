/*
 * Holds process-wide, in-memory maps from episode ID to readings, index maps, row maps and row
 * lists. The getters for the map and list kinds create an empty container on first use and then
 * return the same mutable instance, so callers fill the cache in place. clearAll empties all four
 * maps at once.
 */
package epic.mychart.android.library.trackmyhealth

/**
 * In-memory cache for Track My Health flowsheet readings, keyed by episode ID.
 */
internal object TrackMyHealthReadingsCache {
    private val readingsByEpisode = HashMap<String, List<Any>>()
    private val indexMaps = HashMap<String, HashMap<String, FlowsheetRowWithReadings>>()

    @JvmStatic
    fun putReadings(episodeId: String, readings: List<Any>) {
        // Replaces any list already stored for the episode.
        readingsByEpisode[episodeId] = readings
    }

    @JvmStatic
    fun getReadings(episodeId: String): List<Any>? = readingsByEpisode[episodeId]

    @JvmStatic
    fun getIndexMap(episodeId: String): HashMap<String, FlowsheetRowWithReadings> =
        indexMaps.computeIfAbsent(episodeId) { HashMap() }

    @JvmStatic
    fun clearAll() {
        readingsByEpisode.clear()
        indexMaps.clear()
        rowMaps.clear()
        rowLists.clear()
    }

    private val rowMaps = HashMap<String, HashMap<String, HomeMonitoringFlowsheetRow>>()
    private val rowLists = HashMap<String, ArrayList<FlowsheetRowWithReadings>>()

    @JvmStatic
    fun getRowMap(episodeId: String): HashMap<String, HomeMonitoringFlowsheetRow> =
        rowMaps.computeIfAbsent(episodeId) { HashMap() }

    @JvmStatic
    fun getRowList(episodeId: String): ArrayList<FlowsheetRowWithReadings> =
        rowLists.computeIfAbsent(episodeId) { ArrayList() }

    @JvmStatic
    fun addRow(episodeId: String, rowWithReadings: FlowsheetRowWithReadings) {
        // Appends without checking for duplicates, so adding the same row twice lists it twice.
        getRowList(episodeId).add(rowWithReadings)
    }
}
