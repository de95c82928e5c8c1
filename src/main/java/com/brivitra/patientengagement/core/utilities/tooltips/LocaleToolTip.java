/*
 * Shows a debug tooltip of three locale lines in black text on white: the app's current locale,
 * its default locale, and the device's default locale as a language tag. The view is built once
 * for each tooltip object and reused, and its text is read fresh each time onSetUpLayout runs.
 */
package com.brivitra.patientengagement.core.utilities.tooltips;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.LocaleUtil;

import java.util.Locale;

/**
 * Tooltip for debugging locales: the app's current and default locales and the device's.
 */
public class LocaleToolTip implements ToolTipManager.ToolTip {

    private ToolTipManager.ToolTipView toolTipView = null;

    @Override
    public ToolTipManager.ToolTipView getToolView(Context context) {
        // The view is created on the first request and reused afterwards, so the context passed to
        // later calls is ignored.
        if (toolTipView == null) {
            toolTipView = new LocaleToolTipView(context);
        }
        return toolTipView;
    }

    public static class LocaleToolTipView extends ToolTipManager.ToolTipView {

        private final TextView _localeText;

        public LocaleToolTipView(Context context) {
            super(context);
            _localeText = new TextView(context);
            _localeText.setBackgroundColor(Color.WHITE);
            _localeText.setTextColor(Color.BLACK);
            addView(_localeText);
        }

        @Override
        void onSetUpLayout() {
            _localeText.setText("App locale: " + LocaleUtil.currentPELocale()
                    + "\nDefault locale: " + LocaleUtil.defaultLocale()
                    + "\nDevice locale: " + Locale.getDefault().toLanguageTag());
        }
    }
}
