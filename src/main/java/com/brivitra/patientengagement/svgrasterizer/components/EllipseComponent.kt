/*
 * Builds an oval path. Both radii must be present and non-negative, and a missing centre
 * coordinate is 0. For example, cx 5 with rx 3 gives a bounding box from x 2 to x 8.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.RectF

class EllipseComponent(
    id: String?,
    val cx: Float?,
    val cy: Float?,
    val rx: Float?,
    val ry: Float?,
    presentationAttributes: PresentationAttributes?
) : SVGComponent(id, presentationAttributes) {
    override fun getPath(): Path? {
        if (rx == null || ry == null || rx < 0 || ry < 0) return null
        val x = cx ?: 0f
        val y = cy ?: 0f
        return Path().apply { addOval(RectF(x - rx, y - ry, x + rx, y + ry), Path.Direction.CW) }
    }
}
