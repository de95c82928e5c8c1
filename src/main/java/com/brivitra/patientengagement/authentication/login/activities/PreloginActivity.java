package com.brivitra.patientengagement.authentication.login.activities;

import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the authentication screens shown before login.
 */
public abstract class PreloginActivity extends AppCompatActivity {
    /**
     * Colours the action bar and the activity's title, which the bar follows.
     */
    public void setActionBarColor(int barColor, int textColor) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setBackgroundDrawable(new ColorDrawable(barColor));
        CharSequence title = actionBar.getTitle() != null ? actionBar.getTitle() : getTitle();
        SpannableString coloredTitle = new SpannableString(title != null ? title : "");
        coloredTitle.setSpan(new ForegroundColorSpan(textColor), 0, coloredTitle.length(), 0);
        setTitle(coloredTitle);
    }
}
