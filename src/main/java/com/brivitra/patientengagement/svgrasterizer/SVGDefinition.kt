/*
 * Turns the body of one SVG symbol, read event by event from a shared pull parser, into an ordered
 * list of drawable components, and later draws them onto a canvas. parseData reads start and end
 * tags until the end tag of a defs, symbol or clipPath element. For defs and clipPath bodies it
 * recurses into a fresh SVGDefinition that advances the same parser, so each nested call consumes
 * its own closing tag before control returns. Shapes copy the presentation attributes in scope,
 * and g elements push and pop those scopes. draw returns the stored parse errors together with any
 * errors from the components, and each component's draw also receives this definition, whose
 * getClipPath searches only the defs sub-definition.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.components.CircleComponent
import com.brivitra.patientengagement.svgrasterizer.components.ClipPathComponent
import com.brivitra.patientengagement.svgrasterizer.components.EllipseComponent
import com.brivitra.patientengagement.svgrasterizer.components.LineComponent
import com.brivitra.patientengagement.svgrasterizer.components.PathComponent
import com.brivitra.patientengagement.svgrasterizer.components.PolygonComponent
import com.brivitra.patientengagement.svgrasterizer.components.PresentationAttributes
import com.brivitra.patientengagement.svgrasterizer.components.RectComponent
import com.brivitra.patientengagement.svgrasterizer.components.SVGComponent
import com.brivitra.patientengagement.svgrasterizer.components.UseComponent

/**
 * Represents the 'definition' of the Symbol
 */
class SVGDefinition {
    /**
     * Must be assigned by the caller before it is read, because parseData never sets it; reading
     * it while unassigned throws UninitializedPropertyAccessException.
     */
    lateinit var id : String
    /**
     * Components are kept in document order, and draw renders them in this same order, so later
     * elements paint over earlier ones.
     */
    val svgComponents = mutableListOf<SVGComponent>()
    /**
     * Not filled in by parseData. In draw it is the default target box and also the denominator
     * when scaling to an override box.
     */
    var viewBox : Rect? = null
    /**
     * Holds only the last defs block parsed; a second defs element in the same body replaces the
     * first, and getClipPath then sees only the second.
     */
    var svgSubDefinitions : SVGDefinition? = null
    /**
     * Holds the parse errors, including those copied up from nested defs and clipPath definitions;
     * draw copies them into every result, so they are reported again on each draw.
     */
    val errorMessages = mutableListOf<String>()

    /**
     * Parses the data within the definition
     * @param parser The parser from which to parse the data
     * @param symbolAttributes The presentation attributes of the symbol
     */
    fun parseData(parser : ISVGXMLParser, symbolAttributes : PresentationAttributes?) {
        // Any exception ends parsing at that point. Components added before the failure stay in
        // svgComponents, and the exception message is kept as one error.
        try {
            // The presentation attributes currently in scope. They start as the symbol's
            // attributes, which may be null, and change as g elements open and close.
            var attributes = symbolAttributes
            // Used as a stack keyed by g nesting depth: index 0 is the outermost open g, and each
            // entry is the scope to restore when a deeper g closes.
            val gScopeStack = mutableMapOf<Int, PresentationAttributes?>()
            // -1 means no g element is open, so the first g is stored at index 0.
            var gScope = -1
            // Each call builds its own lazy sequence over the shared parser. Events that a
            // recursive defs or clipPath parse consumes are therefore never seen by this loop,
            // which resumes with the event after the nested closing tag.
            parserLoop@ for (event in generateSequence({ parser.nextEvent() })
                .takeWhile { it.eventType != EventType.EndOfDocument }) {
                when (event.eventType) {
                    EventType.StartTag -> {
                        // Element names are lowercased before matching, so an element written as
                        // clipPath in the SVG matches the "clippath" branch.
                        when (event.name.lowercase()) {
                            "g" -> {
                                // The new g scope is built on top of the enclosing attributes, so
                                // shapes inside the group start from the group's attributes, which
                                // in turn start from the outer scope.
                                attributes = PresentationAttributes(attributes)
                                val validPresentationKeys = attributes.parse(event)

                                // Each attribute that is neither skipped by name nor among the
                                // keys that parse reported as recognised is recorded as an error.
                                // The keys are lowercased before the lookup.
                                for ((k,v) in event.attributes) {
                                    when (k.lowercase()) {
                                        "id", "class", "data-name" -> continue
                                        else -> {
                                            val keyName = k.lowercase()
                                            if (!validPresentationKeys.contains(keyName)) {
                                                errorMessages.add("Encountered unknown attribute for path: $k")
                                            }
                                        }
                                    }
                                }

                                // Pre-increment: the first g is stored at depth 0 and a nested g
                                // at depth 1. The matching end tag removes that entry.
                                gScopeStack[++gScope] = attributes
                            }
                            "use" -> {
                                // A use element takes the current scope plus its own presentation
                                // attributes. Both href forms are kept as written, so resolving
                                // the target is left to UseComponent.
                                val presentationAttributes = PresentationAttributes(attributes)
                                val validPresentationKeys = presentationAttributes.parse(event)
                                // An attribute that is absent stays as an empty string, and both
                                // values are passed on unchanged.
                                var href = ""
                                var xlinkHref = ""

                                for ((k,v) in event.attributes) {
                                    when (k.lowercase()) {
                                        "href" -> { href = v }
                                        "xlink:href" -> { xlinkHref = v }
                                        else -> {
                                            val keyName = k.lowercase()
                                            if (!validPresentationKeys.contains(keyName)) {
                                                errorMessages.add("Encountered unknown attribute for use: $k")
                                            }
                                        }
                                    }
                                }

                                svgComponents.add(UseComponent(null, href, xlinkHref, presentationAttributes))
                            }
                            "defs" -> {
                                // The nested call reads from the same parser until its </defs> end
                                // tag breaks its loop. It is given null attributes, so content
                                // inside defs does not inherit the current g or symbol scope.
                                val subDefinitions = SVGDefinition()
                                subDefinitions.parseData(parser, null)
                                svgSubDefinitions = subDefinitions
                                // Errors from the nested definition are copied here so the
                                // parent's draw reports them.
                                errorMessages.addAll(subDefinitions.errorMessages)
                            }
                            "clippath" -> {
                                // Only the id attribute is accepted on clipPath. Every other
                                // attribute is reported, and no presentation attributes are parsed
                                // for this element.
                                var id = ""

                                for ((k,v) in event.attributes) {
                                    when (k.lowercase()) {
                                        "id" -> { id = v }
                                        else -> {
                                            errorMessages.add("Encountered unknown attribute for clippath: $k")
                                        }
                                    }
                                }

                                // Like defs, the body is parsed recursively until </clipPath>,
                                // without inherited attributes. The resulting sub-definition
                                // becomes the content of a ClipPathComponent in this list.
                                val subDefinition = SVGDefinition()
                                subDefinition.parseData(parser, null)
                                svgComponents.add(ClipPathComponent(id, subDefinition))
                                errorMessages.addAll(subDefinition.errorMessages)
                            }
                            "path" -> {
                                // Each shape gets its own attributes object built from the current
                                // scope, so one shape's attributes are not shared with its
                                // siblings.
                                val presentationAttributes = PresentationAttributes(attributes)
                                val validPresentationKeys = presentationAttributes.parse(event)
                                var id = ""
                                var d = ""
                                // fill-rule is read directly here and passed to PathComponent on
                                // its own, separately from the presentation attributes.
                                var fillRule = ""

                                for ((k,v) in event.attributes) {
                                    // class, data-name and isolation are skipped without error,
                                    // even if parse does not recognise them.
                                    when (k.lowercase()) {
                                        "id" -> { id = v }
                                        "d" -> { d = v }
                                        "class", "data-name", "isolation" -> continue
                                        "fill-rule" -> { fillRule = v }
                                        else -> {

                                            val keyName = k.lowercase()
                                            if (!validPresentationKeys.contains(keyName)) {
                                                errorMessages.add("Encountered unknown attribute for path: $k")
                                            }
                                        }
                                    }
                                }
                                // A path whose d attribute is missing or blank is dropped without
                                // adding any error, unlike the other shapes.
                                if (d.isNotBlank()) {
                                    svgComponents.add(PathComponent(id, d, fillRule, presentationAttributes))
                                }
                            }
                            "circle" -> {
                                val presentationAttributes = PresentationAttributes(attributes)
                                val validPresentationKeys = presentationAttributes.parse(event)
                                var id = ""
                                var cx = ""
                                var cy = ""
                                var r = ""

                                for ((k,v) in event.attributes) {
                                    when (k.lowercase()) {
                                        "id" -> { id = v }
                                        "class", "data-name" -> continue
                                        "cx" -> { cx = v }
                                        "cy" -> { cy = v }
                                        "r" -> { r = v }
                                        else -> {
                                            val keyName = k.lowercase()
                                            if (!validPresentationKeys.contains(keyName)) {
                                                errorMessages.add("Encountered unknown attribute for circle: $k")
                                            }
                                        }
                                    }
                                }

                                // The check only tests for non-blank text. A value such as r="abc"
                                // passes it, and toFloatOrNull then turns that value into null
                                // before it reaches CircleComponent.
                                if (cx.isNotBlank() && cy.isNotBlank() && r.isNotBlank()) {
                                    svgComponents.add(
                                        CircleComponent(id,
                                            cx.toFloatOrNull(),
                                            cy.toFloatOrNull(),
                                            r.toFloatOrNull(),
                                            presentationAttributes))
                                } else {
                                    // One generic error is recorded when any of cx, cy or r is
                                    // missing; it does not name the missing attribute.
                                    errorMessages.add("Encountered invalid parameters for circle")
                                }
                            }
                            "ellipse" -> {
                                val presentationAttributes = PresentationAttributes(attributes)
                                val validPresentationKeys = presentationAttributes.parse(event)
                                var id = ""
                                var cx = ""
                                var cy = ""
                                var rx = ""
                                var ry = ""

                                for ((k,v) in event.attributes) {
                                    when (k.lowercase()) {
                                        "id" -> { id = v }
                                        "class", "data-name" -> continue
                                        "cx" -> { cx = v }
                                        "cy" -> { cy = v }
                                        "rx" -> { rx = v }
                                        "ry" -> { ry = v }
                                        else -> {
                                            val keyName = k.lowercase()
                                            if (!validPresentationKeys.contains(keyName)) {
                                                errorMessages.add("Encountered unknown attribute for ellipse: $k")
                                            }
                                        }
                                    }
                                }

                                // Same rule as the circle: all four values must be non-blank text,
                                // but any of them that does not parse as a number is passed as
                                // null.
                                if (cx.isNotBlank() && cy.isNotBlank() && rx.isNotBlank() && ry.isNotBlank()) {
                                    svgComponents.add(
                                        EllipseComponent(id,
                                            cx.toFloatOrNull(),
                                            cy.toFloatOrNull(),
                                            rx.toFloatOrNull(),
                                            ry.toFloatOrNull(),
                                            presentationAttributes))
                                } else {
                                    errorMessages.add("Encountered invalid parameters for ellipse")
                                }
                            }
                            "line" -> {
                                val presentationAttributes = PresentationAttributes(attributes)
                                val validPresentationKeys = presentationAttributes.parse(event)
                                var id = ""
                                var x1 = ""
                                var y1 = ""
                                var x2 = ""
                                var y2 = ""

                                for ((k,v) in event.attributes) {
                                    when (k.lowercase()) {
                                        "id" -> { id = v }
                                        "class", "data-name" -> continue
                                        "x1" -> { x1 = v }
                                        "y1" -> { y1 = v }
                                        "x2" -> { x2 = v }
                                        "y2" -> { y2 = v }
                                        else -> {
                                            val keyName = k.lowercase()
                                            if (!validPresentationKeys.contains(keyName)) {
                                                errorMessages.add("Encountered unknown attribute for line: $k")
                                            }
                                        }
                                    }
                                }

                                // A line is always added, even with no coordinates. A missing or
                                // unparseable coordinate becomes 0, so x2="10" alone gives a line
                                // from (0,0) to (10,0).
                                svgComponents.add(
                                    LineComponent(id,
                                        x1.toFloatOrNull() ?: 0f,
                                        y1.toFloatOrNull() ?: 0f,
                                        x2.toFloatOrNull() ?: 0f,
                                        y2.toFloatOrNull() ?: 0f,
                                        presentationAttributes))
                            }
                            "polygon" -> {
                                val presentationAttributes = PresentationAttributes(attributes)
                                val validPresentationKeys = presentationAttributes.parse(event)
                                var id = ""
                                var points = ""

                                for ((k,v) in event.attributes) {
                                    when (k.lowercase()) {
                                        "id" -> { id = v }
                                        "class", "data-name" -> continue
                                        "points" -> { points = v }
                                        else -> {
                                            val keyName = k.lowercase()
                                            if (!validPresentationKeys.contains(keyName)) {
                                                errorMessages.add("Encountered unknown attribute for polygon: $k")
                                            }
                                        }
                                    }
                                }

                                // The points text is passed on unparsed, so any problem with the
                                // individual coordinates is left to PolygonComponent.
                                if (points.isNotBlank()) {
                                    svgComponents.add(
                                        PolygonComponent(id,
                                            points,
                                            presentationAttributes))
                                } else {
                                    errorMessages.add("Encountered invalid parameters for polygon")
                                }
                            }
                            "rect" -> {
                                val presentationAttributes = PresentationAttributes(attributes)
                                val validPresentationKeys = presentationAttributes.parse(event)
                                var id = ""
                                var x = ""
                                var y = ""
                                var width = ""
                                var height = ""
                                var rx = ""
                                var ry = ""

                                for ((k,v) in event.attributes) {
                                    when (k.lowercase()) {
                                        "id" -> { id = v }
                                        "class", "data-name" -> continue
                                        "x" -> { x = v }
                                        "y" -> { y = v }
                                        "width" -> { width = v }
                                        "height" -> { height = v }
                                        "rx" -> { rx = v }
                                        "ry" -> { ry = v }
                                        else -> {
                                            val keyName = k.lowercase()
                                            if (!validPresentationKeys.contains(keyName)) {
                                                errorMessages.add("Encountered unknown attribute for rect: $k")
                                            }
                                        }
                                    }
                                }

                                // Only width and height are required to be present. x and y
                                // default to 0, and a width or height that is not a number is
                                // still passed, as null.
                                if (width.isNotBlank() && height.isNotBlank()) {

                                    var rxValue = rx.toFloatOrNull()
                                    var ryValue = ry.toFloatOrNull()

                                    // A missing corner radius copies the other one, as in SVG:
                                    // rx="4" with no ry gives 4 and 4. If neither is given, both
                                    // become 0 and the corners are square.
                                    if (rxValue == null && ryValue != null) {
                                        rxValue = ryValue
                                    } else if (ryValue == null && rxValue != null) {
                                        ryValue = rxValue
                                    }

                                    svgComponents.add(
                                        RectComponent(id,
                                            x.toFloatOrNull() ?: 0f,
                                            y.toFloatOrNull() ?: 0f,
                                            width.toFloatOrNull(),
                                            height.toFloatOrNull(),
                                            rxValue ?: 0f,
                                            ryValue ?: 0f,
                                            presentationAttributes))
                                } else {
                                    errorMessages.add("Encountered invalid parameters for rect")
                                }
                            }
                            else -> {
                                // An unknown element is reported but not skipped. Its children are
                                // still parsed in the current scope, and its end tag falls through
                                // without effect.
                                errorMessages.add("Encountered unknown SVG component: ${event.name}")
                            }
                        }
                    }
                    // Only g, defs, symbol and clippath end tags have an effect; the end tags of
                    // shape and use elements are ignored.
                    EventType.EndTag -> {

                        when(event.name.lowercase()) {
                            "g" -> {
                                // Closing a g drops its scope and restores the enclosing one. For
                                // example, with two open groups gScope goes from 1 to 0, and
                                // attributes becomes gScopeStack[0]. At depth 0 the scope falls
                                // back to the symbol's attributes.
                                gScopeStack.remove(gScope)
                                gScope--
                                attributes = if (gScope >= 0) { gScopeStack[gScope] } else { symbolAttributes }
                            }
                            "defs" -> {
                                // Ends this call. When this call was started for a defs element,
                                // the caller continues with the next event in the parser.
                                break@parserLoop
                            }
                            "symbol" -> {
                                // The closing symbol tag ends the top-level parse of the symbol's
                                // body.
                                break@parserLoop
                            }
                            "clippath" -> {
                                // Ends the nested parse started by the clipPath branch, which then
                                // wraps the result in a ClipPathComponent.
                                break@parserLoop
                            }
                        }
                    }
                    else -> {}
                }
            }
        } catch (e : Exception) {
            // Parsing stops on malformed input; the problem is recorded as an error message
            errorMessages.add("Encountered exception while parsing: ${e.message}")
        }
    }

    /**
     * Draws the definition onto the canvas
     * @param canvas The canvas on which to draw the definition
     * @param svgFile The SVG file to which this definition belongs
     * @param joinAttributes The attributes of the symbol (if any). Nullable.
     * @param overrideViewBox The view box to draw into instead of this definition's own view box. Nullable.
     * @return A list of error messages, if any, generated during draw
     */
    fun draw(canvas : ISVGCanvas, svgFile : SVGFile, joinAttributes : PresentationAttributes?, overrideViewBox : Rect?) : List<String> {
        // A fresh list is built on each call, starting with the stored parse errors, so repeated
        // draws report them each time.
        val errors = mutableListOf<String>()
        errors.addAll(errorMessages)

        // A new wrapper built on the symbol's attributes, so the transform set below is assigned
        // on this object rather than on joinAttributes itself.
        var attributes = PresentationAttributes(joinAttributes)

        // Scaling applies only when both a target box and this definition's own box exist;
        // otherwise components are drawn in the box they are given, without an added scale.
        if (overrideViewBox != null && viewBox != null) {
            // The scale maps this definition's box onto the override box. For example, an override
            // of 200x100 over a 50x50 view box gives xScale 4 and yScale 2.
            val xScale = overrideViewBox.width().toFloat() / (viewBox?.width()?.toFloat() ?: 1f)
            val yScale = overrideViewBox.height().toFloat() / (viewBox?.height()?.toFloat() ?: 1f)

            if (joinAttributes == null) {
                attributes = PresentationAttributes(null)
            }

            val transform = attributes.transform
            // An existing transform keeps its place and the scale is appended after it. For
            // example, "translate(5 5)" becomes "translate(5 5) scale(4.0 2.0)".
            if (!transform.isNullOrBlank()) {
                attributes.transform += " scale($xScale $yScale)"
            } else {
                attributes.transform = "scale($xScale $yScale)"
            }
        }

        // Each component receives the same attributes object, the override box if one was given or
        // else this definition's box, and this definition itself.
        for (comp in svgComponents) {
            val error = comp.draw(canvas, overrideViewBox ?: viewBox, svgFile, this, attributes)
            // Null or blank results from a component mean no error and are not added to the list.
            if (error != null && error.isNotBlank()) {
                errors.add(error)
            }
        }

        return errors
    }

    /**
     * Looks up a clip path by id among the components of the defs sub-definition only. A clipPath
     * declared outside defs is not found here. Ids are compared with ==, so the match is exact and
     * case-sensitive. The first match wins, and null is returned when there is no defs block or no
     * match.
     */
    fun getClipPath(key : String) : Path? {
        val subDefinitions = svgSubDefinitions
        if (subDefinitions == null) {
            return null
        } else {
            for (el in subDefinitions.svgComponents) {
                // Components that are not clip paths make this safe cast yield null and are
                // skipped.
                val clipPathEl = el as? ClipPathComponent

                if (clipPathEl != null && clipPathEl.id == key) {
                    return clipPathEl.clipPath
                }
            }

            return null
        }
    }
}
