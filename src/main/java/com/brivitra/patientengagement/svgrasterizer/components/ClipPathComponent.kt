/*
 * Holds a parsed clipPath's child definition and exposes its shapes merged into one Path for
 * clipping. clipPath is computed on first access and then cached, so children added to the
 * definition afterwards are not included. Children whose getPath returns null are skipped, and
 * each child's path is transformed in place by its composed transform matrix before it joins the
 * union.
 */
package com.brivitra.patientengagement.svgrasterizer.components

import android.graphics.Path
import android.graphics.Rect
import com.brivitra.patientengagement.svgrasterizer.ISVGCanvas
import com.brivitra.patientengagement.svgrasterizer.SVGDefinition
import com.brivitra.patientengagement.svgrasterizer.SVGFile

/** A clipPath element: draws nothing itself; its shapes, each in its own transform, form [clipPath]. */
class ClipPathComponent(id: String?, val definition: SVGDefinition) : SVGComponent(id, null) {
    val clipPath: Path by lazy {
        val union = Path()
        for (component in definition.svgComponents) {
            val path = component.getPath() ?: continue
            path.transform(PresentationAttributes.parseTransform(component.presentationAttributes?.transform))
            union.addPath(path)
        }
        union
    }

    override fun draw(
        canvas: ISVGCanvas,
        viewBox: Rect?,
        svgFile: SVGFile,
        definition: SVGDefinition,
        attributes: PresentationAttributes
    ): String? = null
}
