/*
 * Renders symbols from one sprite SVG through SVGFile and checks the result pixel by pixel. The
 * sprite is parsed once into the shared file fixture. Each test asks getBitmapForKey for a symbol
 * id, then reads the response's errors list and bitmap. Good symbols are expected to give an empty
 * list, while a missing key or bad shapes give specific messages.
 */
package com.brivitra.patientengagement.svgrasterizer

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Robolectric really draw, so getPixel returns the rendered colors the
 * tests compare.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SVGFileTest {
    /**
     * The assertions rely on this geometry. menu_flag fills 20 by 10 red but clips it to x below
     * 10, then adds a blue circle at (15,5) with radius 3. combo has an 8 by 8 square, a blue
     * circle of radius 3 about (13,5) drawn as two arcs, and a green use of dot. broken holds one
     * bad item of each kind the last test checks.
     */
    private val file = SVGFile.fromText(
        """<svg xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink">
          <symbol id="menu_flag" viewBox="0 0 20 10">
            <defs><clipPath id="left"><rect width="10" height="10"/></clipPath></defs>
            <g fill="#ff0000"><path d="M0 0h20v10H0z" clip-path="url(#left)"/></g>
            <circle cx="15" cy="5" r="3" fill="#0000ff"/>
          </symbol>
          <symbol id="dot" viewBox="0 0 4 4"><circle cx="2" cy="2" r="2"/></symbol>
          <symbol id="combo" viewBox="0 0 20 20">
            <path d="M0 0l8 0 0 8-8 0z"/>
            <path d="M10 5a3 3 0 1 0 6 0a3 3 0 1 0-6 0" style="fill:#0000ff"/>
            <use xlink:href="#dot" fill="#00ff00" transform="translate(10 10) scale(2)"/>
          </symbol>
          <symbol id="broken" viewBox="0 0 4 4"><path d="M0 0 L x"/><rect width="4" height="4" clip-path="url(#none)"/><circle cx="2" r="2"/><ellipse cx="2" rx="1" ry="1"/></symbol>
        </svg>"""
    )

    @Test
    fun rasterizesSymbolWithGroupsClipPathsAndShapes() {
        val response = file.getBitmapForKey("menu_flag")
        assertEquals(emptyList<String>(), response.errors)
        val bitmap = response.bitmap!!
        assertEquals(20, bitmap.width)
        assertEquals(10, bitmap.height)
        assertEquals(Color.RED, bitmap.getPixel(5, 5))
        // (12,1) lies outside the clip and 5 units from the circle's center, beyond its radius of
        // 3, so nothing is drawn there.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(12, 1))
        assertEquals(Color.BLUE, bitmap.getPixel(15, 5))
    }

    @Test
    fun drawsRelativeAndArcPathDataAndUsesWithInheritedFillAndTransform() {
        val response = file.getBitmapForKey("combo")
        assertEquals(emptyList<String>(), response.errors)
        val bitmap = response.bitmap!!
        assertEquals(Color.BLACK, bitmap.getPixel(4, 4))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(9, 4))
        assertEquals(Color.BLUE, bitmap.getPixel(13, 5))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(13, 1))
        // The use maps dot's circle, center (2,2) radius 2, by scale 2 and then translate 10,
        // giving center (14,14) radius 4; (10,19) is about 6.4 away, so it stays clear.
        assertEquals(Color.GREEN, bitmap.getPixel(14, 14))
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(10, 19))
    }

    @Test
    fun aUseKeepsItsXlinkPrefixWhenTheFileDoesNotDeclareIt() {
        // This sprite never declares the xlink namespace, yet the test expects xlink:href still to
        // find dot.
        val sprite = SVGFile.fromText(
            """<svg><symbol id="dot" viewBox="0 0 4 4"><circle cx="2" cy="2" r="2"/></symbol>
            <symbol id="ref" viewBox="0 0 4 4"><use xlink:href="#dot"/></symbol></svg>"""
        )
        val response = sprite.getBitmapForKey("ref")
        assertEquals(emptyList<String>(), response.errors)
        assertEquals(Color.BLACK, response.bitmap!!.getPixel(2, 2))
    }

    @Test
    fun unknownKeyAndBadShapesAreReportedAsErrors() {
        val unknown = file.getBitmapForKey("missing")
        assertNull(unknown.bitmap)
        assertEquals(1, unknown.errors.size)

        val broken = file.getBitmapForKey("broken")
        assertTrue(broken.errors.any { it.contains("PathComponent") })
        assertTrue(broken.errors.any { it.contains("clip path") })
        assertTrue(broken.errors.contains("Encountered invalid parameters for circle"))
        assertTrue(broken.errors.contains("Encountered invalid parameters for ellipse"))
    }
}
