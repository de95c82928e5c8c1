package com.brivitra.patientengagement.core.images

import android.content.Context
import android.graphics.Bitmap
import com.brivitra.patientengagement.core.session.IPEPerson

/**
 * A person's photo, cached per person; the photo at hand is the one given.
 */
class PersonPhotoDataSource(
    private val person: IPEPerson?, val blobResourceTicket: String?, private val photo: Bitmap?
) : IImageDataSource {
    override fun getImageURL(): String? = null

    override fun getCacheKey(): String? = person?.identifier?.let { "PersonPhoto:$it" }

    override fun getLocalImage(context: Context?): Bitmap? = photo
}
