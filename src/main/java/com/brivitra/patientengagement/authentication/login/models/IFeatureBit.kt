package com.brivitra.patientengagement.authentication.login.models

/** One feature the server may make available, as a bit of that year's feature mask. */
interface IFeatureBit {
    val value: Long
}

/** Reads a server feature mask as the set of a year's features whose bits it has. */
open class FeatureBit<T>(private val entries: List<T>) where T : Enum<T>, T : IFeatureBit {
    fun toEnumSet(mask: Long): Set<T> = entries.filterTo(LinkedHashSet()) { mask and it.value != 0L }
}
