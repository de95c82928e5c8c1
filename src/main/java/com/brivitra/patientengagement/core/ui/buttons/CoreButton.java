package com.brivitra.patientengagement.core.ui.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView;
import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A themed button: an optional icon and a text, colored by its tone and drawn by its priority
 * (filled, outlined, or text only).
 */
public class CoreButton extends LinearLayout {

    public enum ButtonType {
        STANDARD
    }

    private final ImageLoaderImageView _iconView;
    private boolean _tintIcon = true;
    private final TextView _textView;
    private ButtonType _type = ButtonType.STANDARD;
    private ButtonPriority _priority = ButtonPriority.PRIMARY;
    private ButtonTone _tone = ButtonTone.POSITIVE;
    @Nullable private Integer _toneColorOverride;
    @Nullable private Integer _textColorOverride;
    @Nullable private Integer _iconColorOverride;
    @Nullable private IPETheme _themeOverride;

    public CoreButton(Context context) {
        this(context, null);
    }

    public CoreButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setFocusable(true);
        int padding = (int) UiUtil.convertDPtoPX(context, 12f);
        setPadding(padding, padding, padding, padding);
        _iconView = new ImageLoaderImageView(context);
        _iconView.setVisibility(GONE);
        _textView = new TextView(context);
        _textView.setGravity(Gravity.CENTER);
        _textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        addView(_iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(_textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            // A layout's android:text is the button's text.
            TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            _textView.setText(attributes.getText(0));
            attributes.recycle();
        }
        applyStyle();
    }

    public ButtonType getType() {
        return _type;
    }

    public void setType(ButtonType type) {
        _type = type;
        applyStyle();
    }

    public CharSequence getText() {
        return _textView.getText();
    }

    public void setText(@Nullable CharSequence text) {
        _textView.setText(text);
    }

    public ButtonPriority getPriority() {
        return _priority;
    }

    public void setPriority(ButtonPriority priority) {
        _priority = priority;
        applyStyle();
    }

    public ButtonTone getTone() {
        return _tone;
    }

    public void setTone(ButtonTone tone) {
        _tone = tone;
        applyStyle();
    }

    @Nullable
    public Integer getToneColorOverride() {
        return _toneColorOverride;
    }

    public void setToneColorOverride(@Nullable Integer color) {
        _toneColorOverride = color;
        applyStyle();
    }

    public void setTextColorOverride(@Nullable Integer color) {
        _textColorOverride = color;
        applyStyle();
    }

    public void setIconColorOverride(@Nullable Integer color) {
        _iconColorOverride = color;
        applyStyle();
    }

    public void setThemeOverride(@Nullable IPETheme theme) {
        _themeOverride = theme;
        applyStyle();
    }

    public void setDisabled(boolean disabled) {
        setEnabled(!disabled);
        setAlpha(disabled ? 0.5f : 1f);
    }

    public void setOrientation(ButtonOrientation orientation) {
        setOrientation(orientation == ButtonOrientation.VERTICAL ? VERTICAL : HORIZONTAL);
    }

    public void setIcon(@Nullable Drawable icon) {
        _tintIcon = true;
        _iconView.setImageDrawable(icon);
        _iconView.setVisibility(icon == null ? GONE : VISIBLE);
        applyStyle();
    }

    /**
     * Loads the icon from its source, showing the placeholder meanwhile; a tinted icon takes the
     * button's icon color, an untinted one keeps its own colors.
     */
    public void setIcon(@Nullable IImageDataSource source, boolean tint, @Nullable Drawable placeholder) {
        _tintIcon = tint;
        _iconView.setVisibility(source == null ? GONE : VISIBLE);
        _iconView.setImage(source, placeholder, null, null, null);
        applyStyle();
    }

    private int getBrandedColor(IPETheme.BrandedColor color, int fallback) {
        IPETheme theme = _themeOverride != null ? _themeOverride : ContextProvider.getThemeForCurrentOrganization();
        return theme != null ? theme.getBrandedColor(getContext(), color) : fallback;
    }

    private int getToneColor() {
        switch (_tone) {
            case CUSTOM:
                return _toneColorOverride != null ? _toneColorOverride : Color.DKGRAY;
            case NEGATIVE:
                return getBrandedColor(IPETheme.BrandedColor.NEGATIVE_BUTTON_COLOR, 0xFFD75E56);
            case NEUTRAL:
                return getBrandedColor(IPETheme.BrandedColor.NEUTRAL_BUTTON_COLOR, 0xFF0091EA);
            default:
                return getBrandedColor(IPETheme.BrandedColor.POSITIVE_BUTTON_COLOR, 0xFF09AA71);
        }
    }

    private int getToneTextColor() {
        switch (_tone) {
            case NEGATIVE:
                return getBrandedColor(IPETheme.BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR, Color.WHITE);
            case NEUTRAL:
                return getBrandedColor(IPETheme.BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR, Color.WHITE);
            case POSITIVE:
                return getBrandedColor(IPETheme.BrandedColor.POSITIVE_BUTTON_TEXT_COLOR, Color.WHITE);
            default:
                return Color.WHITE;
        }
    }

    /**
     * PRIMARY fills with the tone color under the tone's text color; SECONDARY outlines in the tone
     * color; TERTIARY draws only the text in the tone color. Overrides win over the tone.
     */
    private void applyStyle() {
        if (_textView == null) {
            return;
        }
        int toneColor = getToneColor();
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(UiUtil.convertDPtoPX(getContext(), 4f));
        int textColor = toneColor;
        if (_priority == ButtonPriority.PRIMARY) {
            background.setColor(toneColor);
            textColor = getToneTextColor();
        } else if (_priority == ButtonPriority.SECONDARY) {
            background.setColor(Color.TRANSPARENT);
            background.setStroke((int) UiUtil.convertDPtoPX(getContext(), 1f), toneColor);
        } else {
            background.setColor(Color.TRANSPARENT);
        }
        setBackground(background);
        _textView.setTextColor(_textColorOverride != null ? _textColorOverride : textColor);
        int iconColor = _iconColorOverride != null ? _iconColorOverride : textColor;
        _iconView.setImageTintList(_tintIcon ? ColorStateList.valueOf(iconColor) : null);
    }
}
