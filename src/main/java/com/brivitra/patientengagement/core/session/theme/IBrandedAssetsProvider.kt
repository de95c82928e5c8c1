package com.brivitra.patientengagement.core.session.theme

import android.graphics.Bitmap

import com.brivitra.patientengagement.core.images.ImageLoader

/**
 * An interface that defines a provider of all Branded Assets for the [BrandedAssetsData].
 */
interface IBrandedAssetsProvider {

    /**
     * The base url for most images provided within [BrandedAssetsData].
     */
    val relativeBaseImageDirectory: String

    /**
     * The relative image url for the header background image.
     */
    val relativeHeaderBackgroundImageUrl: String

    /**
     * The url used to access the hub via a web browser.
     */
    val websiteUrl: String

    /**
     * True if a valid Acordex license is available, false otherwise.
     */
    fun hasAcordexLicense(): Boolean

    /**
     * Get a Bitmap from the local image cache
     *
     * @param key  String - The key of the image to load
     *
     * @return     Bitmap - The local image for the key from the cache
     */
    fun getImageForKeyFromLocal(key: String?): Bitmap? {
        // Default implementation: a provider without a local cache reports every key as absent, so
        // callers must handle a null bitmap.
        return null
    }

    /**
     * Get an image represented by [key] and notify the [loadedImage] listener when it is ready for display by a UI component.
     *
     * @param key   String   - The key of the image to load
     * @param loadedImage  ILoadingListener - An interface that will be notified when loading is complete.
     *
     */
    fun getImageForKey(key: String?, loadedImage: ImageLoader.ILoadingListener) {
        // Default fails at once, so a caller waiting on the listener is never left pending when a
        // provider has no image source.
        loadedImage.onFailure()
    }
}
