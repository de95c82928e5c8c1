/*
 * Builds a table of symbol definitions from a sprite document by reading its XML events once. For
 * each symbol start tag, init creates an SVGDefinition and a root PresentationAttributes, checks
 * the tag's own attributes, and then passes the same parser to parseData before pulling the next
 * event. Problems are recorded as messages on each definition instead of being thrown.
 * getBitmapForKey looks up a key and passes that definition, together with this file, to
 * SVGRasterizer.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Rect
import android.util.Xml
import com.brivitra.patientengagement.svgrasterizer.components.PresentationAttributes
import java.io.InputStream
import java.io.StringReader
import kotlin.math.roundToInt
import org.xmlpull.v1.XmlPullParser

/** An SVG sprite file: each <symbol> with an id becomes a definition that can be rasterized by key. */
class SVGFile(parser: ISVGXMLParser) {
    var url: String? = null
    val symbolDefinitions: Map<String, SVGDefinition>?

    init {
        val symbols = mutableMapOf<String, SVGDefinition>()
        while (true) {
            val event = parser.nextEvent()
            if (event.eventType == EventType.EndOfDocument) break
            // Tag names match case-insensitively, and every event outside a symbol start tag is
            // skipped.
            if (event.eventType != EventType.StartTag || !event.name.equals("symbol", ignoreCase = true)) continue

            val definition = SVGDefinition()
            val attributes = PresentationAttributes(null)
            // Presentation attributes are read first, so the names they recognize are not reported
            // as unknown below.
            val validPresentationKeys = attributes.parse(event)
            var id: String? = null
            for ((k, v) in event.attributes) {
                when (k.lowercase()) {
                    "id" -> id = v
                    "viewbox" -> {
                        definition.viewBox = parseViewBox(v)
                        if (definition.viewBox == null) definition.errorMessages.add("Encountered invalid viewBox for symbol: $v")
                    }
                    "class", "data-name", "preserveaspectratio" -> continue
                    else -> if (!validPresentationKeys.contains(k.lowercase())) {
                        definition.errorMessages.add("Encountered unknown attribute for symbol: $k")
                    }
                }
            }
            // parseData receives the same parser, so it and this loop read one shared stream of
            // events.
            definition.parseData(parser, attributes)
            // A symbol without an id is still parsed but is not stored. A repeated id replaces the
            // earlier entry.
            if (id != null) {
                definition.id = id
                symbols[id] = definition
            }
        }
        symbolDefinitions = symbols
    }

    fun getBitmapForKey(key: String): SVGRasterizerResponse {
        // A missing key yields a response with no bitmap and one message, and nothing is
        // rasterized.
        val definition = symbolDefinitions?.get(key)
            ?: return SVGRasterizerResponse(key, null, listOf("No symbol found for key: $key"))
        return SVGRasterizer.rasterize(key, definition, this)
    }

    companion object {
        /**
         * setInput with a null encoding lets the pull parser detect the encoding from the stream.
         */
        @JvmStatic
        fun fromStream(stream: InputStream): SVGFile =
            SVGFile(SVGXMLParser(Xml.newPullParser().apply { setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); setInput(stream, null) }))

        @JvmStatic
        fun fromText(text: String): SVGFile =
            SVGFile(SVGXMLParser(Xml.newPullParser().apply { setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); setInput(StringReader(text)) }))

        private fun parseViewBox(value: String): Rect? {
            // Any token that is not a number, or a count other than four, yields null. For
            // example, 0 0 24 24 gives Rect(0, 0, 24, 24); fractional edges are rounded, so x 0.4
            // with width 10.2 gives a right edge of 11.
            val numbers = value.trim().split(Regex("[\\s,]+")).map { it.toFloatOrNull() ?: return null }
            if (numbers.size != 4) return null
            val (x, y, w, h) = numbers
            return Rect(x.roundToInt(), y.roundToInt(), (x + w).roundToInt(), (y + h).roundToInt())
        }
    }
}
