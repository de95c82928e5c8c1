package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import com.brivitra.patientengagement.core.webservice.WebService

/**
 * Loads images from their sources, URL images through the web-service layer, and keeps them in a
 * memory cache by the source's cache key.
 */
object ImageLoader {
    private val cache = object : LruCache<String, Bitmap>(CACHE_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Hears whether an image could be loaded.
     */
    interface ILoadingListener {
        fun onSuccess(drawable: Drawable)

        fun onFailure()
    }

    /**
     * Gives the listener the source's image: from the cache, the source itself, or its URL.
     */
    @JvmStatic
    fun loadImage(context: Context, source: IImageDataSource?, listener: IImageLoaderListener) {
        if (source == null) {
            listener.onImageLoadFailed(null)
            return
        }
        getLocalImage(source, context)?.let {
            listener.onImageLoaded(BitmapDrawable(context.resources, it), source)
            return
        }
        val url = source.getImageURL()
        if (url == null) {
            listener.onImageLoadFailed(source)
            return
        }
        val webService = WebService<ByteArray>(false)
        webService.setUrl(url)
        webService.setCompleteListener { bytes ->
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap == null) {
                listener.onImageLoadFailed(source)
            } else {
                source.getCacheKey()?.let { cache.put(it, bitmap) }
                listener.onImageLoaded(BitmapDrawable(context.resources, bitmap), source)
            }
        }.setErrorListener { listener.onImageLoadFailed(source) }
        webService.run()
    }

    /**
     * @return the source's image if it is cached or at hand, without loading.
     */
    @JvmStatic
    @JvmOverloads
    fun getLocalImage(source: IImageDataSource, context: Context? = null): Bitmap? {
        val key = source.getCacheKey()
        key?.let { cache.get(it) }?.let { return it }
        return source.getLocalImage(context)?.also { bitmap -> key?.let { cache.put(it, bitmap) } }
    }

    @JvmStatic
    fun invalidateCache(source: IImageDataSource) {
        source.getCacheKey()?.let { cache.remove(it) }
    }

    private const val CACHE_BYTES = 8 * 1024 * 1024
}
