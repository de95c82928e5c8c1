/*
 * Maps each pull-parser event to one SVGXMLEvent. Start tags carry their name and attributes, end
 * tags carry their name, and text and all other event types collapse to Other with an empty name.
 */
package com.brivitra.patientengagement.svgrasterizer

import org.xmlpull.v1.XmlPullParser

/** ISVGXMLParser over an XmlPullParser without namespace processing, so "xlink:href" keeps its prefix. */
class SVGXMLParser(private val parser: XmlPullParser) : ISVGXMLParser {
    override fun nextEvent(): SVGXMLEvent {
        return when (parser.next()) {
            // Attributes are copied while the parser is still on this tag, because its attribute
            // accessors describe only the current event.
            XmlPullParser.START_TAG -> SVGXMLEvent(
                EventType.StartTag,
                parser.name,
                (0 until parser.attributeCount).associate { parser.getAttributeName(it) to parser.getAttributeValue(it) }
            )
            XmlPullParser.END_TAG -> SVGXMLEvent(EventType.EndTag, parser.name, emptyMap())
            XmlPullParser.END_DOCUMENT -> SVGXMLEvent(EventType.EndOfDocument, "", emptyMap())
            else -> SVGXMLEvent(EventType.Other, "", emptyMap())
        }
    }
}
