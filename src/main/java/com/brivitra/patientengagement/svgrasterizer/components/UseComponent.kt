/*
 * Draws the symbol that a use element names, in its place. It looks the symbol up in the file,
 * refuses any symbol already being drawn on the current thread, and draws it under the inherited
 * transform with this element's attributes. A per-thread stack of symbols in progress lets nested
 * use elements detect cycles at any depth.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.ISVGCanvas
import com.brivitra.patientengagement.svgrasterizer.SVGDefinition
import com.brivitra.patientengagement.svgrasterizer.SVGFile

/** A use element: draws the symbol that href (or xlink:href) names, with this element's attributes. */
class UseComponent(
    id: String?,
    val href: String,
    val xlinkHref: String,
    presentationAttributes: PresentationAttributes?
) : SVGComponent(id, presentationAttributes) {
    override fun draw(
        canvas: ISVGCanvas,
        viewBox: Rect?,
        svgFile: SVGFile,
        definition: SVGDefinition,
        attributes: PresentationAttributes
    ): String? {
        // href wins; xlink:href is used only when href is blank.
        val reference = href.ifBlank { xlinkHref }
        // A leading # is dropped, so #icon looks up icon.
        val symbol = svgFile.symbolDefinitions?.get(reference.removePrefix("#"))
            ?: return "Encountered unknown use reference: $reference"
        if (symbol === definition) return "Encountered recursive use reference: $reference"
        val active = drawingSymbols.get()!!
        // Catches cycles through other symbols, such as A using B that uses A.
        if (active.any { it === symbol }) return "Encountered recursive use reference: $reference"
        canvas.save()
        // Pushed after save and popped in the finally, so the stack matches the nesting even when
        // drawing fails.
        active.add(symbol)
        try {
            canvas.concat(PresentationAttributes.parseTransform(attributes.transform))
            // Messages from the symbol's elements are joined by newlines; when none is nonblank
            // the result is null, meaning success.
            return symbol.draw(canvas, svgFile, presentationAttributes, null)
                .filter { it.isNotBlank() }.joinToString("\n").ifBlank { null }
        } catch (e: IllegalArgumentException) {
            return e.message
        } finally {
            active.removeAt(active.lastIndex)
            canvas.restore()
        }
    }

    /**
     * The ThreadLocal gives each thread its own stack, so renderings on different threads don't
     * see each other's symbols.
     */
    private companion object {
        /** Symbols currently being drawn through use elements on this thread. */
        val drawingSymbols = object : ThreadLocal<MutableList<SVGDefinition>>() {
            override fun initialValue(): MutableList<SVGDefinition> = mutableListOf()
        }
    }
}
