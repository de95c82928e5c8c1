package epic.mychart.android.library.preferences

/**
 * A choice of a list preference: the label shown and the value stored.
 */
class PreferenceOption(val displayName: String, val value: String)
