/*
 * Turns a rect element's position, size and corner radii into a clockwise outline that
 * SVGComponent.draw fills and strokes. A missing or negative width or height yields null, which
 * draw reports as invalid parameters.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.RectF

class RectComponent(
    id: String?,
    val x: Float,
    val y: Float,
    val width: Float?,
    val height: Float?,
    val rx: Float,
    val ry: Float,
    presentationAttributes: PresentationAttributes?
) : SVGComponent(id, presentationAttributes) {
    override fun getPath(): Path? {
        if (width == null || height == null || width < 0 || height < 0) return null
        val rect = RectF(x, y, x + width, y + height)
        return Path().apply {
            if (rx > 0 || ry > 0) {
                // Each radius is capped at half its side, so width 10 with rx 8 rounds the corners
                // with 5.
                addRoundRect(rect, rx.coerceAtMost(width / 2), ry.coerceAtMost(height / 2), Path.Direction.CW)
            } else {
                addRect(rect, Path.Direction.CW)
            }
        }
    }
}
