/*
 * An image source with no URL that builds a bitmap from a drawable or a drawable resource. The
 * private constructor holds both forms, and each public constructor fills in one of them.
 */
package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

/**
 * An image the app already holds: a drawable, or a drawable resource.
 */
class LocalImageDataSource private constructor(
    private val drawable: Drawable?, private val context: Context?, @DrawableRes private val resId: Int
) : IImageDataSource {
    constructor(drawable: Drawable) : this(drawable, null, 0)

    /**
     * Only the application context is stored, so holding this source does not keep an activity
     * alive.
     */
    constructor(context: Context, @DrawableRes resId: Int) : this(null, context.applicationContext, resId)

    /**
     * With no URL the default cache key is also null, so ImageLoader neither fetches nor caches it
     * and the bitmap is rebuilt on each request.
     */
    override fun getImageURL(): String? = null

    /**
     * The context argument is ignored. A given drawable wins; otherwise the resource is loaded
     * through the stored context.
     */
    override fun getLocalImage(context: Context?): Bitmap? =
        (drawable ?: this.context?.let { ContextCompat.getDrawable(it, resId) })?.toBitmap()
}
