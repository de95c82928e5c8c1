/*
 * Loads a theme image from the stub PortalServer through ThemeAssetProvider and checks both the
 * resulting bitmap and its local copy. The theme JSON points the asset website URL and the image
 * directory at the server. getImageForKey reports through a listener, and the test waits for it by
 * idling the main looper for up to 30 seconds.
 */
package com.brivitra.patientengagement.core.session.theme

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.session.theme.models.ThemeAssetProvider
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings
import com.brivitra.patientengagement.core.utilities.GsonUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ThemeImageLoaderTest {
    @Test
    fun theOrganizationsSvgLibraryFromTheServerGivesTheBitmapOfASymbol() {
        val server = PortalServer.start()
        try {
            val theme = GsonUtil.getGson().fromJson(
                """{"Assets":{"WebsiteUrl":"${server.url()}/MyChart/","BaseImageDirectory":"en-US/images/"}}""",
                ThemeSettings::class.java
            )
            val assets = ThemeAssetProvider(theme)
            var outcome: Drawable? = null
            var failed = false
            assets.getImageForKey("appointments", object : ImageLoader.ILoadingListener {
                override fun onSuccess(drawable: Drawable) { outcome = drawable }
                override fun onFailure() { failed = true }
            })
            val deadline = System.currentTimeMillis() + 30_000
            while (outcome == null && !failed && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }

            // If the wait times out, outcome stays null and this cast then fails the test.
            val bitmap = (outcome as BitmapDrawable).bitmap
            assertEquals(20, bitmap.width)
            assertEquals(Color.RED, bitmap.getPixel(2, 2))
            assertEquals(Color.BLUE, bitmap.getPixel(10, 10))
            // The local lookup returns the very same Bitmap object, so the loaded image was kept
            // after the first fetch.
            assertSame(bitmap, assets.getImageForKeyFromLocal("appointments"))
        } finally {
            server.stop()
        }
    }
}
