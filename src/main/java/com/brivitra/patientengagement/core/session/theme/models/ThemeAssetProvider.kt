/*
 * Exposes branded asset settings from a ThemeSettings and serves theme images through a
 * ThemeImageLoader that is built lazily. The string getters and the license check read the
 * captured assets. They fall back to an empty string or false when the assets or a field is null.
 * Image requests go to the loader only while SVGRasterizer reports itself enabled. Otherwise, or
 * when no loader can be built, the local lookup returns null and the async lookup reports failure
 * to its listener.
 */
package com.brivitra.patientengagement.core.session.theme.models

import android.graphics.Bitmap
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider
import com.brivitra.patientengagement.core.session.theme.ThemeImageLoader
import com.brivitra.patientengagement.svgrasterizer.SVGRasterizer
import java.io.Serializable

class ThemeAssetProvider(themeSettings: ThemeSettings) : IBrandedAssetsProvider, Serializable {

    private val assets = themeSettings.assets

    /**
     * Transient, so a deserialized instance starts with null here and getImageLoader rebuilds it
     * on first use.
     */
    @Transient private var imageLoader: ThemeImageLoader? = null

    init {
        getImageLoader()
    }

    override val websiteUrl: String get() {
        return assets?.websiteUrl ?: ""
    }

    override val relativeHeaderBackgroundImageUrl: String get() {
        return assets?.headerBackgroundImage ?: ""
    }

    override val relativeBaseImageDirectory: String get() {
        return assets?.baseImageDirectory ?: ""
    }

    override fun hasAcordexLicense(): Boolean {
        return assets?.hasAcordexLicense ?: false
    }

    override fun getImageForKeyFromLocal(key: String?): Bitmap? {
        return if (SVGRasterizer.isSVGRasterizerEnabled()) {
            getImageLoader()?.getImageForKeyFromLocal(key)
        } else {
            null
        }
    }

    override fun getImageForKey(key: String?, loadedImage: ImageLoader.ILoadingListener) {
        if (SVGRasterizer.isSVGRasterizerEnabled()) {
            getImageLoader()?.getImageForKey(key, loadedImage) ?: loadedImage.onFailure()
        } else {
            loadedImage.onFailure()
        }
    }

    private fun getImageLoader(): ThemeImageLoader? {
        // No loader is built unless both parts are non-blank. The URL is websiteUrl followed
        // directly by the directory, with no separator inserted between them.
        if (relativeBaseImageDirectory.isBlank() || websiteUrl.isBlank()) {
            return null
        }
        if (imageLoader == null) {
            imageLoader = ThemeImageLoader(websiteUrl + relativeBaseImageDirectory)
        }
        return imageLoader
    }

    // Begin - Debug methods

    val imageLoaderDebug: ThemeImageLoader? get() {
        return imageLoader
    }

    // End - Debug Methods

}
