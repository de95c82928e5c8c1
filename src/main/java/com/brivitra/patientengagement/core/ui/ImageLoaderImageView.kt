package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader

/**
 * An [AppCompatImageView] that shows an [IImageDataSource] loaded through [ImageLoader].
 */
open class ImageLoaderImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /** Told when the image cannot be loaded. */
    fun interface LoadingListener {
        fun onImageLoadFailed()
    }

    private var loadingListener: LoadingListener? = null

    /** The source being loaded; a late answer for an older source is dropped. */
    private var source: IImageDataSource? = null

    fun setLoadingListener(listener: LoadingListener?) {
        loadingListener = listener
    }

    /**
     * Shows [placeholder] while [source] loads, then the loaded image passed through [transform];
     * on failure shows [errorImage] and tells the loading listener and [listener].
     */
    @JvmOverloads
    fun setImage(
        source: IImageDataSource?,
        placeholder: Drawable?,
        errorImage: Drawable?,
        listener: IImageLoaderListener?,
        transform: ((Drawable) -> Drawable)?,
        fadeIn: Boolean = false
    ) {
        this.source = source
        setImageDrawable(placeholder)
        ImageLoader.loadImage(context, source, object : IImageLoaderListener {
            override fun onImageLoaded(image: BitmapDrawable, source: IImageDataSource) {
                if (source !== this@ImageLoaderImageView.source) return
                setImageDrawable(transform?.invoke(image) ?: image)
                if (fadeIn) {
                    alpha = 0f
                    animate().alpha(1f)
                }
                listener?.onImageLoaded(image, source)
            }

            override fun onImageLoadFailed(source: IImageDataSource?) {
                if (source !== this@ImageLoaderImageView.source) return
                setImageDrawable(errorImage)
                loadingListener?.onImageLoadFailed()
                listener?.onImageLoadFailed(source)
            }
        })
    }
}
