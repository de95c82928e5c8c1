/*
 * Stateless helpers that turn a context, a theme or resources into pixel sizes, colours, drawables
 * and bitmaps, with nothing shared between calls. applyThemeToMenuItems tints icons through
 * colorifyDrawable. The other functions stand alone. Several of them return null, or do nothing,
 * when the context, activity or drawable is missing. Each bitmap builder draws onto a new
 * ARGB_8888 bitmap and returns it.
 */
package com.brivitra.patientengagement.core.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Menu
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.brivitra.patientengagement.core.session.IPETheme
import kotlin.math.max

object UiUtil {
    /**
     * Multiplies by the display density, e.g. 16 dp at a density of 2.0 gives 32f; the result is
     * not rounded.
     */
    @JvmStatic
    fun convertDPtoPX(context: Context, dp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

    /** Tints the drawable with the colour. */
    @JvmStatic
    fun colorifyDrawable(drawable: Drawable?, @ColorInt color: Int) {
        // mutate() keeps the filter off other drawables loaded from the same resource; SRC_IN
        // keeps the drawable's alpha shape and replaces its colour. A null drawable is skipped.
        drawable?.mutate()?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    /** Colours the menu's icons and titles with the theme's bar button colour. */
    @JvmStatic
    fun applyThemeToMenuItems(context: Context?, menu: Menu, theme: IPETheme?) {
        if (context == null || theme == null) return
        val color = theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_BUTTON_COLOR)
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            colorifyDrawable(item.icon, color)
            // An item without a title gets only its icon tinted.
            val title = item.title ?: continue
            item.title = SpannableString(title).apply {
                // INCLUSIVE_INCLUSIVE makes text added at either end of the title take the colour
                // too.
                setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }
    }

    /** The drawable resource turned by the given degrees; null when it cannot be loaded. */
    @JvmStatic
    fun rotateDrawable(context: Context?, @DrawableRes resId: Int, degrees: Int): Drawable? {
        context ?: return null
        val source = ContextCompat.getDrawable(context, resId) ?: return null
        // Drawables without an intrinsic size report -1, and createBitmap rejects sizes below 1,
        // so each side is at least 1 px.
        val bitmap = Bitmap.createBitmap(
            max(source.intrinsicWidth, 1), max(source.intrinsicHeight, 1), Bitmap.Config.ARGB_8888
        )
        source.setBounds(0, 0, bitmap.width, bitmap.height)
        source.draw(Canvas(bitmap))
        val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
        // The result takes the rotated bounds, e.g. 100×50 turned 90 degrees gives 50×100;
        // filtering smooths angles that are not right angles.
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        return BitmapDrawable(context.resources, rotated)
    }

    @JvmStatic
    @ColorInt
    fun getColorFromAttribute(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        // A non-zero resourceId means the attribute points to a colour resource; otherwise data
        // holds the colour value itself.
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    /** The photo scaled to size, or, without a photo, the nickname's initials on a circle of the colour. */
    @JvmStatic
    fun getImageWithInitials(context: Context, photo: Bitmap?, @ColorInt color: Int, nickname: String?, size: Int): Bitmap {
        // The photo is stretched to a square without keeping its aspect ratio.
        if (photo != null) return Bitmap.createScaledBitmap(photo, size, size, true)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // Takes the first letters of the first two non-blank words, e.g. "mary  ann lee" gives
        // "MA". A null or blank nickname gives "", and then only the circle is drawn.
        val initials = nickname.orEmpty().split(' ').filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.substring(0, 1).uppercase() }
        paint.color = android.graphics.Color.WHITE
        paint.textSize = size * 0.4f
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically, e.g. with ascent -30 and descent 8 the baseline is size/2 + 11.
        canvas.drawText(initials, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }

    /** The image cropped to fill the activity's window over the colour; null without an activity. */
    @JvmStatic
    fun getWindowDrawableForImage(activity: Activity?, image: Bitmap, @ColorInt color: Int): Drawable? {
        activity ?: return null
        val metrics = activity.resources.displayMetrics
        val width = max(metrics.widthPixels, 1)
        val height = max(metrics.heightPixels, 1)
        // The larger ratio makes the image cover the whole window, e.g. a 500×500 image on
        // 1080×1920 scales by 3.84 to 1920×1920 and shifts left by 420.
        val scale = max(width.toFloat() / image.width, height.toFloat() / image.height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(color)
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postTranslate((width - image.width * scale) / 2, (height - image.height * scale) / 2)
        }
        canvas.drawBitmap(image, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return BitmapDrawable(activity.resources, bitmap)
    }
}
