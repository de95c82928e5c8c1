package com.brivitra.patientengagement.core.session.theme.styles

/**
 * A named theme style whose attributes can be listed and read as strings.
 */
interface IBaseStyle {
    val themeStyleName: String
    val attributeNames: List<String>
    fun getAttributeValue(key: String): String?
}
