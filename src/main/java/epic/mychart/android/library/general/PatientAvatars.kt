/*
 * Provides a person's avatar: the locally cached photo and a palette colour with a readable text
 * colour on top of it. Both getPhoto overloads ask only ImageLoader.getLocalImage. Each reports
 * the result to its listener before returning it, one to an IWPPersonPhotoListener and the other
 * to an IImageLoaderListener.
 */
package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import androidx.core.graphics.ColorUtils
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener

/** A person's photo and the colour that stands for the person (by its colour index). */
object PatientAvatars {
    /**
     * Six opaque ARGB colours. The index wraps with floorMod, so colorIndex 7 picks the second
     * entry and -1 picks the last; the result is never a negative index.
     */
    private val colors = intArrayOf(0xFF1E6BB8.toInt(), 0xFF2E7D32.toInt(), 0xFF8E24AA.toInt(), 0xFFD84315.toInt(), 0xFF00838F.toInt(), 0xFFF9A825.toInt())

    /** The photo at hand, or null; [forceDefault] asks for no photo. */
    @JvmStatic
    fun getPhoto(context: Context?, person: IPEPerson, forceDefault: Boolean, listener: IWPPersonPhotoListener?): Bitmap? {
        val photo = if (forceDefault) null else ImageLoader.getLocalImage(PersonPhotoDataSource(person, null, null), context)
        if (photo != null) listener?.onBitmapLoaded(photo) else listener?.onBitmapFailedToLoad()
        return photo
    }

    @JvmStatic
    fun getPhoto(context: Context?, person: IPEPerson, forceDefault: Boolean, listener: IImageLoaderListener?): Bitmap? {
        val source = PersonPhotoDataSource(person, null, null)
        val photo = if (forceDefault) null else ImageLoader.getLocalImage(source, context)
        // Building a BitmapDrawable needs the context's resources, so with a null context a found
        // photo is reported to the listener as failed, though it is still returned.
        if (photo != null && context != null) listener?.onImageLoaded(BitmapDrawable(context.resources, photo), source)
        else listener?.onImageLoadFailed(source)
        return photo
    }

    @JvmStatic
    fun getColor(context: Context, person: IPEPerson): Int =
        colors[Math.floorMod((person as? MyChartPerson)?.colorIndex ?: 0, colors.size)]

    /** Black or white, whichever reads better on the person's colour. */
    @JvmStatic
    fun getTextColor(context: Context, person: IPEPerson): Int =
        if (ColorUtils.calculateLuminance(getColor(context, person)) > 0.5) Color.BLACK else Color.WHITE
}
