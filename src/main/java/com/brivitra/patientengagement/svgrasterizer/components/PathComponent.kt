/*
 * Converts an SVG d string into an Android Path for PathComponent. PathDataParser walks the string
 * once with a shared cursor, i. toPath reads a command letter or repeats the current command, and
 * number and flag each consume one token at the cursor. Any malformed token throws
 * IllegalArgumentException, which getPath turns into a null path, so bad data draws nothing rather
 * than half a shape. Arcs go through arcTo, which converts the endpoint form to centre form and
 * emits cubic curves.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class PathComponent(
    id: String?,
    val d: String,
    val fillRule: String,
    presentationAttributes: PresentationAttributes?
) : SVGComponent(id, presentationAttributes) {
    override fun getPath(): Path? {
        val path = try {
            PathDataParser(d).toPath()
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Only the exact lowercase value evenodd switches the rule; anything else keeps Path's
        // default nonzero winding fill.
        if (fillRule.trim() == "evenodd") path.fillType = Path.FillType.EVEN_ODD
        return path
    }
}

/** Turns SVG path data (M L H V C S Q T A Z, absolute and relative) into a Path. */
private class PathDataParser(private val d: String) {
    /**
     * Read position in d. Every token reader advances it, and it only moves forward.
     */
    private var i = 0

    private fun skipSeparators() {
        while (i < d.length && (d[i].isWhitespace() || d[i] == ',')) i++
    }

    /**
     * Scans the longest numeric token at i: an optional leading sign, digits, at most one dot
     * before any exponent, and an exponent with its own sign. Compact data splits where a second
     * dot or a sign appears, so 1.5.5-2 reads as 1.5, .5 and -2. An empty token, as when a command
     * has too few numbers, throws.
     */
    private fun number(): Float {
        skipSeparators()
        val start = i
        if (i < d.length && (d[i] == '+' || d[i] == '-')) i++
        var seenDot = false
        var seenExponent = false
        while (i < d.length) {
            val c = d[i]
            if (c.isDigit()) {
                i++
            } else if (c == '.' && !seenDot && !seenExponent) {
                seenDot = true
                i++
            } else if ((c == 'e' || c == 'E') && !seenExponent && i > start) {
                seenExponent = true
                i++
                if (i < d.length && (d[i] == '+' || d[i] == '-')) i++
            } else {
                break
            }
        }
        return d.substring(start, i).toFloatOrNull() ?: throw IllegalArgumentException("Invalid path data: $d")
    }

    /**
     * Reads exactly one character, so in packed arc data such as a5 5 0 1010 10, the flags read as
     * 1 and 0 before the two coordinates of 10.
     */
    private fun flag(): Boolean {
        skipSeparators()
        val c = d.getOrNull(i++)
        if (c != '0' && c != '1') throw IllegalArgumentException("Invalid path data: $d")
        return c == '1'
    }

    /**
     * Tracks the current point, the subpath start that Z returns to, the last control point used
     * for S and T reflection, the command in force, and the previous segment's uppercase command.
     */
    fun toPath(): Path {
        val path = Path()
        var x = 0f; var y = 0f
        var startX = 0f; var startY = 0f
        var controlX = 0f; var controlY = 0f
        var command = ' '
        var previous = ' '
        while (true) {
            skipSeparators()
            if (i >= d.length) break
            // A letter switches the command; otherwise the numbers repeat the command in force.
            // Numbers are an error before any command and after Z, since Z takes no numbers.
            if (d[i].isLetter()) {
                command = d[i++]
            } else if (command == ' ' || command.uppercaseChar() == 'Z') {
                throw IllegalArgumentException("Invalid path data: $d")
            }
            val relative = command.isLowerCase()
            // Relative commands add the current point as it was before this segment.
            val ox = if (relative) x else 0f
            val oy = if (relative) y else 0f
            val upper = command.uppercaseChar()
            when (upper) {
                'M' -> {
                    x = ox + number(); y = oy + number()
                    path.moveTo(x, y)
                    // Recorded so that Z returns the current point here.
                    startX = x; startY = y
                    // Coordinates that follow a moveto are implicit linetos
                    command = if (relative) 'l' else 'L'
                }
                'L' -> { x = ox + number(); y = oy + number(); path.lineTo(x, y) }
                'H' -> { x = ox + number(); path.lineTo(x, y) }
                'V' -> { y = oy + number(); path.lineTo(x, y) }
                'C', 'S' -> {
                    val x1: Float
                    val y1: Float
                    // For S, the first control point is the previous second control point mirrored
                    // through the current point, but only right after C or S; otherwise it sits on
                    // the current point. For example, a C ending at (10, 10) with control (8, 6)
                    // makes S start with (12, 14).
                    if (upper == 'C') {
                        x1 = ox + number(); y1 = oy + number()
                    } else if (previous == 'C' || previous == 'S') {
                        x1 = 2 * x - controlX; y1 = 2 * y - controlY
                    } else {
                        x1 = x; y1 = y
                    }
                    // controlX and controlY keep this second control point for a following S.
                    controlX = ox + number(); controlY = oy + number()
                    x = ox + number(); y = oy + number()
                    path.cubicTo(x1, y1, controlX, controlY, x, y)
                }
                'Q', 'T' -> {
                    // The C and Q families share controlX and controlY, and the check on previous
                    // keeps T from mirroring a cubic control point.
                    if (upper == 'Q') {
                        controlX = ox + number(); controlY = oy + number()
                    } else if (previous == 'Q' || previous == 'T') {
                        controlX = 2 * x - controlX; controlY = 2 * y - controlY
                    } else {
                        controlX = x; controlY = y
                    }
                    x = ox + number(); y = oy + number()
                    path.quadTo(controlX, controlY, x, y)
                }
                'A' -> {
                    // Radii and rotation are never offset by the current point; in the lowercase
                    // form only the end point is relative.
                    val rx = number(); val ry = number(); val angle = number()
                    val largeArc = flag(); val sweep = flag()
                    val endX = ox + number(); val endY = oy + number()
                    arcTo(path, x, y, rx, ry, angle, largeArc, sweep, endX, endY)
                    // arcTo does not update x and y, so the end point becomes the current point
                    // here.
                    x = endX; y = endY
                }
                'Z' -> { path.close(); x = startX; y = startY }
                else -> throw IllegalArgumentException("Invalid path command: $command")
            }
            // Stored in uppercase, so relative and absolute forms count alike for reflection.
            previous = upper
        }
        return path
    }

    /** Draws an endpoint-parameterized elliptical arc as cubic Béziers of at most a quarter turn each. */
    private fun arcTo(
        path: Path, x0: Float, y0: Float, rxIn: Float, ryIn: Float, angle: Float,
        largeArc: Boolean, sweep: Boolean, x: Float, y: Float
    ) {
        // Equal end points draw nothing.
        if (x0 == x && y0 == y) return
        var rx = abs(rxIn.toDouble())
        var ry = abs(ryIn.toDouble())
        // A zero radius reduces the arc to a straight line.
        if (rx == 0.0 || ry == 0.0) {
            path.lineTo(x, y)
            return
        }
        val phi = Math.toRadians(angle.toDouble())
        val cosPhi = cos(phi)
        val sinPhi = sin(phi)
        val dx = (x0 - x) / 2.0
        val dy = (y0 - y) / 2.0
        // Half the chord, rotated by minus the angle into the ellipse's own axes.
        val x1 = cosPhi * dx + sinPhi * dy
        val y1 = -sinPhi * dx + cosPhi * dy
        // A lambda above 1 means the radii are too small to join the points, so both grow by
        // sqrt(lambda) to fit exactly. For example, (0, 0) to (10, 0) with radii 2 gives x1 = -5,
        // lambda = 6.25 and radii of 5.
        val lambda = x1 * x1 / (rx * rx) + y1 * y1 / (ry * ry)
        if (lambda > 1) {
            rx *= sqrt(lambda)
            ry *= sqrt(lambda)
        }
        val numerator = rx * rx * ry * ry - rx * rx * y1 * y1 - ry * ry * x1 * x1
        // The denominator is zero only when x1 and y1 are both zero, and the equal-point return
        // above rules that out.
        val denominator = rx * rx * y1 * y1 + ry * ry * x1 * x1
        // maxOf keeps rounding from feeding sqrt a tiny negative value. After the radii are scaled
        // up, the numerator is 0 in exact arithmetic, which puts the centre at the midpoint, (5,
        // 0) in the example above.
        var coefficient = sqrt(maxOf(0.0, numerator / denominator))
        // Of the two possible centres, this sign picks the one that matches the large-arc and
        // sweep flags.
        if (largeArc == sweep) coefficient = -coefficient
        val cx1 = coefficient * rx * y1 / ry
        val cy1 = -coefficient * ry * x1 / rx
        val cx = cosPhi * cx1 - sinPhi * cy1 + (x0 + x) / 2.0
        val cy = sinPhi * cx1 + cosPhi * cy1 + (y0 + y) / 2.0
        // theta is the start angle and delta the signed sweep, both measured on the unit circle in
        // the ellipse's frame.
        val theta = atan2((y1 - cy1) / ry, (x1 - cx1) / rx)
        var delta = atan2((-y1 - cy1) / ry, (-x1 - cx1) / rx) - theta
        // Forces delta positive for sweep 1 and negative for sweep 0.
        if (sweep && delta < 0) delta += 2 * PI else if (!sweep && delta > 0) delta -= 2 * PI

        // Each cubic covers at most a quarter turn, so a half turn of pi gives 2 segments of pi/2.
        val segments = ceil(abs(delta) / (PI / 2)).toInt().coerceAtLeast(1)
        val step = delta / segments
        // Control-arm length for a unit-circle arc of one step; a quarter turn gives about 0.5523.
        val t = 4.0 / 3.0 * tan(step / 4)
        // Maps a unit-circle point through the radii, the rotation and the centre back to user
        // space.
        fun px(ux: Double, uy: Double) = (cx + cosPhi * rx * ux - sinPhi * ry * uy).toFloat()
        fun py(ux: Double, uy: Double) = (cy + sinPhi * rx * ux + cosPhi * ry * uy).toFloat()
        var a = theta
        for (k in 0 until segments) {
            val b = a + step
            val e1x = cos(a) - t * sin(a); val e1y = sin(a) + t * cos(a)
            val e2x = cos(b) + t * sin(b); val e2y = sin(b) - t * cos(b)
            path.cubicTo(px(e1x, e1y), py(e1x, e1y), px(e2x, e2y), py(e2x, e2y), px(cos(b), sin(b)), py(cos(b), sin(b)))
            a = b
        }
    }
}
