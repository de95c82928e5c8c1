/*
 * Builds a circle path from optional attributes. A missing or negative radius gives no path, and a
 * missing centre coordinate falls back to 0.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path

class CircleComponent(
    id: String?,
    val cx: Float?,
    val cy: Float?,
    val r: Float?,
    presentationAttributes: PresentationAttributes?
) : SVGComponent(id, presentationAttributes) {
    override fun getPath(): Path? {
        if (r == null || r < 0) return null
        return Path().apply { addCircle(cx ?: 0f, cy ?: 0f, r, Path.Direction.CW) }
    }
}
