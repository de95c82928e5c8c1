package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.Bitmap

/**
 * Where an image comes from: a URL loaded through the web-service layer, or an image at hand.
 */
interface IImageDataSource {
    fun getImageURL(): String?

    /** The key the loaded image is cached under; null means it is not cached. */
    fun getCacheKey(): String? = getImageURL()

    /** The image available without loading, if any. */
    fun getLocalImage(context: Context?): Bitmap? = null
}
