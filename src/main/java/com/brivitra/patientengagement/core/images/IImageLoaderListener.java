package com.brivitra.patientengagement.core.images;

import android.graphics.drawable.BitmapDrawable;

/**
 * Hears the outcome of {@link ImageLoader#loadImage}, on the main thread.
 */
public interface IImageLoaderListener {
    void onImageLoaded(BitmapDrawable image, IImageDataSource source);

    void onImageLoadFailed(IImageDataSource source);
}
