/*
 * Builds a composite input field: a MyChartTextView label stacked above a borderless EditText,
 * inside a LinearLayout that draws its own white rounded background and grey outline. Each
 * constructor calls inflateView and then applyTextStyle, and this order is required because
 * applyTextStyle reads the lateinit editText. Any hint given to the EditText in XML is moved into
 * the label and cleared from the field. The label is shown only while its text is not blank, and
 * setHint also copies the hint into the field's contentDescription.
 */
package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.StringRes
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.core.utilities.color.ColorUtils

class MyChartEditTextView : LinearLayout {
    companion object {
        /**
         * Reads the color with forceUseStyleColor false, sets the size in sp units and sets the
         * typeface that the weight supplies.
         */
        private fun applyTextStyle(editText: EditText, textStyle: ITextStyle) {
            editText.setTextColor(textStyle.fontColor(false))
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textStyle.fontSize())
            editText.typeface = textStyle.fontWeight().typeface
        }
    }

    /**
     * Assigned in inflateView, so reading it before inflateView runs throws.
     */
    lateinit var hint: MyChartTextView

    lateinit var editText: EditText

    /**
     * Created lazily on the first draw, and reads the lazy borderStrokeWidth at that time; if the
     * hex parse returns null the outline falls back to opaque black.
     */
    private val borderPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeWidth = borderStrokeWidth
            color = ColorUtils.hexToColor("#dbdbdb") ?: 0xff000000.toInt()
        }
    }

    private val backgroundPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = 0xffffffff.toInt()
        }
    }

    private val radius: Float by lazy {
        UiUtil.convertDPtoPX(context, 4.0f)
    }

    private val borderStrokeWidth: Float by lazy {
        UiUtil.convertDPtoPX(context, 1.0f)
    }

    /**
     * inflateView must run before applyTextStyle, because applyTextStyle needs editText.
     */
    constructor(context: Context) : super(context) {
        inflateView(context, null)
        applyTextStyle()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateView(context, attrs)
        applyTextStyle()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateView(context, attrs)
        applyTextStyle()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        inflateView(context, attrs)
        applyTextStyle()
    }

    /**
     * The ViewGroup draws its children after onDraw, so the fill and outline end up behind the
     * label and the field. Both rectangles are inset by the stroke width; for example, at density
     * 3 a 1dp stroke is 3px, so the rectangle spans from 3 to width minus 3. The fill is drawn
     * first so the outline stays on top.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw opaque white background
        canvas.drawRoundRect(
            borderStrokeWidth,
            borderStrokeWidth,
            width - borderStrokeWidth,
            height - borderStrokeWidth,
            radius,
            radius,
            backgroundPaint
        )

        // Draw outer edge
        canvas.drawRoundRect(
            borderStrokeWidth,
            borderStrokeWidth,
            width - borderStrokeWidth,
            height - borderStrokeWidth,
            radius,
            radius,
            borderPaint
        )
    }

    /**
     * Resolves the resource to a string so that accessibility reads the same text that the label
     * shows.
     */
    fun setHint(@StringRes strResId: Int) {
        hint.setText(strResId)
        editText.contentDescription = context.getString(strResId)
        updateHintVisibility()
    }

    fun setHint(value: String) {
        hint.text = value
        editText.contentDescription = value
        updateHintVisibility()
    }

    private fun applyTextStyle() {
        // Always uses the Body ramp, whatever the label uses.
        applyTextStyle(editText, MyChartTextView.getTextStyle(FontRamp.Body))
    }

    private fun inflateView(context: Context?, attrs: AttributeSet?) {
        context ?: return

        // A ViewGroup skips onDraw by default, so without this call the custom background and
        // outline would never be drawn.
        setWillNotDraw(false)

        // Set orientation
        orientation = VERTICAL

        // Configure padding
        val verticalPadding = UiUtil.convertDPtoPX(context, 6.0f)
        // 12dp horizontal and 6dp vertical padding, each truncated to whole pixels by toInt.
        val horizontalPadding =  UiUtil.convertDPtoPX(context, 12.0f)

        setPadding(
            horizontalPadding.toInt(),
            verticalPadding.toInt(),
            horizontalPadding.toInt(),
            verticalPadding.toInt()
        )

        // Set hint
        hint = MyChartTextView(context)
        // The label uses the Subtle ramp, so it reads differently from the Body-styled input.
        hint.fontRamp = FontRamp.Subtle

        // Configure Text Edit
        editText = if (attrs != null) EditText(context, attrs) else EditText(context)

        // Remove border
        editText.background = null

        // Set vertical padding
        val paddingTextEdit = UiUtil.convertDPtoPX(context, 4.0f)
        // Only vertical padding; horizontal inset comes from the layout's own padding.
        editText.setPadding(0, paddingTextEdit.toInt(), 0, paddingTextEdit.toInt())

        // Set Text Alignment
        editText.textAlignment = TEXT_ALIGNMENT_VIEW_START

        // Move hint to the hint text view
        hint.text = editText.hint
        // Clearing the hint keeps the same text from showing both in the label and inside the
        // field.
        editText.hint = ""

        // Add to linear layout
        addView(hint, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ))

        // The field fills the width while the label only wraps its text.
        addView(editText, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ))

        // Update hint visibility
        updateHintVisibility()
    }

    private fun updateHintVisibility() {
        // GONE rather than INVISIBLE, so an empty label takes up no vertical space.
        hint.visibility = if (hint.text.isNullOrBlank()) GONE else VISIBLE
    }
}
