/*
 * Declares the five Canvas operations that SVG drawing needs, so drawing code depends only on this
 * interface. SVGCanvas forwards each one unchanged to an android.graphics.Canvas, and pairing save
 * with restore is left to the caller.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path

/** The drawing operations the SVG components use. */
interface ISVGCanvas {
    fun save()
    fun restore()
    fun concat(matrix: Matrix)
    fun clipPath(path: Path)
    fun drawPath(path: Path, paint: Paint)
}

class SVGCanvas(private val canvas: Canvas) : ISVGCanvas {
    override fun save() { canvas.save() }
    override fun restore() { canvas.restore() }
    override fun concat(matrix: Matrix) { canvas.concat(matrix) }
    override fun clipPath(path: Path) { canvas.clipPath(path) }
    override fun drawPath(path: Path, paint: Paint) { canvas.drawPath(path, paint) }
}
