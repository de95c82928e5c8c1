/*
 * Builds a closed polygon from a points string, taking every number that the NUMBER pattern finds
 * regardless of separators. Fewer than two points, or an odd count of numbers, gives no path; 0,0
 * 10,0 10,10 gives a triangle.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

class PolygonComponent(
    id: String?,
    val points: String,
    presentationAttributes: PresentationAttributes?
) : SVGComponent(id, presentationAttributes) {
    override fun getPath(): Path? {
        val numbers = PresentationAttributes.NUMBER.findAll(points).map { it.value.toFloat() }.toList()
        if (numbers.size < 4 || numbers.size % 2 != 0) return null
        return Path().apply {
            moveTo(numbers[0], numbers[1])
            for (i in 2 until numbers.size step 2) lineTo(numbers[i], numbers[i + 1])
            close()
        }
    }
}
