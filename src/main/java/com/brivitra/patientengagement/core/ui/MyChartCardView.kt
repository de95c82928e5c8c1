package com.brivitra.patientengagement.core.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.override.SiteWideThemeOverrideActivity
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle
import com.brivitra.patientengagement.core.session.theme.styles.InteractiveCardStyle
import com.brivitra.patientengagement.core.session.theme.styles.RegularCardStyle
import com.brivitra.patientengagement.core.session.theme.styles.StyleProvider
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * Custom [CardView] used to represent a standard card UI element.
 *
 * Applies any theme style overrides to render the card background, inner border, and corner radius.
 *
 * @see CardView
 */
open class MyChartCardView : CardView {
    companion object {
        /**
         * Precedence is the site-wide override settings, then the organization or application
         * theme, then the default card styles.
         */
        internal fun getCardStyle(isInteractable: Boolean): ICardStyle {
            // Theme of the current organization, falling back to the application's default theme
            val theme: IPETheme? = ContextProvider.getThemeForCurrentOrganization()
                ?: ComponentAPIProvider.get(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
                    ?.defaultTheme

            // Check for any site wide theme style overrides
            if (SiteWideThemeOverrideActivity.isUsingOverrideThemeSettings) {
                // Retrieve card styles from the site wide theme settings
                val settings = SiteWideThemeOverrideActivity.overrideThemeSettings
                // The override wins even when a theme was resolved above; that theme is not used
                // in this branch.
                return if (isInteractable) StyleProvider.getInteractiveCardStyle(settings)
                else StyleProvider.getCardStyle(settings)
            }

            return if (theme != null) {
                if (isInteractable) theme.getInteractiveCardStyle() else theme.getCardStyle()
            } else if (isInteractable) {
                InteractiveCardStyle()
            } else {
                RegularCardStyle()
            }
        }

        private fun applyCardStyle(card: MyChartCardView, cardStyle: ICardStyle) {

            // Radius and elevation are styled in dp. setBorderColor converts the radius the same
            // way, so the drawn border follows the card's corners.
            card.radius = UiUtil.convertDPtoPX(card.context, cardStyle.cornerRadius())
            card.elevation = UiUtil.convertDPtoPX(card.context, cardStyle.elevation())

            // With no drop shadow colour, the outline shadow colours are left as they are.
            cardStyle.dropShadow()?.let { dropShadow ->
                card.outlineAmbientShadowColor = dropShadow
                card.outlineSpotShadowColor = dropShadow
            }

            setBorderColor(card, cardStyle)
            card.setCardBackgroundColor(cardStyle.fillColor())
        }

        /**
         * An explicit colour beats the style's border. A style with no border gives fully
         * transparent paint, so nothing visible is drawn. The width is always 1dp.
         */
        private fun setBorderColor(card: MyChartCardView, cardStyle: ICardStyle, overrideColor: Int? = null) {
            card.configureBorderPaint(
                borderColor = overrideColor ?: (cardStyle.borderColor() ?: 0x00000000.toInt()),
                cornerRadiusPx = UiUtil.convertDPtoPX(card.context, cardStyle.cornerRadius()),
                borderWidthPx = UiUtil.convertDPtoPX(card.context, 1F)
            )
        }
    }

    /** A state variable that indicates whether or not the card is tappable.  */
    private var isInteractable = false

    val isInteractiveCard: Boolean
        get() = isInteractable

    /**
     * Re-applies the whole style, including radius, elevation, fill and border. Any colour set
     * through setBorderColor(Int) is replaced by the style's border.
     */
    fun setInteractable(isInteractable: Boolean) {
        this.isInteractable = isInteractable
        applyCardStyle()
    }

    private fun applyCardStyle() {
        applyCardStyle(this, getCardStyle(isInteractiveCard))
    }

    /**
     * Changes only the border. A later setInteractable call restores the style's border colour.
     */
    fun setBorderColor(borderColor: Int) {
        setBorderColor(this, getCardStyle(isInteractiveCard), borderColor)
    }

    /**
     * Constructor for the MyChartCardView.
     *
     * @param context The context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // If attrs sets the flag, setInteractable already applied the style; this second call
        // applies the same style again.
        parseAttributes(attrs)
        applyCardStyle()
    }

    /**
     * Constructor for the MyChartCardView.
     *
     * @param context The context the view is running in.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        parseAttributes(attrs)
        applyCardStyle()
    }

    /**
     * Constructor for the MyChartCardView.
     *
     * @param context The context the view is running in.
     */
    constructor(context: Context) : super(context) {
        applyCardStyle()
    }

    /**
     * These initializers run before any secondary constructor body, so configureBorderPaint always
     * finds them ready.
     */
    private var borderPaint: Paint = Paint()
    private var borderCornerRadius: Float = 0f
    private val borderPath = Path()

    /**
     * Configures the paint used to draw the card border.
     *
     * @param borderColor The border color as a color int.
     * @param cornerRadiusPx The corner radius in pixels.
     * @param borderWidthPx The border width in pixels.
     */
    private fun configureBorderPaint(@ColorInt borderColor: Int, cornerRadiusPx: Float, borderWidthPx: Float) {
        borderCornerRadius = cornerRadiusPx
        borderPaint = Paint().apply {
            color = borderColor
            style = Paint.Style.STROKE
            strokeWidth = borderWidthPx
        }
    }

    /**
     * Draws the card border with the configured corner radius.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val radius = borderCornerRadius

        // The path is rebuilt on every draw so it matches the current size. Without reset, each
        // addRoundRect would add another rectangle.
        borderPath.reset()
        // The path lies on the view's bounds. The stroke is centred on it, so only the inner half
        // of the 1dp border shows.
        borderPath.addRoundRect(
            0F,
            0F,
            width.toFloat(),
            height.toFloat(),
            floatArrayOf(
                radius, radius,
                radius, radius,
                radius, radius,
                radius, radius
            ),
            Path.Direction.CW
        )

        // Draw the rounded rectangle border
        canvas.drawPath(borderPath, borderPaint)
    }

    /**
     * Parses attributes set in the view's XML declaration.  These should be defined within the `declare-styleable` tag
     * for the MyChartCardView custom attribute.
     *
     * @see R.styleable.MyChartCardView
     * @see R.styleable.MyChartCardView_isInteractable
     *
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    private fun parseAttributes(attrs: AttributeSet?) {
        // Views built in code pass null attrs and keep isInteractable false.
        attrs?.run {
            val obtainStyledAttributes = context.obtainStyledAttributes(this, R.styleable.MyChartCardView)
            setInteractable(obtainStyledAttributes.getBoolean(R.styleable.MyChartCardView_isInteractable, false))
            // A TypedArray must be recycled once it has been read.
            obtainStyledAttributes.recycle()
        }
    }
}
