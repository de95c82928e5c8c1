package com.brivitra.patientengagement.svgrasterizer

/** A pull source of XML events for SVGFile and SVGDefinition. */
interface ISVGXMLParser {
    fun nextEvent(): SVGXMLEvent
}

enum class EventType { StartTag, EndTag, EndOfDocument, Other }

class SVGXMLEvent(val eventType: EventType, val name: String, val attributes: Map<String, String>)
