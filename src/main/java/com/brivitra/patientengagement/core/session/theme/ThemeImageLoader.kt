/*
 * Fetches one SVG symbol library per theme when the loader is constructed, then rasterizes its
 * symbols into bitmaps on a single background thread and delivers them to listeners on the main
 * thread. All reads and writes of the load status and the waiting list happen while holding a lock
 * on the instance. Requests that arrive while the file is still loading are queued and replayed
 * once the fetch succeeds or fails. Finished bitmaps go into an LRU cache shared by every
 * instance. Each cache entry is keyed by the SVG file's url plus the symbol key.
 */
package com.brivitra.patientengagement.core.session.theme

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.svg.URLSVGFileWebServiceAPI
import com.brivitra.patientengagement.svgrasterizer.SVGFile
import com.brivitra.patientengagement.svgrasterizer.SVGRasterizer
import com.brivitra.patientengagement.svgrasterizer.SVGRasterizerResponse

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ThemeImageLoader(private val baseImageDirectory: String) {
    private var svgFile: SVGFile? = null
    private var loadedStatus = ImageLoadStatus.UNKNOWN
    /**
     * Holds key and listener pairs queued only while the status is LOADING; the completion and
     * error handlers replay them and then clear the list.
     */
    private var waitingListeners = mutableListOf<Pair<String, ImageLoader.ILoadingListener?>>()
    /**
     * With one thread, rasterizations run one at a time in the order they were submitted.
     */
    private val svgExecutor = Executors.newFixedThreadPool(1)

    init {
        loadImageFile()
    }

    /**
     * Returns a list of keys for the symbols defined in the SVG file.
     */
    fun getAllKeys(): List<String> {
        val svgKeys = mutableListOf<String>()
        synchronized(this@ThemeImageLoader) {
            if (loadedStatus == ImageLoadStatus.SUCCESS) {
                // Copies the keys into a new list, so the caller gets a snapshot; the list stays
                // empty until a load has succeeded.
                svgKeys.addAll(svgFile?.symbolDefinitions?.keys ?: emptyList())
            }
        }

        return svgKeys
    }

    fun getImageForKeyFromLocal(key: String?): Bitmap? {
        if (key == null) {
            return null
        }

        // Reads only from the shared cache and never rasterizes; returns null before a file is set
        // (no url to build a key) or when the key was never cached.
        return getCachedSVGImage(svgFile, key)
    }

    fun getImageForKeyFromLocalWithError(
        key: String?,
        listener: (SVGRasterizerResponse) -> Unit
    ) {
        if (key == null) {
            listener(SVGRasterizerResponse(key, null, listOf("Invalid Key")))
            return
        }
        synchronized(this@ThemeImageLoader) {
            if (loadedStatus == ImageLoadStatus.SUCCESS) {
                // Rasterizes outside the lock and posts the result to the main thread; unlike
                // handleLoadListener, this path does not write to the cache.
                svgExecutor.execute {
                    val response: SVGRasterizerResponse? = svgFile?.getBitmapForKey(key)
                    CoroutineScope(Dispatchers.Main).launch {
                        listener(response ?: SVGRasterizerResponse(key, null, listOf("SVGS not loaded")))
                    }
                }
                return
            }
        }
        // Reached for any status other than SUCCESS, including LOADING, so this method never
        // queues a request.
        listener(SVGRasterizerResponse(key, null, listOf("SVGS not loaded")))
    }

    /**
     * Returns the image for given key, notifying the listener if the image is not currently loaded.
     */
    fun getImageForKey(key: String?, listener: ImageLoader.ILoadingListener) {
        if (key == null) {
            listener.onFailure()
            return
        }
        synchronized(this@ThemeImageLoader) {
            if (loadedStatus == ImageLoadStatus.SUCCESS) {
                handleLoadListener(key, listener)
            } else if (loadedStatus == ImageLoadStatus.FAILURE || loadedStatus == ImageLoadStatus.UNKNOWN) {
                listener.onFailure()
            } else {
                // Only the LOADING status reaches here; the listener waits for loadImageFile to
                // finish.
                waitingListeners.add(Pair(key, listener))
            }
        }
    }

    /**
     * Handles loading the bitmap asynchronously and notifying the listener.
     */
    private fun handleLoadListener(key: String, listener: ImageLoader.ILoadingListener?) {
        // When no file is set, as on the error path, the listener fails at once and no work is
        // queued.
        svgFile?.let { file ->
            svgExecutor.execute {
                val response = file.getBitmapForKey(key)
                // Caches before checking for errors, so a null bitmap removes any stale entry for
                // this key.
                cacheSVGImage(svgFile, key, response.bitmap)
                CoroutineScope(Dispatchers.Main).launch {
                    // Any error counts as failure, even when a bitmap was produced.
                    if (response.bitmap == null || response.errors.isNotEmpty()) {
                        listener?.onFailure()
                    } else {
                        // Without an application context, neither onSuccess nor onFailure is
                        // called.
                        getAppContext()?.let { context ->
                            listener?.onSuccess(BitmapDrawable(context.resources, response.bitmap))
                        }
                    }
                }
            }
        } ?: listener?.onFailure()
    }

    /**
     * Starts a webService to load the image file for this theme provider. Notifies any waiting
     * listeners when the call completes or fails.
     */
    private fun loadImageFile() {
        // When the rasterizer is disabled, no request is made and every later getImageForKey call
        // fails right away.
        if (!SVGRasterizer.isSVGRasterizerEnabled()) {
            synchronized(this@ThemeImageLoader) {
                loadedStatus = ImageLoadStatus.FAILURE
            }
            return
        }

        synchronized(this@ThemeImageLoader) { loadedStatus = ImageLoadStatus.LOADING }
        // The directory must end with a separator; for example, "themes/a/" becomes
        // "themes/a/library.svg".
        val svgPath = "${baseImageDirectory}library.svg"
        URLSVGFileWebServiceAPI.getApi()?.getSVGFile(svgPath)?.setCompleteListener { newFile ->
            newFile.url = svgPath
            synchronized(this@ThemeImageLoader) {
                loadedStatus = ImageLoadStatus.SUCCESS
                svgFile = newFile
                // Runs while still holding the lock and before the waiting listeners are replayed,
                // so menu rasterizations are queued on the executor first.
                precacheImages()

                for (listener in waitingListeners) {
                    handleLoadListener(listener.first, listener.second)
                }
                waitingListeners.clear()
            }
        }?.setErrorListener { _ ->
            synchronized(this@ThemeImageLoader) {
                loadedStatus = ImageLoadStatus.FAILURE
                // svgFile is still null here unless an earlier load succeeded, so each waiting
                // listener gets onFailure.
                for (listener in waitingListeners) {
                    handleLoadListener(listener.first, listener.second)
                }
                waitingListeners.clear()
            }
        }?.run() ?: synchronized(this@ThemeImageLoader) {
            loadedStatus = ImageLoadStatus.FAILURE
        }
    }

    /**
     * Rasterizes the menu svgs and puts them in cache
     */
    private fun precacheImages() {
        getAppContext() ?: return
        val svgFile = svgFile ?: return
        // A key matches case-insensitively; for example, "SideMenu_Home" matches. A null listener
        // means the result only lands in the cache.
        val keys = svgFile.symbolDefinitions?.keys ?: return
        for (key in keys) {
            val lowerCaseKey = key.lowercase()
            if (lowerCaseKey.contains("menu")) {
                handleLoadListener(key, null)
            }
        }
    }

    private fun getAppContext(): Context? {
        val appProvider = ComponentAPIProvider.getComponentAPIProvider().get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
        return appProvider?.getAppContext()
    }

    companion object {
        private val svgCache: LruCache<String, Bitmap>

        init {
            // The cache takes up 1/8 of the memory allocated to the app
            val maxMemory = (Runtime.getRuntime().maxMemory() / 1024L).toInt() / 8
            svgCache = object : LruCache<String, Bitmap>(maxMemory) {
                override fun sizeOf(key: String, bitmap: Bitmap?): Int {
                    val sizeInBytes = bitmap?.byteCount ?: 0
                    // Sizes are rounded up to whole kilobytes, so a bitmap of 1500 bytes counts as
                    // 2.
                    return kotlin.math.ceil(sizeInBytes.toFloat() / 1024.0f).toInt()
                }
            }
        }

        private fun cacheSVGImage(svgFile: SVGFile?, key: String, bitmap: Bitmap?) {
            val cacheKey = getCacheKeyForKey(svgFile, key) ?: return
            if (bitmap == null) {
                svgCache.remove(cacheKey)
            } else {
                svgCache.put(cacheKey, bitmap)
            }
        }

        private fun getCachedSVGImage(svgFile: SVGFile?, key: String): Bitmap? {
            val cacheKey = getCacheKeyForKey(svgFile, key) ?: return null
            return svgCache.get(cacheKey)
        }

        private fun getCacheKeyForKey(svgFile: SVGFile?, key: String): String? {
            val url = svgFile?.url ?: return null
            // For example, "themes/a/library.svg#home"; the same symbol key from two different
            // files gives two separate entries.
            return "$url#$key"
        }
    }
}
