/*
 * Draws one SVG shape onto an ISVGCanvas. A subclass supplies the outline through getPath, and
 * draw resolves each presentation attribute from the element's own values first and the inherited
 * ones second. It then applies the transforms and any clip path from the definition, and fills and
 * strokes with anti-aliased paints. Canvas state is saved before drawing and restored afterwards,
 * and problems come back as a message string rather than as a thrown exception.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.ISVGCanvas
import com.brivitra.patientengagement.svgrasterizer.SVGDefinition
import com.brivitra.patientengagement.svgrasterizer.SVGFile
import kotlin.math.roundToInt

/**
 * An element of a symbol. A shape gives its outline through [getPath]; [draw] fills and strokes it
 * with its own presentation attributes, falling back to those passed down from the symbol's user.
 */
abstract class SVGComponent(val id: String?, val presentationAttributes: PresentationAttributes?) {
    /** The outline in the element's own coordinates, or null when its parameters are invalid. */
    open fun getPath(): Path? = null

    /** @return An error message, or null when the component drew without error */
    open fun draw(
        canvas: ISVGCanvas,
        viewBox: Rect?,
        svgFile: SVGFile,
        definition: SVGDefinition,
        attributes: PresentationAttributes
    ): String? {
        val own = presentationAttributes ?: PresentationAttributes(null)
        // The element's own value wins over the inherited one; a key set on neither gives null.
        fun value(key: String) = own.getValue(key) ?: attributes.getValue(key)
        // A hidden element is skipped without error, before its outline is even built.
        if (value("display") == "none") return null
        val path = getPath() ?: return "Encountered invalid parameters for ${javaClass.simpleName}"

        // Every return and exception below passes through the finally, so this save is matched by
        // exactly one restore.
        canvas.save()
        try {
            // The inherited transform goes first and the element's own second, so the own
            // transform acts in the inherited coordinates.
            canvas.concat(PresentationAttributes.parseTransform(attributes.transform))
            canvas.concat(PresentationAttributes.parseTransform(own.transform))
            // Only the url(#id) form is understood: url( #c1 ) gives key c1. Any other text, or an
            // id the definition lacks, ends drawing with an error.
            value("clip-path")?.let { clipPath ->
                val key = Regex("url\\(\\s*#([^)\\s]+)\\s*\\)").find(clipPath)?.groupValues?.get(1)
                val clip = key?.let { definition.getClipPath(it) } ?: return "Encountered unknown clip path: $clipPath"
                canvas.clipPath(clip)
            }
            // Element and inherited opacities multiply, so 0.5 and 0.8 give 0.4.
            val opacity = own.opacity * attributes.opacity
            if (value("fill-rule") == "evenodd") path.fillType = Path.FillType.EVEN_ODD

            // Fill defaults to black; a color that parseColor turns into null skips the fill.
            PresentationAttributes.parseColor(value("fill") ?: "black")?.let { color ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.style = Paint.Style.FILL
                paint.color = color
                paint.alpha = alpha(opacity, value("fill-opacity"))
                canvas.drawPath(path, paint)
            }
            // Unlike fill, stroke has no default, so nothing is stroked unless a stroke color is
            // set and parses.
            value("stroke")?.let { PresentationAttributes.parseColor(it) }?.let { color ->
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                paint.style = Paint.Style.STROKE
                paint.color = color
                paint.alpha = alpha(opacity, value("stroke-opacity"))
                // When unset or unrecognised, the width is 1, the cap is butt and the join is
                // miter.
                paint.strokeWidth = value("stroke-width")?.let { PresentationAttributes.parseNumber(it) } ?: 1f
                paint.strokeCap = when (value("stroke-linecap")) {
                    "round" -> Paint.Cap.ROUND
                    "square" -> Paint.Cap.SQUARE
                    else -> Paint.Cap.BUTT
                }
                paint.strokeJoin = when (value("stroke-linejoin")) {
                    "round" -> Paint.Join.ROUND
                    "bevel" -> Paint.Join.BEVEL
                    else -> Paint.Join.MITER
                }
                value("stroke-miterlimit")?.let { paint.strokeMiter = PresentationAttributes.parseNumber(it) }
                canvas.drawPath(path, paint)
            }
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException raised while drawing becomes the returned message
            // instead of propagating.
            return e.message
        } finally {
            canvas.restore()
        }
        return null
    }

    /**
     * Combines group opacity with the paint's own opacity into 0 to 255. For example, 0.4 with
     * fill-opacity 0.5 gives 0.2, so 51; products outside 0..1 are clamped first.
     */
    private fun alpha(opacity: Float, paintOpacity: String?): Int {
        val value = opacity * (paintOpacity?.let { PresentationAttributes.parseNumber(it) } ?: 1f)
        return (value.coerceIn(0f, 1f) * 255).roundToInt()
    }
}
