/*
 * Stores one element's styling strings and resolves inherited values by walking the parent chain.
 * parse fills values from an XML start event, and getValue, opacity and transform then read upward
 * through the parents. transform is composed as a string, which parseTransform later turns into a
 * Matrix. The companion holds the shared number pattern and the parsers for numbers, colours and
 * transforms, each of which throws IllegalArgumentException on bad input.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Color
import android.graphics.Matrix
import com.brivitra.patientengagement.svgrasterizer.SVGXMLEvent

/**
 * The presentation attributes of an element; values not set here are inherited from [parent], and
 * [transform] is the parent's transform followed by this element's own.
 */
class PresentationAttributes(private val parent: PresentationAttributes?) {
    /**
     * Holds only this element's values, keyed by lowercase attribute name and stored trimmed.
     */
    private val values = mutableMapOf<String, String>()
    /**
     * When set, replaces the whole composed transform, including the parent part.
     */
    private var transformOverride: String? = null

    /**
     * For example, a parent with translate(5,0) and an own value of scale(2) give translate(5,0)
     * scale(2). With neither set, the result is null.
     */
    var transform: String?
        get() = transformOverride
            ?: listOfNotNull(parent?.transform, values["transform"]).joinToString(" ").ifBlank { null }
        set(value) { transformOverride = value }

    /**
     * Multiplies down the chain, so 0.5 inside 0.5 gives 0.25. An unparsable opacity throws from
     * parseNumber.
     */
    val opacity: Float
        get() = (values["opacity"]?.let { parseNumber(it) } ?: 1f) * (parent?.opacity ?: 1f)

    /**
     * Reads the presentation attributes (and the declarations of a style attribute) of [event].
     * @return The lowercase names of the attributes that were recognized
     */
    fun parse(event: SVGXMLEvent): Set<String> {
        val recognized = mutableSetOf<String>()
        val fromStyle = mutableSetOf<String>()
        for ((k, v) in event.attributes) {
            val key = k.lowercase()
            // style declarations win over plain attributes of the same name in any order:
            // fromStyle blocks a later plain attribute, and the style value overwrites an earlier
            // one.
            if (key == "style") {
                for (declaration in v.split(';')) {
                    val name = declaration.substringBefore(':').trim().lowercase()
                    // Unknown names and declarations without a colon are dropped.
                    if (name in KEYS && declaration.contains(':')) {
                        values[name] = declaration.substringAfter(':').trim()
                        fromStyle.add(name)
                    }
                }
                // style itself counts as recognized, so SVGFile does not report it as unknown.
                recognized.add(key)
            } else if (key in KEYS) {
                if (key !in fromStyle) values[key] = v.trim()
                recognized.add(key)
            }
        }
        return recognized
    }

    /**
     * The nearest ancestor wins. For transform this returns a single level's raw string, not the
     * composed one.
     */
    fun getValue(key: String): String? = values[key] ?: parent?.getValue(key)

    companion object {
        // The only names that parse stores or reports as recognized, besides style.
        private val KEYS = setOf(
            "fill", "fill-opacity", "fill-rule", "stroke", "stroke-width", "stroke-opacity", "stroke-linecap",
            "stroke-linejoin", "stroke-miterlimit", "opacity", "transform", "clip-path", "display"
        )
        // Matches signed decimals with an optional exponent, such as -3, .5, 2. and 1e-3. It is
        // internal so that PolygonComponent can share it.
        internal val NUMBER = Regex("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")

        // Only a trailing px is accepted; a value such as 50% or 1em throws.
        fun parseNumber(value: String): Float =
            value.trim().removeSuffix("px").toFloatOrNull()
                ?: throw IllegalArgumentException("Encountered invalid number: $value")

        /** Parses an SVG colour: none (null), #rgb, #rrggbb, rgb(r, g, b) or a colour name. */
        fun parseColor(value: String): Int? {
            val color = value.trim()
            return when {
                color.equals("none", ignoreCase = true) || color.equals("transparent", ignoreCase = true) -> null
                // Short hex doubles each digit, so #f0a becomes #ff00aa.
                color.length == 4 && color.startsWith("#") ->
                    Color.parseColor("#" + color.drop(1).map { "$it$it" }.joinToString(""))
                color.startsWith("rgb(", ignoreCase = true) -> {
                    val channels = NUMBER.findAll(color).map { it.value.toFloat() }.toList()
                    if (channels.size != 3) throw IllegalArgumentException("Encountered invalid color: $value")
                    // Any percent sign scales all three channels by 2.55, so rgb(100%, 50%, 0%)
                    // gives 255, 127 and 0. Results are truncated and clamped to the range 0 to
                    // 255.
                    val scale = if (color.contains('%')) 2.55f else 1f
                    val (r, g, b) = channels.map { (it * scale).toInt().coerceIn(0, 255) }
                    Color.rgb(r, g, b)
                }
                else -> try {
                    // Long hex values and colour names go to Color.parseColor, and its error is
                    // rethrown with the original value.
                    Color.parseColor(color)
                } catch (e: IllegalArgumentException) {
                    throw IllegalArgumentException("Encountered invalid color: $value")
                }
            }
        }

        /** Parses an SVG transform list (matrix, translate, scale, rotate, skewX, skewY), applied left to right. */
        fun parseTransform(value: String?): Matrix {
            val matrix = Matrix()
            // No transform gives the identity matrix.
            value ?: return matrix
            // Text outside name(arguments) pairs is ignored, and the arguments are every number
            // found inside the parentheses.
            for (match in Regex("([a-zA-Z]+)\\s*\\(([^)]*)\\)").findAll(value)) {
                val args = NUMBER.findAll(match.groupValues[2]).map { it.value.toFloat() }.toList()
                val step = Matrix()
                // Missing arguments fall back as follows: translate's ty to 0, scale's sy to sx,
                // and rotate's pivot to the origin. Skew angles are in degrees.
                when (match.groupValues[1]) {
                    "matrix" -> if (args.size == 6) {
                        // SVG lists a b c d e f by columns, while Matrix values are row-major,
                        // hence the reordering into the rows a c e, b d f, 0 0 1.
                        step.setValues(floatArrayOf(args[0], args[2], args[4], args[1], args[3], args[5], 0f, 0f, 1f))
                    } else throw IllegalArgumentException("Encountered invalid transform: $value")
                    "translate" -> step.setTranslate(args.getOrElse(0) { 0f }, args.getOrElse(1) { 0f })
                    "scale" -> args.getOrElse(0) { 1f }.let { sx -> step.setScale(sx, args.getOrElse(1) { sx }) }
                    "rotate" -> step.setRotate(args.getOrElse(0) { 0f }, args.getOrElse(1) { 0f }, args.getOrElse(2) { 0f })
                    "skewX" -> step.setSkew(Math.tan(Math.toRadians(args.getOrElse(0) { 0f }.toDouble())).toFloat(), 0f)
                    "skewY" -> step.setSkew(0f, Math.tan(Math.toRadians(args.getOrElse(0) { 0f }.toDouble())).toFloat())
                    else -> throw IllegalArgumentException("Encountered unknown transform: ${match.groupValues[1]}")
                }
                // preConcat puts each later step closer to the points. In translate(10) scale(2),
                // a point is scaled first and then moved, so (1, 0) maps to (12, 0).
                matrix.preConcat(step)
            }
            return matrix
        }
    }
}
