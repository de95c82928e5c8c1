/*
 * Turns one SVGDefinition into a bitmap. It first checks the view box, then sizes an ARGB bitmap
 * from the view box and the system display density. It shifts the canvas origin for the view box's
 * top-left corner and lets the definition draw through an SVGCanvas wrapper.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import kotlin.math.ceil

/** Draws a symbol definition into a bitmap of its view box's size in density-independent pixels. */
object SVGRasterizer {
    @JvmStatic
    fun isSVGRasterizerEnabled(): Boolean = true

    fun rasterize(key: String, definition: SVGDefinition, svgFile: SVGFile): SVGRasterizerResponse {
        val viewBox = definition.viewBox
        // A missing view box, or one of zero or negative size, gives no bitmap, only the
        // definition's earlier messages plus this one.
        if (viewBox == null || viewBox.width() <= 0 || viewBox.height() <= 0) {
            return SVGRasterizerResponse(key, null, definition.errorMessages + "Symbol has no valid viewBox: $key")
        }
        val density = Resources.getSystem().displayMetrics.density
        // For example, a 24 by 24 view box at density 2.75 gives 66 by 66 pixels, while 25 at
        // density 1.5 gives 37.5, which is rounded up to 38.
        val target = Rect(0, 0, ceil(viewBox.width() * density).toInt(), ceil(viewBox.height() * density).toInt())
        val bitmap = Bitmap.createBitmap(target.width(), target.height(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Shifts the origin by the view box's top-left corner in output pixels. For example, left
        // 10, width 20 and a target width of 40 shift by -20.
        canvas.translate(
            -viewBox.left * target.width().toFloat() / viewBox.width(),
            -viewBox.top * target.height().toFloat() / viewBox.height()
        )
        val errors = definition.draw(SVGCanvas(canvas), svgFile, null, target)
        return SVGRasterizerResponse(key, bitmap, errors)
    }
}
