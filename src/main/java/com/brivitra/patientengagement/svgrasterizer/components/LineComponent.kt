/*
 * Builds an open two-point path from (x1, y1) to (x2, y2). Unlike the circle and ellipse, every
 * coordinate is required, and a path is always returned.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

class LineComponent(
    id: String?,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    presentationAttributes: PresentationAttributes?
) : SVGComponent(id, presentationAttributes) {
    override fun getPath(): Path = Path().apply {
        moveTo(x1, y1)
        lineTo(x2, y2)
    }
}
